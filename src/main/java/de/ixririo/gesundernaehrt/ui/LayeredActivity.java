/*
 * Hosts a single fragment chosen from the intent. LAYER_TYPE holds the ordinal of a
 * LayerFragmentType, LAYER_TITLE fills the layer title, ITEM_ID preselects an entry in the FAQ or
 * glossary accordion, and CLOSE_ON_BACK makes back close the activity. The chosen fragment is
 * shown through showFragment from BaseActivity.
 */
package de.ixririo.gesundernaehrt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.common.UIHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.NearByResult;
import de.ixririo.gesundernaehrt.ui.fragments.BmiFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ImpressumFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ListNearByResultsFragment;
import de.ixririo.gesundernaehrt.ui.fragments.PresentFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ProfileFragment;
import de.ixririo.gesundernaehrt.ui.fragments.RemindersFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SettingsFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentAccordion;

public class LayeredActivity extends BaseActivity {

    /**
     * Set in onCreate to the layer type read from the intent; stays null if that read fails.
     */
    public LayerFragmentType type = null;
    Fragment toShow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_wrapper_layer);
        initTitle();

        String title = getIntent().getStringExtra("LAYER_TITLE");
        updateTitle(title);

        Fragment toShow = null;
        String startId = getIntent().getStringExtra("ITEM_ID");

        // Defaults to false, in which case back uses the BaseActivity handling.
        closeOnBack = getIntent().getBooleanExtra("CLOSE_ON_BACK",false);
        try {
            // A missing extra yields -1, so values()[-1] throws; the catch below logs it, and no
            // fragment is shown.
            int typeOrdinal = getIntent().getIntExtra("LAYER_TYPE", -1);
            LayerFragmentType type = LayerFragmentType.values()[typeOrdinal];
            this.type = type;
            switch (type) {
                case Profile:
                    toShow = ProfileFragment.newInstance();
                    break;
                case Present:
                    toShow = PresentFragment.newInstance();
                    break;
                case Faq:
                    // Usage is logged before the content loads, so it is recorded even if loading
                    // fails.
                    StatsWriter.writeStats(this, "show_faq", null);
                    toShow = SubPageFragmentAccordion.newInstance(DataManager.loadCompleteContent(this, "faqs"));
                    ((SubPageFragmentAccordion) toShow).navLevel = 1;
                    if (startId != null)
                        ((SubPageFragmentAccordion) toShow).startId = startId;
                    break;
                case Glossary:
                    StatsWriter.writeStats(this, "show_glossary", null);
                    toShow = SubPageFragmentAccordion.newInstance(DataManager.loadCompleteContent(this, "glossar"));
                    ((SubPageFragmentAccordion) toShow).navLevel = 1;
                    if (startId != null)
                        ((SubPageFragmentAccordion) toShow).startId = startId;
                    break;
                case BMI:
                    toShow = BmiFragment.newInstance();
                    break;
                case Reminder:
                    toShow = RemindersFragment.newInstance();
                    break;
                case Doctors:
                    // All four nearby-search types use the same list fragment and differ only in
                    // the NearByResult.Type passed.
                    toShow = ListNearByResultsFragment.newInstance(NearByResult.Type.Doktor);
                    break;
                case Hebammen:
                    toShow = ListNearByResultsFragment.newInstance(NearByResult.Type.Hebamme);
                    break;
                case Kurse:
                    toShow = ListNearByResultsFragment.newInstance(NearByResult.Type.Kurs);
                    break;
                case Aemter:
                    toShow = ListNearByResultsFragment.newInstance(NearByResult.Type.Amt);
                    break;
                case Imprint:
                    toShow = ImpressumFragment.newInstance();
                    break;
                case Settings:
                    toShow = SettingsFragment.newInstance();
                    break;
            }
        } catch (Exception e) {
            // Any error while choosing leaves toShow null, so the activity stays empty rather than
            // crashing.
            Log.e("LayeredActivity", "Error!", e);
        }
        if (toShow != null)
            showFragment(null, toShow, false);
    }

    /**
     * A null title hides the label; any exception while setting it is swallowed.
     */
    public void updateTitle(String title) {
        try {
            TextView layerTitle = (TextView) findViewById(R.id.lblLayerTitle);
            if (title != null && layerTitle != null) {
                layerTitle.setText(title);
                layerTitle.setTypeface(UIHelper.getSemiBoldTypeface());
            } else if (layerTitle != null) {
                layerTitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Callers pass ordinals of these constants, so reordering or inserting constants changes which
     * fragment an existing ordinal opens.
     */
    public enum LayerFragmentType {
        Profile,
        Faq,
        Glossary,
        Reminder,
        Present,
        BMI,
        Doctors,
        Imprint,
        Hebammen,
        Kurse,
        Aemter,
        Settings
    }

    @Override
    public void backButtonPressed() {
        // closeOnBack ends the activity directly; otherwise BaseActivity decides what back does.
        if(closeOnBack)
            finish();
        else
            super.backButtonPressed();
    }
}
