package de.ixririo.gesundernaehrt.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.Profile;

/** What the content screen tests do as a person would: tap, follow a started screen, read it. */
class Screens {

    /** The static state that outlives a test in this JVM and that these screens read. */
    static void reset() {
        MainApplication.SHOW_UNPUBLISHED = false;
        MainApplication.urlToOpen = null;
        MainApplication.locked = false;
        Profile.currentChildIndex = 0;
    }

    static BaseFragment active(Activity activity) {
        return (BaseFragment) ((BaseActivity) activity).getActiveFragment();
    }

    static void click(View view) throws Exception {
        view.performClick();
        RunApp.settle(600);
    }

    /** Opens the full menu and taps its entry number (1-6). */
    static void menu(Activity activity, int item) throws Exception {
        View root = active(activity).getView();
        int[] entries = {R.id.menu_item_1, R.id.menu_item_2, R.id.menu_item_3, R.id.menu_item_4, R.id.menu_item_5, R.id.menu_item_6};
        click(root.findViewById(R.id.menuBtn));
        click(root.findViewById(entries[item - 1]).findViewById(R.id.menu_item_icon));
    }

    /** Starts the activity that the given one asked for, as the system would. */
    static Activity follow(Activity from) throws Exception {
        Activity next = RunApp.start(shadowOf(from).getNextStartedActivity());
        RunApp.settle(1000);
        return next;
    }

    /** Lets the app run until the condition holds, for work on background threads (at most 10 s). */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            RunApp.settle(100);
        }
    }

    /** The shown view whose text is exactly this one. */
    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    static void clickItem(ListView list, String text) throws Exception {
        int position = items(list).indexOf(text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        RunApp.settle(600);
    }

    /** The fragments of this type that the activity holds, e.g. the subpages of a detail. */
    static <T> List<T> fragments(Activity activity, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) out.add(type.cast(f));
        }
        return out;
    }

    /** What the WebView was last given: the HTML it loaded, or else the URL. */
    static String shown(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data != null ? data.data : shadowOf(webView).getLastLoadedUrl();
    }

    /** Puts TEXT, Base64-encoded as the server sends it, into field KEY of the stored content file ID. */
    static void store(Context context, String id, String key, String text) throws Exception {
        File file = new File(FileHelper.getDataDirectory(context), id + ".json");
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
        json.addProperty(key, Base64.getEncoder().encodeToString(text.getBytes("UTF-8")));
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }
}
