/*
 * Shows a splash layout and hands control to MainActivity.afterSplash after a delay. The inflated
 * view is kept in a field: onResume starts a 2.5 second timer, onPause detaches the view, and a
 * later onCreateView that finds the view already built calls afterSplash at once.
 */
package de.ixririo.gesundernaehrt.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixririo.gesundernaehrt.MainActivity;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;

public class SplashFragment extends BaseFragment {

    View splashView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (splashView == null) {
            splashView = inflater.inflate(R.layout.fragment_splash, container, false);
        } else {
            ((MainActivity) getActivity()).afterSplash();
        }
        return splashView;
    }

    @Override
    public void onResume() {
        super.onResume();
        hide(2500, 0);
    }

    /**
     * Calls afterSplash delay ms after posting on the main thread. If it throws, for example because
     * the activity is gone, it retries. With tries starting at 0, there are at most four attempts.
     */
    private void hide(final long delay, final int tries) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created inside runOnUiThread, so it is bound to the main looper and the
                    // delayed call runs there.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                ((MainActivity) getActivity()).afterSplash();
                            } catch (Exception e) {
                                // A gone activity makes the cast yield null and the call throw;
                                // each retry waits 500 ms, and hide stops if getActivity is null
                                // by then.
                                if (tries < 3) {
                                    hide(500, tries + 1);
                                }
                            }
                        }
                    }, delay);
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Detaching lets the next onCreateView return the cached view, since a view that still has
        // a parent cannot be added elsewhere.
        if (splashView != null && splashView.getParent() != null) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        super.onPause();
    }
}
