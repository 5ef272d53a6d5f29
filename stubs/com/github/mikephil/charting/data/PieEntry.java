// Stand-in for MPAndroidChart's PieEntry, which no registry serves: the members this app calls.
package com.github.mikephil.charting.data;

// One slice: its value and the object it stands for.
public class PieEntry {
    private final float y;
    private final Object data;

    public PieEntry(float y, Object data) {
        this.y = y;
        this.data = data;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }
}
