/*
 * Robolectric tests of GraphAct. Each test builds the activity from the extras that graphIntent
 * puts: five float series, the record stamps as yyMMddHH strings, and the record count. The tests
 * then find the LineChartView and read back its chart data and maximum viewport. The radio buttons
 * switch the series, and each click replaces the chart data, so the data must be read again after
 * every click.
 */
package com.fensafen.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class GraphActTest {

    /** The extras that MapActivity.startGraph puts, for four records over two days. */
    static Intent graphIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphAct.class);
        // The stamps are in yyMMddHH form, so the four records fall at 07:00 and 10:00 on the 12th
        // and 13th, which the x-axis assertions below depend on.
        intent.putExtra("pWAM_DAY", new String[]{"26121207", "26121210", "26121307", "26121310"});
        intent.putExtra("pWAM_P_PERIO", new float[]{6f, 7f, 8f, 5f});
        intent.putExtra("pWAM_WAVEDIR", new float[]{90f, 100f, 110f, 120f});
        intent.putExtra("pWAM_WAVEHGT", new float[]{1f, 2f, 1.5f, 0.5f});
        intent.putExtra("pWAM_WINDSPD", new float[]{10f, 20f, 30f, 40f});
        intent.putExtra("pWAM_WINDDIR", new float[]{180f, 190f, 200f, 210f});
        intent.putExtra("pnPoints", 4);
        return intent;
    }

    static LineChartView chart(GraphAct graph) {
        return (LineChartView) graph.findViewById(R.id.chart);
    }

    @Test
    public void opensOnWaveHeightAndRadioSwitchesToDirection() {
        GraphAct graph = Robolectric.buildActivity(GraphAct.class, graphIntent()).setup().get();
        LineChartView chart = chart(graph);
        LineChartData data = chart.getLineChartData();
        // The chart opens on wave height, and the axis name keeps its literal line break.
        assertEquals("Significant Wave Height \n (meters)", data.getAxisYLeft().getName());
        Axis x = data.getAxisXBottom();
        assertEquals("Day of Dec  2026", x.getName());
        // The third axis value is labelled 13, the day of the third stamp.
        assertEquals("13", new String(x.getValues().get(2).getLabelAsChars()));
        assertEquals(2f, data.getLines().get(0).getValues().get(1).getY(), 0f);
        // The top is the series maximum raised by five percent, 2 × 1.05 = 2.1, with a tolerance
        // for float rounding, while the bottom stays at zero.
        assertEquals(2.1f, chart.getMaximumViewport().top, 1e-4f);
        assertEquals(0f, chart.getMaximumViewport().bottom, 0f);

        graph.findViewById(R.id.rdi_WAM_WAVEDIR_btn).performClick();
        data = chart.getLineChartData();
        assertEquals("Mean Wave Direction \n (degree)", data.getAxisYLeft().getName());
        // Directions get a fixed top of 378, which is 360 × 1.05, even though this series peaks at
        // 120.
        assertEquals(378f, chart.getMaximumViewport().top, 0f);
        assertTrue(((android.widget.RadioButton) graph.findViewById(R.id.rdi_WAM_WAVEDIR_btn)).isChecked());
    }

    @Test
    public void eachRadioButtonShowsItsOwnSeries() {
        GraphAct graph = Robolectric.buildActivity(GraphAct.class, graphIntent()).setup().get();
        int[] buttons = {R.id.rdi_WAM_P_PERIO_btn, R.id.rdi_WAM_WINDSPD_btn, R.id.rdi_WAM_WINDDIR_btn,
                R.id.rdi_WAM_WAVEHGT_btn};
        String[] titles = {"Wave Peak Period \n (seconds)", "Wind Speed \n (knots)",
                "Wind Direction \n (degree)", "Significant Wave Height \n (meters)"};
        float[] firstValues = {6f, 10f, 180f, 1f};
        // The tops follow the same rule: 8 × 1.05, 40 × 1.05, 2 × 1.05, and 378 for wind
        // direction, whose values peak at 210 here.
        float[] tops = {8.4f, 42f, 378f, 2.1f};
        // Wave height comes last, so the loop also checks switching back to the series shown at
        // start.
        for (int i = 0; i < buttons.length; i++) {
            graph.findViewById(buttons[i]).performClick();
            LineChartData data = chart(graph).getLineChartData();
            assertEquals(titles[i], data.getAxisYLeft().getName());
            assertEquals(firstValues[i], data.getLines().get(0).getValues().get(0).getY(), 0f);
            assertEquals(tops[i], chart(graph).getMaximumViewport().top, 1e-4f);
        }
    }
}
