/*
 * Builds a BMI-for-age line chart for the current child from the weight diary. fillChart loads a
 * reference table for the child's sex from the app assets. It then walks the weight entries and
 * keeps only those between day 360 and day 1100 of life. For each one, getChartValuesForWeight
 * produces the measured BMI and four reference points taken from the table. Gaps of more than a
 * day between measurements are filled with linearly interpolated points that show no marker, and
 * all five series share one BMI axis sized to fit both measurements and reference lines.
 */
package de.ixririo.gesundernaehrt.model;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChart;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartAxis;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartData;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartTimeAxis;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartTimeValue;
import de.ixririo.gesundernaehrt.common.AAChartEngine.AAChartValue;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.diary.WeightItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.views.Timeline;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class ChartProvider {


    /**
     * Shared formatter for the x labels of every point, giving day and month only, for example
     * 05.03.
     */
    static DateFormat shortDateFormatter = new SimpleDateFormat("dd.MM.");

    public static AAChart fillChart() {

        // Null or false selects the male table; only an explicit true loads the female one.
        final Boolean isFemale = ProfileProvider.getIsFemale();

        String json = "{}";
        HashMap<String, Float[]> bmiTable = new HashMap<>();
        // If an asset cannot be opened, the exception is swallowed and json stays "{}", which Gson
        // turns into an empty map.
        try {
            if (isFemale != null && isFemale)
                json = FileHelper.loadTextFile(MainApplication.getAppContext().getAssets().open("bmidata/female_bmi.json"));
            else
                json = FileHelper.loadTextFile(MainApplication.getAppContext().getAssets().open("bmidata/male_bmi.json"));
        } catch (IOException e) {
        }
        // The TypeToken subclass keeps the generic type, so Gson builds a map from day-of-life
        // strings to Float arrays that are indexed 0 to 3 further down.
        Type type = new TypeToken<HashMap<String, Float[]>>() {
        }.getType();
        bmiTable = new Gson().fromJson(json, type);




        AAChart chart = new AAChart();
        List<WeightItem> weights = DiaryItemProvider.getAllItems(WeightItem.class);


        List<AAChartValue> chartValues = new ArrayList<AAChartValue>();
        List<AAChartValue> chartVL = new ArrayList<AAChartValue>();
        List<AAChartValue> chartL = new ArrayList<AAChartValue>();
        List<AAChartValue> chartH = new ArrayList<AAChartValue>();
        List<AAChartValue> chartVH = new ArrayList<AAChartValue>();

        // i is the running x position shared by measured and interpolated points, so all five
        // series get the same consecutive x values.
        int i = 0;
        // minVal and maxVal track the measured BMI, while minValVL and maxValVH track the outer
        // reference lines; they are merged into the axis range after the loop.
        float minVal = Float.MAX_VALUE;
        float maxVal = 0;
        float minValVL = Float.MAX_VALUE;
        float maxValVH = 0;
        Date lastDate = null;
        float lastValBMI = 0;
        GregorianCalendar cal = new GregorianCalendar();
        List<AAChartTimeValue> timeAxisArray = new ArrayList<AAChartTimeValue>();

        cal.setTime(ProfileProvider.getBirthDate());
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 10);
        cal.set(Calendar.SECOND, 10);
        cal.set(Calendar.MILLISECOND, 0);
        cal.getTime();

        // Visits the entries from the last list element to the first; gap filling happens only
        // when an entry lies more than 25 h after the previously charted one.
        for (int index = weights.size() - 1; index >= 0; index--) {

            WeightItem w = weights.get(index);

            // Normalizing to 10:10:10.000 makes the distance between two days a whole number of
            // days, or one hour off across a daylight-saving change; the normalized date is
            // written back into the item.
            cal.setTime(w.date);
            cal.set(Calendar.HOUR_OF_DAY, 10);
            cal.set(Calendar.MINUTE, 10);
            cal.set(Calendar.SECOND, 10);
            cal.set(Calendar.MILLISECOND, 0);
            w.date = cal.getTime();
            long date1 = cal.getTimeInMillis();

            // currentMonth starts at this measurement's own month, so the label check after the
            // gap loop adds a label only if interpolation left currentMonth on another month.
            int currentMonth = Timeline.calculateTimeLineConfig(w.date).numberAtCenter;
            int dayOfLife = Timeline.calculateDayOfLife(w.date);

            // Entries outside days 360 to 1100 are skipped entirely, and they also never serve as
            // endpoints for interpolation.
            if (dayOfLife >= 360 && dayOfLife <= 1100) {
                // The x set inside this call uses the value of i from before gap filling; it is
                // overwritten further down once i has advanced.
                ChartValuesForDay values = getChartValuesForWeight(w, i, bmiTable);
                AAChartValue cv = values.cv;

                maxVal = Math.max(cv.y, maxVal);
                minVal = Math.min(cv.y, minVal);

                minValVL = Math.min(values.cvVL.y, minValVL);

                maxValVH = Math.max(values.cvVH.y, maxValVH);

                if (lastDate != null) {
                    cal.setTime(lastDate);
                    cal.set(Calendar.HOUR_OF_DAY, 10);
                    cal.set(Calendar.MINUTE, 10);
                    cal.set(Calendar.SECOND, 10);
                    long date2 = cal.getTimeInMillis();

                    //grösser als 25 h
                    if (date1 - date2 > 25 * 60 * 60 * 1000) {
                        // Counts whole days by long division; for example, a previous BMI of 16.0
                        // and this one at 17.0 four days later give 4 days and a deltaPerDay of
                        // 0.25.
                        double nrOfDaysBetween = (date1 - date2) / (60 * 60 * 24 * 1000);
                        final float deltaPerDay = (cv.y - lastValBMI) / (float) nrOfDaysBetween;


                        // cal still holds the previous date, so the first interpolated day is the
                        // day after it.
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                        lastDate = cal.getTime();

                        int daysAdded = 1;
                        // fill the gap with linearly interpolated values, one per day
                        while (lastDate.getTime() - w.date.getTime() < -3600) {

                            WeightItem tmpWeight = new WeightItem();
                            tmpWeight.date = lastDate;
                            tmpWeight.bmi = lastValBMI + (deltaPerDay * daysAdded);

                            // The interpolated item has bmi set, so getChartValuesForWeight uses
                            // it directly instead of computing it from weight and height.
                            ChartValuesForDay tmpValues = getChartValuesForWeight(tmpWeight, i, bmiTable);

                            AAChartValue tmpCv = tmpValues.cv;
                            AAChartValue tmpCvVH = tmpValues.cvVH;
                            AAChartValue tmpCvH = tmpValues.cvH;
                            AAChartValue tmpCvVL = tmpValues.cvVL;
                            AAChartValue tmpCvL = tmpValues.cvL;

                            // Interpolated points only draw the line; markers stay on the real
                            // measurements.
                            tmpCv.showDataPoint = false;
                            tmpCvVL.showDataPoint = false;
                            tmpCvL.showDataPoint = false;
                            tmpCvH.showDataPoint = false;
                            tmpCvVH.showDataPoint = false;

                            chartValues.add(tmpCv);
                            chartVL.add(tmpCvVL);
                            chartL.add(tmpCvL);
                            chartH.add(tmpCvH);
                            chartVH.add(tmpCvVH);

                            // Here the size is read after the point for lastDate was added, so
                            // dayIndex points at the slot after that day; at the later check the
                            // size is read before adding, so it points at the measured point
                            // itself.
                            int tmpCurrentMonth = Timeline.calculateTimeLineConfig(lastDate).numberAtCenter;
                            if (tmpCurrentMonth != currentMonth) {
                                currentMonth = tmpCurrentMonth;
                                AAChartTimeValue timeValue = new AAChartTimeValue();
                                timeValue.dayIndex = chartValues.size();
                                timeValue.weekIndex = currentMonth;
                                timeValue.label = currentMonth + "";
                                timeAxisArray.add(timeValue);
                            }

                            cal.setTime(lastDate);
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            lastDate = cal.getTime();
                            daysAdded++;
                            i++;
                        } //while

                    }


                }

                // The real measurement, not an interpolated value, becomes the starting point of
                // the next gap.
                lastDate = w.date;
                lastValBMI = cv.y;


                int tmpCurrentMonth = Timeline.calculateTimeLineConfig(lastDate).numberAtCenter;
                if (tmpCurrentMonth != currentMonth) {
                    currentMonth = tmpCurrentMonth;
                    AAChartTimeValue timeValue = new AAChartTimeValue();
                    timeValue.dayIndex = chartValues.size();
                    timeValue.weekIndex = currentMonth;
                    timeValue.label = currentMonth + "";
                    timeAxisArray.add(timeValue);
                }

                // x is reassigned because the gap loop advanced i after the values were built; the
                // four reference points copied the older x, so they are updated too.
                cv.x = i;
                values.cvVL.x = values.cvL.x = values.cvH.x = values.cvVH.x = i;
                chartValues.add(cv);
                chartVL.add(values.cvVL);
                chartL.add(values.cvL);
                chartH.add(values.cvH);
                chartVH.add(values.cvVH);

                i++;
            }

        }


        // The axis has to fit the outer reference lines as well as the measurements.
        if (minValVL < minVal)
            minVal = minValVL;
        if (maxValVH > maxVal)
            maxVal = maxValVH;

        // Example: measured BMI from 14.6 to 19.2 with reference lines down to 12.1 and up to 21.8
        // gives 12.1 and 21.8 after merging, and truncation and padding then give an axis from 9
        // to 24.
        minVal = (int) minVal - 3;
        maxVal = (int) maxVal + 3;

        final int accentColor = MainApplication.getAppContext().getResources().getColor(R.color.accent_color);
        AAChartData chartData = new AAChartData();
        chartData.chartValues = chartValues;
        chartData.lineColor = Color.BLUE;
        chartData.lineWidth = 4;
        chartData.gradientColorTop = MainApplication.getAppContext().getResources().getColor(R.color.accent_color_half);
        chartData.gradientColorBottom = MainApplication.getAppContext().getResources().getColor(R.color.accent_color_16);
        chartData.title = "BMI";

        // A single axis object is shared by all five series, so they are drawn on the same BMI
        // scale.
        AAChartAxis axis = new AAChartAxis();
        axis.lineColor = accentColor;
        axis.minValue = minVal;
        axis.maxValue = maxVal;
        axis.stepWidth = 5;
        axis.title = "BMI";
        axis.unit = "";
        chartData.axis = axis;

        AAChartData chartDataVL = new AAChartData();
        chartDataVL.chartValues = chartVL;
        chartDataVL.lineColor = Color.GREEN;
        chartDataVL.lineWidth = 2;
        chartDataVL.axis = axis;
        chartDataVL.title = "starkes Untergewicht";

        AAChartData chartDataL = new AAChartData();
        chartDataL.chartValues = chartL;
        chartDataL.lineColor = Color.MAGENTA;
        chartDataL.lineWidth = 2;
        chartDataL.axis = axis;
        chartDataL.title = "leichtes Untergewicht";

        AAChartData chartDataH = new AAChartData();
        chartDataH.chartValues = chartH;
        chartDataH.lineColor = Color.YELLOW;
        chartDataH.lineWidth = 2;
        chartDataH.axis = axis;
        chartDataH.title = "leichtes Übergewicht";

        AAChartData chartDataVH = new AAChartData();
        chartDataVH.chartValues = chartVH;
        chartDataVH.lineColor = Color.GREEN;
        chartDataVH.lineWidth = 2;
        chartDataVH.axis = axis;
        chartDataVH.title = "starkes Übergewicht";

        // The measured BMI series comes first, followed by the reference lines from very low to
        // very high.
        List<AAChartData> chartDataRows = new ArrayList<AAChartData>();
        chartDataRows.add(chartData);
        chartDataRows.add(chartDataVL);
        chartDataRows.add(chartDataL);
        chartDataRows.add(chartDataH);
        chartDataRows.add(chartDataVH);

        chart.chartData = chartDataRows;
        chart.scaleColor = accentColor;
        AAChartTimeAxis timeAxis = new AAChartTimeAxis();
        timeAxis.title = "Alter in Monaten";
        timeAxis.show = true;
        timeAxis.values = timeAxisArray;
        chart.timeAxis = timeAxis;

        // Debug output of each measured or interpolated BMI point as x | BMI.
        for (AAChartValue v : chartValues) {
            Log.d("CHART", CommonHelper.getDefaultNumberFormatter().format(v.x) + " | " + CommonHelper.getDefaultNumberFormatter().format(v.y));
        }
        return chart;
    }

    /**
     * Copies x and the date label from the BMI point and takes y from column index of the table
     * row for dayOfLife, keyed by the day number as a string; the floating label is the date, a
     * colon and the formatted reference value.
     */
    static AAChartValue createAuxValueForValueWithIndex(int index, int dayOfLife, AAChartValue cv, HashMap<String, Float[]> bmiTable) {
        AAChartValue cvAux = new AAChartValue();

        cvAux.x = cv.x;
        cvAux.y = bmiTable.get("" + dayOfLife)[index];
        cvAux.label_x = cv.label_x;
        cvAux.label_floating = cv.label_x + ": " + CommonHelper.getDefaultNumberFormatter().format(cvAux.y);

        return cvAux;
    }

    /**
     * Groups the measured point with its four reference points for the same day; the reference
     * fields stay null when the table is null or the day lies outside the range.
     */
    private static class ChartValuesForDay {
        public AAChartValue cv; // BMI
        public AAChartValue cvVH; // very high
        public AAChartValue cvH; // high
        public AAChartValue cvVL; // very low
        public AAChartValue cvL; // low
    }

    /**
     * A non-negative bmi is used as is; otherwise BMI is weight divided by the squared height in
     * metres, so 10 kg at 80 cm gives 10 / 0.64 = 15.625.
     */
    static ChartValuesForDay getChartValuesForWeight(WeightItem w, int index, HashMap<String, Float[]> bmiTable) {

        ChartValuesForDay result = new ChartValuesForDay();

        AAChartValue cv = new AAChartValue();
        if (w.bmi >= 0) {
            cv.y = w.bmi;
        } else {
            float weightVal = w.weight.floatValue();
            float heightVal = w.bodyheight / 100.0f;
            float bmiVal = weightVal / (heightVal * heightVal);
            cv.y = bmiVal;
        }

        cv.x = index;
        cv.label_x = shortDateFormatter.format(w.date);
        cv.label_floating = cv.label_x + ": " + CommonHelper.getDefaultNumberFormatter().format(cv.y);
        result.cv = cv;

        int dayOfLife = Timeline.calculateDayOfLife(w.date);
        // Reference points use columns 0 to 3 for very low, low, high and very high, matching the
        // series titles in fillChart.
        if (dayOfLife >= 360 && dayOfLife <= 1100) {
            if (bmiTable != null) {

                result.cvVL = createAuxValueForValueWithIndex(0, dayOfLife, cv, bmiTable);
                result.cvL = createAuxValueForValueWithIndex(1, dayOfLife, cv, bmiTable);
                result.cvH = createAuxValueForValueWithIndex(2, dayOfLife, cv, bmiTable);
                result.cvVH = createAuxValueForValueWithIndex(3, dayOfLife, cv, bmiTable);
            }

        }

        return result;
    }


}
