// Stand-in for MPAndroidChart's PieData, which no registry serves: the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.Collections;
import java.util.List;

// A pie holds one data set.
public class PieData {
    private final IPieDataSet dataSet;
    private boolean drawValues = true;

    public PieData(IPieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    // Whether value labels are wanted; PieChartView draws none either way.
    public void setDrawValues(boolean enabled) {
        // Only stored and never read here, unlike MPAndroidChart, where the flag is set on every
        // data set.
        drawValues = enabled;
    }

    public IPieDataSet getDataSet() {
        return dataSet;
    }

    public List<IPieDataSet> getDataSets() {
        return Collections.singletonList(dataSet);
    }

    public int getDataSetCount() {
        return 1;
    }

    public int getEntryCount() {
        return dataSet.getEntryCount();
    }

    // Sum of all entry values.
    public float getYValueSum() {
        float sum = 0f;
        for (int i = 0, n = dataSet.getEntryCount(); i < n; i++) {
            sum += dataSet.getEntryForIndex(i).getY();
        }
        return sum;
    }
}
