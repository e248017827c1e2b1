package de.ixririo.gesundernaehrt.profile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartData;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartView;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.diary.WeightItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BmiChartTest {

    /**
     * Stores one weight item dayOfLife days after birth, at noon, so it falls in the middle of
     * that calendar day.
     */
    private static void weigh(Calendar birth, int dayOfLife, String kg, int cm) {
        WeightItem w = new WeightItem();
        Calendar c = (Calendar) birth.clone();
        c.add(Calendar.DATE, dayOfLife);
        c.set(Calendar.HOUR_OF_DAY, 12);
        w.date = c.getTime();
        w.weight = new BigDecimal(kg);
        w.bodyheight = cm;
        DiaryItemProvider.storeItem(WeightItem.class, w);
    }

    @Test
    public void weightLaneAndLandscapeChartTheBmiAgainstTheGirlsReferenceLines() throws Exception {
        MainApplication.locked = false;
        Profile.currentChildIndex = 0;
        Activity main = RunApp.launch();

        Calendar birth = Calendar.getInstance();
        // Birth is set to midnight 440 days ago, so days 400 and 430 of life are both in the past.
        birth.add(Calendar.DATE, -440);
        birth.set(Calendar.HOUR_OF_DAY, 0);
        birth.set(Calendar.MINUTE, 0);
        birth.set(Calendar.SECOND, 0);
        birth.set(Calendar.MILLISECOND, 0);
        Profile p = new Profile();
        p.children = new ArrayList<>();
        ChildData mia = new ChildData();
        mia.name = "Mia";
        mia.isFemale = true;
        mia.birthDate = birth.getTime();
        p.children.add(mia);
        ProfileProvider.saveProfile(p);
        weigh(birth, 400, "9.5", 76);
        weigh(birth, 430, "9.9", 78);

        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink("weight://");
        Activity diary = Screens.next(main);
        diary.findViewById(R.id.btnChart).performClick();
        AAChartView inline = diary.findViewById(R.id.chartView);
        for (int i = 0; i < 100 && inline.getVisibility() != View.VISIBLE; i++) RunApp.settle(100); // built on a worker thread
        assertEquals(View.VISIBLE, inline.getVisibility());
        List<AAChartData> rows = inline.chart.chartData;
        // The five rows are the child's BMI followed by four reference lines, from P3 at index 1
        // to P97 at index 4.
        assertEquals(5, rows.size());
        // Days 400 to 430, the days between filled in; BMI 9.5 / 0.76² on day 400.
        assertEquals(31, rows.get(0).chartValues.size());
        // 9.5 / 0.5776 ≈ 16.447, which matches 16.45 within 0.01.
        assertEquals(16.45f, rows.get(0).chartValues.get(0).y, 0.01f);
        // Girls' P3 on day 400 and P97 on day 430.
        assertEquals(13.82f, rows.get(1).chartValues.get(0).y, 0.001f);
        assertEquals(19.09f, rows.get(4).chartValues.get(30).y, 0.001f);
        // x counts days from the first weighing, so index 30 lies at x = 30 on every row,
        // reference lines included.
        for (AAChartData row : rows) assertEquals(30f, row.chartValues.get(30).x, 0f);
        assertEquals("leichtes Übergewicht", rows.get(3).title);
        assertEquals("starkes Übergewicht", rows.get(4).title);

        diary.findViewById(R.id.btnFullscreen).performClick();
        // The qualifier is set after the click and before the next activity is taken, so that
        // activity is created with the landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        Activity landscape = Screens.next(diary);
        AAChartView full = landscape.findViewById(R.id.chartView);
        assertEquals("BMI-Verlauf", full.chart.title);
        // The full-screen chart holds the same 31 days on its P97 row.
        assertEquals(31, full.chart.chartData.get(4).chartValues.size());
        RunApp.screenshot(landscape, "bmi_chart");
    }
}
