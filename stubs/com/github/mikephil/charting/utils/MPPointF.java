// Stand-in for MPAndroidChart's MPPointF, which no registry serves: the members this app calls.
package com.github.mikephil.charting.utils;

import java.util.ArrayDeque;

// A point taken from a small pool, so drawing does not allocate; give it back with recycleInstance.
public class MPPointF {
    private static final int POOL_SIZE = 8;
    private static final ArrayDeque<MPPointF> pool = new ArrayDeque<MPPointF>();

    public float x;
    public float y;

    private MPPointF() {
    }

    public static MPPointF getInstance(float x, float y) {
        MPPointF p;
        synchronized (pool) {
            p = pool.poll();
        }
        if (p == null) {
            p = new MPPointF();
        }
        p.x = x;
        p.y = y;
        return p;
    }

    public static void recycleInstance(MPPointF p) {
        if (p == null) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < POOL_SIZE && !pool.contains(p)) {
                pool.push(p);
            }
        }
    }
}
