/*
 * Shared view helpers: one fills the round profile image in a fragment and lets a tap switch to
 * the next child, and the other supplies the footer menu table.
 */
package de.ixririo.gesundernaehrt.ui;

import android.graphics.BitmapFactory;
import android.view.View;

import com.makeramen.roundedimageview.RoundedImageView;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;

public class UIStyleHelper {

    /**
     * Shows the current child's picture decoded from its stored file path, or a gendered default
     * drawable when no path is set; nothing happens if the view or the profile is missing.
     */
    public static void setProfileImage(final View fragmentView, final BaseFragment fragment) {
        RoundedImageView profileImg = (RoundedImageView) fragmentView.findViewById(R.id.childChooser);
        Profile profile = ProfileProvider.loadProfile();

        if (profileImg != null && profile != null) {
            String imgPath = profile.getCurrentChildData().imgPath;
            if (imgPath != null) {

                profileImg.setImageBitmap(BitmapFactory.decodeFile(imgPath));
            } else {
                if (profile.getCurrentChildData().isFemale)
                    profileImg.setImageDrawable(fragmentView.getResources().getDrawable(R.drawable.profile_w));
                else
                    profileImg.setImageDrawable(fragmentView.getResources().getDrawable(R.drawable.profile_m));
            }

            // Each call sets a fresh listener, so running this again after a switch replaces the
            // old one.
            profileImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile is loaded again at tap time rather than reusing the one loaded
                    // above, and a null or empty child list makes the tap do nothing.
                    Profile profile = ProfileProvider.loadProfile();
                    if (profile.children != null && profile.children.size() > 0) {
                        StatsWriter.writeStats(MainApplication.getAppContext(), "change_child", "count " + profile.children.size());
                        // After Profile.nextChild, the image is redrawn by calling this method
                        // again, and a pcChanged broadcast is sent through the fragment's
                        // activity.
                        Profile.nextChild(profile);

                        setProfileImage(fragmentView, fragment);
                        CommonHelper.sendBroadcast(fragment.getActivity(), "pcChanged");
                    }
                }
            });
        }
    }

    public static int[][] getMenuItems() {
        // Each row is {view id, icon drawable, label string}; a new array is built on every call.
        int list[][] = {
                {R.id.menu_item_1, R.drawable.profil, R.string.footer_menu_btn_profile},
                {R.id.menu_item_2, R.drawable.faq, R.string.footer_menu_btn_faq},
                {R.id.menu_item_3, R.drawable.about, R.string.footer_menu_btn_about},
                {R.id.menu_item_4, R.drawable.tipps, R.string.footer_menu_btn_tipps},
                {R.id.menu_item_5, R.drawable.news, R.string.footer_menu_btn_news},
                {R.id.menu_item_6, R.drawable.bell, R.string.footer_menu_btn_reminder}
        };
        return list;
    }
}
