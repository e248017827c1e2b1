/*
 * Follows the weight link from the main screen into the diary's weight layer, adds two entries,
 * edits one, deletes the other, then opens the chart and its landscape fullscreen screen. Rows are
 * compared as whole strings in the form date | weight | BMI, with dates formatted by
 * CommonHelper's formatter. The last part reaches into the framework's private mCalled flag to
 * check that the landscape screen's configuration-change handling calls through to super.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.ui.fragments.diary.WeightManagerFragment;

@RunWith(RobolectricTestRunner.class)
public class WeightManagerTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    @Test
    public void weightLinkOpensWeightLayerToAddEditDeleteAndChart() throws Exception {
        DiaryTesting.child("Mia", 60);
        Activity main = RunApp.launch();
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink("weight://");
        // The link only requests the diary; open builds it from the started intent, and the active
        // layer must be the weight manager.
        DiaryActivity diary = DiaryTesting.open(shadowOf(main).getNextStartedActivity());
        assertTrue(diary.diaryLayerFragment instanceof WeightManagerFragment);
        View v = diary.diaryLayerFragment.getView();
        ListView list = v.findViewById(R.id.listView);

        String twoDaysAgo = CommonHelper.getDateFormatter().format(DiaryTesting.daysAgo(2).getTime());
        String today = CommonHelper.getDateFormatter().format(DiaryTesting.daysAgo(0).getTime());
        DiaryTesting.pickDate(v, R.id.txtDate, DiaryTesting.daysAgo(2));
        DiaryTesting.type(v, R.id.txtWeight, "5,0");
        DiaryTesting.type(v, R.id.txtBodyheight, "50");
        DiaryTesting.click(v, R.id.btnSave);
        DiaryTesting.pickDate(v, R.id.txtDate, DiaryTesting.daysAgo(0));
        // Either decimal separator is accepted: the first entry is typed with a comma and this one
        // with a point, yet both rows print with a comma.
        DiaryTesting.type(v, R.id.txtWeight, "5.5");
        DiaryTesting.type(v, R.id.txtBodyheight, "55");
        // Worked: 5.5 kg at 0.55 m gives 5.5 / 0.3025 = 18.18, and 5 kg at 0.50 m gives 5 / 0.25 =
        // 20; today's row comes first.
        DiaryTesting.click(v, R.id.btnSave);
        // newest first; BMI = kg / m²
        assertEquals(Arrays.asList(today + " | 5,5 | 18,18", twoDaysAgo + " | 5 | 20"), DiaryTesting.rows(list));

        // edit the older entry, moving it to yesterday, then delete the newer one
        String yesterday = CommonHelper.getDateFormatter().format(DiaryTesting.daysAgo(1).getTime());
        // Row 1 is the older entry, because the list shows the newest first.
        DiaryTesting.tapRow(list, 1);
        DiaryTesting.pickDate(v, R.id.txtDate, DiaryTesting.daysAgo(1));
        // Only the weight is retyped, so the height of 50 stays and the BMI becomes 5.2 / 0.25 =
        // 20.8.
        DiaryTesting.type(v, R.id.txtWeight, "5,2");
        DiaryTesting.click(v, R.id.btnSave);
        // Yesterday is still older than today, so row 0 is today's entry, which is deleted.
        DiaryTesting.tapRow(list, 0);
        DiaryTesting.click(v, R.id.btnDelete);
        DiaryTesting.confirm();
        assertEquals(Arrays.asList(yesterday + " | 5,2 | 20,8"), DiaryTesting.rows(list));

        // the chart replaces the list, and the fullscreen button opens the landscape chart
        DiaryTesting.click(v, R.id.btnChart);
        // settle gives the chart time to build before its visibility is checked.
        RunApp.settle(1000);
        assertEquals(View.VISIBLE, v.findViewById(R.id.chartView).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.listview_wrapper).getVisibility());
        DiaryTesting.click(v, R.id.btnFullscreen);
        Intent fullscreen = shadowOf(diary).getNextStartedActivity();
        assertEquals(DiaryActivityLandscape.class.getName(), fullscreen.getComponent().getClassName());

        // turning the device closes it; the framework demands the super call (Activity.mCalled)
        ActivityController<DiaryActivityLandscape> chart = Robolectric.buildActivity(DiaryActivityLandscape.class, fullscreen).setup();
        // mCalled is cleared so the check below proves that the configuration-change path itself
        // made the super call, not some earlier lifecycle call.
        ReflectionHelpers.setField(chart.get(), "mCalled", false);
        Configuration turned = new Configuration(chart.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Delivers only an orientation change to portrait; the landscape screen answers by
        // finishing.
        chart.configurationChange(turned, chart.get().getResources().getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION);
        assertTrue((Boolean) ReflectionHelpers.getField(chart.get(), "mCalled"));
        assertTrue(chart.get().isFinishing());
    }
}
