// Stand-in for MPAndroidChart's PieDataSet, which no registry serves: the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PieDataSet implements IPieDataSet {
    private final List<PieEntry> entries;
    private List<Integer> colors = Collections.singletonList(Color.GRAY);
    private float selectionShift;

    // The label would name the set in a legend; this app draws none, so it is not kept.
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<PieEntry>();
    }

    // Entry i gets colour i; with fewer colours than entries they repeat from the first.
    public void setColors(List<Integer> colors) {
        this.colors = colors != null && !colors.isEmpty() ? colors : Collections.singletonList(Color.GRAY);
    }

    @Override
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    // In pixels: the chart box is inset by it on every side.
    public void setSelectionShift(float shift) {
        // Kept as given, unlike MPAndroidChart, which converts the value from dp to pixels.
        selectionShift = shift;
    }

    @Override
    public float getSelectionShift() {
        return selectionShift;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }
}
