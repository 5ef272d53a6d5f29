// Stand-in for MPAndroidChart's IPieDataSet, which no registry serves: the members this app calls.
package com.github.mikephil.charting.interfaces.datasets;

public interface IPieDataSet extends IDataSet {
    float getSelectionShift();
}
