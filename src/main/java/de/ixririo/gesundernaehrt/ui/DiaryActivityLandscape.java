/*
 * Full-screen chart activity: onCreate inflates the landscape layout and finds the chart view, and
 * each onResume builds the chart from ChartProvider.fillChart, sets its title, margin and static
 * legend, then redraws it. Any configuration change that reaches this activity closes it.
 */
package de.ixririo.gesundernaehrt.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartView;
import de.ixririo.gesundernaehrt.model.ChartProvider;
import de.ixririo.gesundernaehrt.model.diary.DiaryLaneModel;

import java.util.ArrayList;
import java.util.List;

public class DiaryActivityLandscape extends Activity {

    AAChartView mChartView;

    static List<DiaryLaneModel> allLanes = new ArrayList<DiaryLaneModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diary_weightmanager_landscape);
        mChartView = (AAChartView) findViewById(R.id.chartView);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The chart is rebuilt on every resume, not once in onCreate, so each return to the screen
        // gets a fresh chart object from the provider.
        mChartView.chart = ChartProvider.fillChart();
        mChartView.chart.title = getString(R.string.chartTitle);
        mChartView.margin = 8.0f;
        mChartView.showStaticLegend = true;

        // invalidate forces a redraw so the fields set above take effect on screen.
        mChartView.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_diary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the settings item as handled, so the superclass handler is not
            // reached for it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity ends on any configuration change that reaches it, instead of laying out the
        // chart again.
        finish();
    }
}
