/*
 * Draws a line chart of one of five forecast series handed over in the launching intent's extras,
 * with radio buttons to switch between them. onCreate copies the day strings, the five float
 * arrays and the point count out of the bundle, builds the x-axis title from the first day string,
 * then draws wave height by default. Each button sets the param field to a series code and calls
 * openGraph, which takes labels from setTimeSeriesTitle, values from selectData and the viewport
 * top from findMax. findMax reads the param field rather than an argument, so param must be set
 * before openGraph runs.
 */
package com.fensafen.apk;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class GraphAct extends AppCompatActivity {
    private TextView src;
    private String ErrorStar;
    /**
     * Only the wave-height default path below uses openDefaultChart; src and ErrorStar above are
     * not read.
     */
    LineChartView lineChartView;

    RadioButton rdi_WAVEHGT, rdi_WAVEDIR, rdi_P_PERIO,rdi_WINDSPD, rdi_WINDDIR;
    private int param; // 7 -> " Wave Direction ";  8 -> " Wave Height ";  11 -> " Wind Speed "; 3 ->" Wave Peak Period ";
    public String[] WAM_DAY;
    public Date[] day;
    private boolean isloading = false;
    private int days;
    private String TimeSeriesTitle;
    private String TimeSeriesUnit;
    private  String nameDay;
    String TempData;
    public float[] WAM_P_PERIO;
    public float[] WAM_WAVEDIR;
    public float[] WAM_WAVEHGT;
    public float[] WAM_WINDSPD;
    public float[] WAM_WINDDIR;
    private boolean openDefaultChart = true;
    private boolean isConnect = false;
    int nPoints;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart);

        // The launching intent must carry every key read below, and each key must match the name
        // the sender used, or the arrays come back empty.
        Bundle bundle = getIntent().getExtras();
        WAM_DAY = bundle.getStringArray("pWAM_DAY");

        WAM_P_PERIO=bundle.getFloatArray("pWAM_P_PERIO");

        WAM_WAVEDIR=bundle.getFloatArray("pWAM_WAVEDIR");

        WAM_WAVEHGT=bundle.getFloatArray("pWAM_WAVEHGT");

        WAM_WINDSPD=bundle.getFloatArray("pWAM_WINDSPD");

        WAM_WINDDIR=bundle.getFloatArray("pWAM_WINDDIR");

        // nPoints sizes the label array in openGraph, so it has to be at least the number of day
        // strings.
        nPoints=  bundle.getInt("pnPoints");


        lineChartView = findViewById(R.id.chart);
        rdi_WAVEHGT = findViewById(R.id.rdi_WAM_WAVEHGT_btn);
        rdi_WAVEDIR = findViewById(R.id.rdi_WAM_WAVEDIR_btn);
        rdi_P_PERIO = findViewById(R.id.rdi_WAM_P_PERIO_btn);
        rdi_WINDSPD = findViewById(R.id.rdi_WAM_WINDSPD_btn);
        rdi_WINDDIR = findViewById(R.id.rdi_WAM_WINDDIR_btn);



        // WAM_DAY[0] is read as yyMMdd. For "230715": chars 0-1
        // give 23, shown as "20"+23; chars 2-3 give month 7. The result is "Day of Jul  2023".
        int year = Integer.parseInt(WAM_DAY[0].substring(0,2));
        // Month gives null for any month outside 1 to 12, which would then appear as the text
        // "null" in the axis title.
        String month = Month(Integer.parseInt(WAM_DAY[0].substring(2,4)));
        nameDay="Day of "+month+"  20"+String.valueOf(year);

        // openDefaultChart starts true, so the first creation opens the Significant Wave Height
        // chart by default.
        if(openDefaultChart)
        {
            rdi_WAVEHGT.setChecked(true);
            param=8;
            openGraph(param) ;
            openDefaultChart = false;
        }



        // Each listener follows the same pattern: check its own button, store the series code in
        // param, then rebuild the whole chart for that code.
        rdi_WAVEHGT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rdi_WAVEHGT.setChecked(true);
                param=8;
                openGraph(param);
            }

        });

        rdi_WAVEDIR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rdi_WAVEDIR.setChecked(true);
                param=7;
                openGraph(param);
            }
        });

        rdi_P_PERIO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rdi_P_PERIO.setChecked(true);
                param=3;
                openGraph(param);
            }
        });

        rdi_WINDSPD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rdi_WINDSPD.setChecked(true);
                param=11;
                openGraph(param);
            }
        });

        rdi_WINDDIR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rdi_WINDDIR.setChecked(true);
                // Code 10 selects wind direction; together with 7 it is one of the two codes for
                // which findMax fixes the scale at 360.
                param = 10;
                openGraph(param);
            }
        });

    }

    /**
     * Rebuilds the chart from scratch for one series code: labels come from setTimeSeriesTitle,
     * values from selectData, one x label per day string, one point per value, and finally a
     * viewport from 0 up to just above the series maximum.
     */
    private void openGraph(int param) {

        List<PointValue> yAxisValues = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        setTimeSeriesTitle(param);
        Log.d("TimeSeriesTitle",TimeSeriesTitle);
        String[] WAM_DAY1 = new String[nPoints];
        float[] ptrData = selectData(param);
        // The line is made on the point list while it is still empty; the points are added to that
        // same list in the loop further down.
        Line line = new Line(yAxisValues).setColor(Color.parseColor("#FF0000"));
        line.setHasPoints(false);
        line.setStrokeWidth(2);
        // Each x label is the day of month from characters 4 to 5 of a yyMMdd string, parsed as an
        // int to drop a leading zero, so "230705" becomes "5". Label i sits at x = i, which lines
        // up with point i below.
        for (int i = 0; i < WAM_DAY.length; i++) {
            WAM_DAY1[i] = String.valueOf(Integer.parseInt(WAM_DAY[i].substring(4, 6)));
            axisValues.add(i, new AxisValue(i).setLabel(WAM_DAY1[i]));
        }

        // Point j is placed at x = j with the series value as y, so values and day labels are
        // matched by position alone.
        for (int j = 0; j < ptrData.length; ++j) {
            yAxisValues.add(new PointValue(j, ptrData[j]));
        }

        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        LineChartData data = new LineChartData();
        data.setLines(lines);

        Axis axis = new Axis();
        axis.setName(nameDay);
        axis.setValues(axisValues);
        axis.setTextSize(16);
        axis.setTextColor(Color.parseColor("#03A9F4"));
        axis.setHasTiltedLabels(true);
        data.setAxisXBottom(axis);

        Axis yAxis = new Axis();
        yAxis.setName(TimeSeriesTitle+" \n"+" ("+TimeSeriesUnit+")");
        yAxis.setTextColor(Color.parseColor("#03A9F4"));
        yAxis.setTextSize(16);
        yAxis.setHasLines(true);
        data.setAxisYLeft(yAxis);

        lineChartView.setLineChartData(data);
        Viewport v = new Viewport(lineChartView.getMaximumViewport());
        // The top gets a twentieth of the maximum as headroom: a wave-height peak of 4.0 gives a
        // top of 4.2, and a direction series gives 360 + 18 = 378. The bottom is pinned to 0
        // whatever the data.
        v.top =findMax(ptrData)+( findMax(ptrData)/20);
        v.bottom = 0;
        lineChartView.setMaximumViewport(v);
        lineChartView.setCurrentViewport(v);
    }




    /**
     * Finds the index of the largest value by a linear scan starting from element 0; when several
     * values tie, the first one is kept. On an empty array the read of element 0 throws.
     */
    public float findMax(float ptrData[])
    {
        int i;
        int maxpos = 0;

        for (i=1; i<ptrData.length; i++)
        {

            if (ptrData[i] > ptrData[maxpos])
                maxpos = i;

        }

        // For direction codes 10 and 7 the scan result is ignored and 360 is returned, so
        // direction charts always share a full-circle scale.
        if(param==10)
            return 360;
        else if (param==7)
            return 360;
        else
            return ptrData[maxpos];
    }

    /**
     * Maps a series code to its array. Every code other than 3, 7, 8 and 10 falls through to wind
     * speed, so both 11 and any unknown code return WAM_WINDSPD.
     */
    public float[] selectData(int param)
    {
        if(param==3)
            return WAM_P_PERIO;
        else if (param==7)
            return WAM_WAVEDIR;
        else if (param==8)
            return WAM_WAVEHGT;
        else if (param==10)
            return WAM_WINDDIR;
        else
            return WAM_WINDSPD;
    }

    /**
     * Sets the title and unit that openGraph joins into the y-axis name; code 11, for example,
     * yields "Wind Speed \n (knots)". Unknown codes blank both fields.
     */
    public void setTimeSeriesTitle(int param)
    {

        switch (param) {
            case 3:
                TimeSeriesTitle = "Wave Peak Period";
                TimeSeriesUnit = "seconds";
                break;
            case 7:
                TimeSeriesTitle = "Mean Wave Direction";
                TimeSeriesUnit = "degree";
                break;
            case 8:
                TimeSeriesTitle = "Significant Wave Height";
                TimeSeriesUnit = "meters";
                break;
            case 10:
                TimeSeriesTitle = "Wind Direction";
                TimeSeriesUnit = "degree";
                break;
            case 11:
                TimeSeriesTitle = "Wind Speed";
                TimeSeriesUnit = "knots";
                break;
            default:
                TimeSeriesTitle = "";
                TimeSeriesUnit = "";
                break;
        }

    }

    /**
     * Turns a month number 1 to 12 into its three-letter English abbreviation; any other number,
     * such as 0 or 13, yields null.
     */
    public String Month(int month)
    {


        if(month==1)
            return "Jan";
        else if(month==2)
            return "Feb";
        else if(month==3)
            return "Mar";
        else if(month==4)
            return "Apr";
        else if(month==5)
            return "May";
        else if(month==6)
            return "Jun";
        else if(month==7)
            return "Jul";
        else if(month==8)
            return "Aug";
        else if(month==9)
            return "Sep";
        else if(month==10)
            return "Oct";
        else if(month==11)
            return "Nov";
        else if(month==12)
            return "Dec";
        else
            return null;


    }
}
