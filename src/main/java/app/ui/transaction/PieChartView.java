/*
 * Draws a ring-shaped pie chart from MPAndroidChart PieData with its own path geometry instead of
 * the library's chart classes. setData stores the data and the selected index range, resets
 * highlight animators and recomputes each entry's angle. onSizeChanged sizes circleBox from the
 * view and the data set's selection shift, so data must be set before the first layout. onDraw
 * skips entries too small to show, spreads their share over the rest and draws each slice through
 * drawSlice. Per-slice highlight animators shrink and fade the other slices. moreAnimation merges
 * the selected range into one combined slice coloured from moreInfo.
 */
package app.ui.transaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;

import app.ui.ColorScheme;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import androidx.collection.SparseArrayCompat;

import java.util.Arrays;
import java.util.List;

public class PieChartView extends View
{
    /**
     * Bounds of the chart circle, set in onSizeChanged; the centre and radius used in onDraw come
     * from it.
     */
    private RectF circleBox = new RectF();
    /**
     * Scratch rectangle reused for every arcTo so drawing allocates no boxes.
     */
    private RectF arcBox = new RectF();
    /**
     * Single path reused for every slice; drawSlice resets it first.
     */
    private Path path = new Path();

    /**
     * Pixel spacing passed to drawSlice as sweepSpace; onDraw uses zero instead when at most one
     * slice is drawn.
     */
    private float circleOffset;
    /**
     * Pixels subtracted from the radius to get the inner radius of the ring.
     */
    private int holeSize;
    /**
     * Sets how far a de-highlighted slice fades: 255 keeps full opacity, and 0 fades it fully at
     * scale 1.
     */
    private int transparentCircleAlpha;

    /**
     * array that holds the width of each pie-slice in degrees
     */
    private float[] drawAngles = new float[1];

    /**
     * rotation angle of the pie-chart
     */
    private float rotationAngle = 270.f;
    /**
     * Progress from 0 to 1 of merging the selected entries into the combined slice; exactly 1
     * means merged.
     */
    private float moreAnimation;
    /**
     * The selected range is indices entryOffset up to, but not including, entryOffset +
     * selectionCount; sliceSpace is the most pixels a slice's outer edge pulls in.
     */
    private int sliceSpace, entryOffset, selectionCount;
    /**
     * Multiplies phaseY to give the pixel gap drawn between neighbouring slices.
     */
    private float radiusScale;

    private float percentToAngle(float percent, float total)
    {
        // Float division, so a zero total yields Infinity or NaN rather than an exception.
        // Example: 25 of 100 gives 90 degrees.
        return percent / total * 360f;
    }

    /**
     * Flattens the entries of every data set, in order, into drawAngles as degrees of the total
     * sum; values 1, 1, 2 give 90, 90, 180.
     */
    private void calculateAngles()
    {
        int entryCount = data.getEntryCount();

        // Reallocates only when the entry count changes; otherwise the array is zeroed and reused.
        if (drawAngles.length != entryCount)
        {
            drawAngles = new float[entryCount];
        } else
        {
            Arrays.fill(drawAngles, 0);
        }

        List<IPieDataSet> dataSets = data.getDataSets();

        float yValueSum = data.getYValueSum();

        // Running index across all data sets, so the second set's entries follow the first set's.
        int cnt = 0;

        for (int i = 0; i < data.getDataSetCount(); i++)
        {
            IPieDataSet set = dataSets.get(i);

            for (int j = 0; j < set.getEntryCount(); j++)
            {
                float x = set.getEntryForIndex(j).getY();
                float angle = percentToAngle(x, yValueSum);

                drawAngles[cnt] = angle;

                cnt++;
            }
        }
    }

    /**
     * returns the draw angles of the pie-chart slices
     */
    private float[] getDrawAngles()
    {
        // Returns the live array, which the next calculateAngles overwrites.
        return drawAngles;
    }

    /**
     * Supplies the X and Y phases read in onDraw; its listener redraws each animation frame.
     */
    private ChartAnimator chartAnimator;
    private PieData data;

    /**
     * Only its second element is read, as an int colour for the combined slice; null means that
     * slice is never drawn.
     */
    private Pair moreInfo;

    private Paint paint;

    private boolean invalidated;

    public PieChartView(Context context)
    {
        super(context);

        // Initialises MPAndroidChart's static Utils with this context before its helpers are used.
        Utils.init(context);

        chartAnimator = new ChartAnimator(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                PieChartView.this.invalidate();
            }
        });

        // One anti-aliased fill paint whose colour drawSlice sets before each slice.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds one closed slice outline: a curved corner, the outer arc, a curved corner, a line
     * inward, a curved corner, the inner arc traced backwards and a last corner. A pixel length d
     * at radius r becomes d / (0.017453292 * r) degrees; for example 10 px at radius 100 is about
     * 5.73 degrees.
     */
    private void drawSlice(Canvas canvas, int color, float angle, float sweep,
        float totalSweep,
        float sweepSpace, float innerRadius, float outerRadius, MPPointF center,
        float phaseY, int sliceCount, float sliceSpacePx)
    {
        // angular widths (in degrees) of the slice spacing and the gap on the outer arc
        float whitespaceRadians = sliceSpacePx / (0.017453292f * outerRadius);
        float sliceSpaceOffset = sweepSpace / (0.017453292f * outerRadius);

        // phaseY scales the start offset and sweep, so during animateY slices grow out from the
        // rotation angle.
        float startAngleOuter = this.getRotationAngle() + (angle + sliceSpaceOffset / 2.f) * phaseY;
        float sweepAngleOuter = (sweep - sliceSpaceOffset) * phaseY;
        // Clamped so a slice thinner than its spacing draws nothing rather than a negative arc.
        sweepAngleOuter = Math.max(0.f, sweepAngleOuter);

        float endAngleOuter = startAngleOuter + sweepAngleOuter;

        paint.setColor(color);
        path.reset();

        // The outer arc itself is indented by a further whitespaceRadians on each side, which
        // leaves room for the curved corners.
        float startAngleInner = this.getRotationAngle() + (angle + whitespaceRadians + sliceSpaceOffset / 2.f) * phaseY;
        float sweepAngleInner = (sweep - sliceSpaceOffset - whitespaceRadians * 2.f) * phaseY;
        sweepAngleInner = Math.max(0.f, sweepAngleInner);

        float outerStartX = center.x + (float) Math.cos(startAngleOuter * 0.017453292f) * outerRadius;
        float outerStartY = center.y + (float) Math.sin(startAngleOuter * 0.017453292f) * outerRadius;
        float arcStartX = (float) Math.cos(startAngleInner * 0.017453292f) * outerRadius + center.x;
        float arcStartY = center.y + (float) Math.sin(startAngleInner * 0.017453292f) * outerRadius;

        // For a slice no wider than totalSweep, the inner radius is pushed out to where its spaced
        // edges would meet, so narrow slices do not cross near the centre.
        if (sweepSpace > 0 && sweep <= totalSweep)
        {
            float h = calculateSpaceOffset(center, outerRadius, sweep * phaseY, outerStartX, outerStartY, startAngleOuter, sweepAngleOuter);
            if (h < 0)
                h = -h;
            // Can only enlarge the inner radius, never shrink it.
            innerRadius = Math.max(innerRadius, h);
        }

        // Radii inset by the slice spacing mark where the corner curves begin and end.
        float innerRadius2 = innerRadius + sliceSpacePx;
        float outerRadius2 = outerRadius - sliceSpacePx;

        // The spacing is turned into degrees at three radii; it is zero for a single slice, which
        // has no neighbours, or at a zero radius, which would otherwise divide by zero.
        float whitespaceRadians2 = (float) (sliceCount != 1 && outerRadius2 != 0 ? (sweepSpace / (outerRadius2 * 0.017453292f)) : 0);
        float whitespaceRadians3 = (float) (sliceCount != 1 && innerRadius2 != 0 ? (sweepSpace / (innerRadius2 * 0.017453292f)) : 0);
        float whitespaceRadians4 = (float) (sliceCount != 1 && innerRadius != 0 ? (sweepSpace / (innerRadius * 0.017453292f)) : 0);
        float sliceSpaceOffset2 = sliceSpacePx / (innerRadius * 0.017453292f);

        float startAngleOuter2 = this.getRotationAngle() + (angle + whitespaceRadians2 / 2.f) * phaseY;
        float sweepAngleOuter2 = (sweep - whitespaceRadians2) * phaseY;
        sweepAngleOuter2 = Math.max(0.f, sweepAngleOuter2);
        float endAngleOuter2 = startAngleOuter2 + sweepAngleOuter2;

        float startAngleOuter3 = this.getRotationAngle() + (angle + whitespaceRadians3 / 2.f) * phaseY;
        float sweepAngleOuter3 = (sweep - whitespaceRadians3) * phaseY;
        sweepAngleOuter3 = Math.max(0.f, sweepAngleOuter3);
        float endAngleOuter3 = startAngleOuter3 + sweepAngleOuter3;

        float startAngleOuter4 = this.getRotationAngle() + (angle + whitespaceRadians4 / 2.f) * phaseY;
        float sweepAngleOuter4 = (sweep - whitespaceRadians4) * phaseY;
        sweepAngleOuter4 = Math.max(0.f, sweepAngleOuter4);
        float endAngleOuter4 = startAngleOuter4 + sweepAngleOuter4;

        float startAngleInner2 = this.getRotationAngle() + (angle + whitespaceRadians4 / 2.f + sliceSpaceOffset2) * phaseY;
        float sweepAngleInner2 = (sweep - whitespaceRadians4 - sliceSpaceOffset2 * 2.f) * phaseY;
        sweepAngleInner2 = Math.max(0.f, sweepAngleInner2);
        float endAngleInner2 = startAngleInner2 + sweepAngleInner2;

        // A whole-circle sweep uses two concentric circles wound in opposite directions, so under
        // the default winding fill the hole stays empty.
        if (sweepAngleOuter >= 360.f && sweepAngleOuter % 360f <= Utils.FLOAT_EPSILON)
        {
            // a full circle
            path.addCircle(center.x, center.y, outerRadius, Path.Direction.CW);
            path.addCircle(center.x, center.y, innerRadius, Path.Direction.CCW);
        } else
        {
            // Starts on the inset outer radius; the quad that follows uses the outer corner point
            // as its control to curve onto the arc.
            PointF start = new PointF(center.x + (float) Math.cos(startAngleOuter2 * 0.017453292f) * outerRadius2,
                center.y + (float) Math.sin(startAngleOuter2 * 0.017453292f) * outerRadius2);

            path.moveTo(start.x, start.y);

            path.quadTo(outerStartX, outerStartY, arcStartX, arcStartY);

            arcBox.set(center.x - outerRadius,
                center.y - outerRadius,
                center.x + outerRadius,
                center.y + outerRadius);
            // arcTo joins the current point with a line, then sweeps the outer arc clockwise.
            path.arcTo(arcBox,
                startAngleInner,
                sweepAngleInner);

            // this finishes at the end of the arc
            path.quadTo(center.x + (float) Math.cos(endAngleOuter * 0.017453292f) * outerRadius,
                center.y + (float) Math.sin(endAngleOuter * 0.017453292f) * outerRadius,
                center.x + (float) Math.cos(endAngleOuter2 * 0.017453292f) * outerRadius2,
                center.y + outerRadius2 * (float) Math.sin(endAngleOuter2 * 0.017453292f));

            // move to start of inner arc
            path.lineTo(center.x + (float) Math.cos(endAngleOuter3 * 0.017453292f) * innerRadius2,
                center.y + (float) Math.sin(endAngleOuter3 * 0.017453292f) * innerRadius2);

            // Curved inner corner ending where the inner arc starts at its far end.
            path.quadTo(center.x + (float) Math.cos(endAngleOuter4 * 0.017453292f) * innerRadius,
                center.y + (float) Math.sin(endAngleOuter4 * 0.017453292f) * innerRadius,
                center.x + (float) Math.cos(endAngleInner2 * 0.017453292f) * innerRadius,
                center.y + (float) Math.sin(endAngleInner2 * 0.017453292f) * innerRadius);

            arcBox.set(center.x - innerRadius,
                center.y - innerRadius,
                center.x + innerRadius,
                center.y + innerRadius);
            // The negative sweep walks the inner arc back toward the slice start.
            path.arcTo(arcBox,
                endAngleInner2,
                -sweepAngleInner2);

            PointF finish = new PointF(center.x + (float) Math.cos(startAngleOuter3 * 0.017453292f) * innerRadius2,
                center.y + (float) Math.sin(startAngleOuter3 * 0.017453292f) * innerRadius2);

            // Final corner curve; close() then adds the straight edge back to the start point.
            path.quadTo(center.x + (float) Math.cos(startAngleOuter4 * 0.017453292f) * innerRadius,
                center.y + innerRadius * (float) Math.sin(startAngleOuter4 * 0.017453292f),
                finish.x,
                finish.y);
        }

        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Animates the rendering of the chart on the y-axis with the specified
     * animation time and easing.
     *
     * @param durationMillis
     * @param easing
     */
    public void animateY(int durationMillis, Easing.EasingFunction easing)
    {
        // The Y phase this drives scales slice angles in drawSlice, so slices sweep open from the
        // rotation angle.
        chartAnimator.animateY(durationMillis, easing);
    }

    public float getEntryAlpha(int index, float animateScale)
    {
        // Example: transparentCircleAlpha 128 and scale 1 give 1 - 127/255, about 0.50.
        float alpha = 1.0f - animateScale * ((255f - transparentCircleAlpha) / 255f);
        // Selected entries also fade as moreAnimation rises; index -1 lies outside the range
        // whenever entryOffset is non-negative.
        if (index < entryOffset || index >= entryOffset + selectionCount)
            return alpha;

        return alpha * (1.0f - moreAnimation);
    }

    /**
     * Measures along the slice bisector where its two spaced edges meet. d1 is the chord between
     * the arc ends, d2 the arc's height above the chord, and s the height of the isosceles
     * triangle over the chord. Callers take the absolute value, since the result can be negative.
     */
    protected float calculateSpaceOffset(MPPointF center, float radius, float whitespaceAt90Degrees, float x0, float y0, float angle, float sweepAngle)
    {
        float centerX = center.x;
        float centerY = center.y;

        float x1 = centerX + (float) Math.cos((angle + sweepAngle) * 0.017453292f) * radius;
        float y1 = centerY + (float) Math.sin((angle + sweepAngle) * 0.017453292f) * radius;
        float x2 = centerX + (float) Math.cos((angle + sweepAngle / 2f) * 0.017453292f) * radius;
        float y2 = centerY + (float) Math.sin((angle + sweepAngle / 2f) * 0.017453292f) * radius;

        double d1 = Math.sqrt(Math.pow(x1 - x0, 2.0) + Math.pow(y1 - y0, 2.0));
        double d2 = Math.sqrt(Math.pow(x2 - (x1 + x0) / 2.f, 2.0) + Math.pow(y2 - (y1 + y0) / 2.f, 2.0));

        // Half the chord times the tangent of half of (180 minus the angle) gives that triangle's
        // height over the chord.
        float s = (float) (d1 / 2.0 * Math.tan((180.0 - whitespaceAt90Degrees) / 2.0 * 0.017453292519943295));
        return (float) (radius - s - d2);
    }

    public MPPointF getCenterCircleBox()
    {
        // Returns a pooled point; the caller must hand it back with MPPointF.recycleInstance, as
        // onDraw does.
        return MPPointF.getInstance(circleBox.centerX(), circleBox.centerY());
    }

    public RectF getCircleBox()
    {
        return circleBox;
    }

    public float getMoreAlpha()
    {
        if (selectionCount == 0)
            return 0.f;

        // Uses -1 as the combined slice's index, so it fades in with moreAnimation and with the
        // highlight state of every other slice.
        return moreAnimation * getEntryAlpha(-1, getEntryAnimationScale(-1));
    }

    public float getMoreAnimation() { return moreAnimation; }

    public float getRadius()
    {
        // Half the shorter side of the box, so the pie stays round in a non-square view.
        return circleBox == null ? 0 : Math.min(circleBox.width() / 2f, circleBox.height()
            / 2f);
    }

    public float getRotationAngle()
    {
        return rotationAngle;
    }

    public int indexOfEntryData(Object data)
    {
        // Searches only the data set returned by getDataSet and compares by identity, so an equal
        // but distinct object returns -1.
        IDataSet dataSet = this.data.getDataSet();

        for (int i = 0, c = dataSet.getEntryCount(); i < c; i++)
        {
            if (dataSet.getEntryForIndex(i).getData() == data)
                return i;
        }

        return -1;
    }

    @Override
    public void invalidate()
    {
        super.invalidate();

        invalidated = true;
    }

    // current highlight progress of the given entry, derived from the running slice animators
    public float getEntryAnimationScale(int index)
    {
        // With one animator, every other index gets its value and its own index gets 0. With
        // several, a listed index gets 1 minus its value and any unlisted one gets 1. With none,
        // all get 0.
        if (animators.size() == 1)
        {
            if (animators.keyAt(0) != index)
                return (float) ((ValueAnimator) animators.valueAt(0)).getAnimatedValue();
        }
        else if (animators.size() > 1)
        {
            int key = animators.indexOfKey(index);

            if (key >= 0)
            {
                return 1.f - (float) ((ValueAnimator) animators.valueAt(key)).getAnimatedValue();
            }
            else
            {
                return 1.f;
            }
        }

        return 0.f;
    }

    public boolean hasMoreInfo() { return moreInfo != null; };

    /**
     * Maps an entry index to the animator driving its highlight; animateHighlight is the only
     * caller that adds to it.
     */
    private SparseArrayCompat animators = new SparseArrayCompat();

    /**
     * Every frame redraws the view. Animators heading to 0 call animators.remove(index) on end and on
     * cancel. Android also sends onAnimationEnd after onAnimationCancel, so a cancelled one makes
     * that call twice.
     */
    ValueAnimator createSliceAnimator(int index, float from, float to, long millis)
    {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(millis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                PieChartView.this.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (to == 0.f)
                    animators.remove(index);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                if (to == 0.f)
                    animators.remove(index);
            }
        });
        // put replaces any animator already under this key; animateHighlight cancels the old one
        // before calling here.
        animators.put(index, animator);
        return animator;
    }

    private ValueAnimator animator;

    /**
     * Values are only stored; they show on the next draw.
     */
    public void setDrawParams(int holeSize, int sliceSpace, int transparentCircleAlpha, float circleOffset, float radiusScale)
    {
        this.holeSize = holeSize;
        this.sliceSpace = sliceSpace;
        this.transparentCircleAlpha = transparentCircleAlpha;
        this.circleOffset = circleOffset;
        this.radiusScale = radiusScale;
    }

    public void setData(PieData data, Pair moreInfo, int entryOffset, int selCount, boolean showDetails)
    {
        this.data = data;
        this.moreInfo = moreInfo;
        this.entryOffset = entryOffset;
        this.selectionCount = selCount;
        // showDetails sets the merged state at once, with no animation.
        this.moreAnimation = showDetails ? 1.f : 0.f;

        // complete current animations and return slices to original positions
        animateHighlight(-1, 0, null);

        // Angles are recomputed after the data is replaced and before the redraw that needs them.
        calculateAngles();
        invalidate();
    }

    public void animateHighlight(int index, long millis, ValueAnimator.AnimatorUpdateListener listener)
    {
        // With zero duration every animator is cancelled and dropped. The chosen index gets a
        // 1-to-1 animator, so it reads as fully highlighted straight away.
        if (millis == 0)
        {
            for (int i = animators.size(); --i >= 0;)
            {
                ValueAnimator animator = (ValueAnimator) animators.valueAt(i);

                if (animator != null)
                    animator.cancel();
            }

            animators.clear();

            if (index != -1)
                createSliceAnimator(index, 1.f, 1.f, millis).start();

            invalidate();
            return;
        }

        int count = animators.size();

        // Every other animated entry runs from its current progress back to 0; its map entry is
        // removed when that animator ends.
        for (int i = count; --i >= 0; )
        {
            int key =  animators.keyAt(i);

            if (key == index)
                continue;

            ValueAnimator animator = (ValueAnimator) animators.valueAt(i);
            float fraction = 1.f;

            if (animator != null)
            {
                fraction = (float) animator.getAnimatedValue();
                animator.cancel();
            }

            animator = createSliceAnimator(key, fraction, 0.f, millis);

            // When clearing all highlights, the listener goes only on the animator at position 0,
            // so the caller gets a single update stream.
            if (index == -1 && i == 0 && listener != null)
                animator.addUpdateListener(listener);

            animator.start();
        }

        if (index != -1)
        {
            // The chosen entry continues from its current progress, or from 0 if it had none, up
            // to 1.
            ValueAnimator animator = (ValueAnimator) animators.get(index);
            float fraction = 0.f;

            if (animator != null)
            {
                fraction = (float) animator.getAnimatedValue();
                animator.cancel();
            }

            animator = createSliceAnimator(index, fraction, 1.f, millis);

            if (listener != null)
                animator.addUpdateListener(listener);

            animator.start();
        }
    }

    public void animateMore(boolean show, long millis, ValueAnimator.AnimatorUpdateListener listener)
    {
        if (animator != null)
            animator.cancel();

        float to = show ? 1.f : 0.f;

        // Zero duration jumps straight to the target. A nonzero duration when already at the
        // target does nothing, and the listener is never called.
        if (millis == 0)
        {
            moreAnimation = to;
            invalidate();
        }
        else if (moreAnimation != to)
        {
            animator = ValueAnimator.ofFloat(moreAnimation, to);
            animator.setDuration(millis);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // The animated value is written back into moreAnimation, which onDraw and
                    // getEntryAlpha read each frame.
                    moreAnimation = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            if (listener != null)
                animator.addUpdateListener(listener);
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Running start offset in degrees from the rotation angle for the next slice.
        float angle = 0.f;

        float phaseX = this.chartAnimator.getPhaseX();
        float phaseY = this.chartAnimator.getPhaseY();

        MPPointF center = this.getCenterCircleBox();
        // Pixel gap between slices, growing with the Y animation phase.
        float newPhaseY = phaseY * radiusScale;
        float radius = this.getRadius();
        float innerR = radius - this.holeSize;

        float[] drawAngles = this.getDrawAngles();
        IDataSet dataSet = this.data.getDataSet();

        int nEntries = dataSet.getEntryCount();

        float circleOffset = this.circleOffset;
        // Both spacings, doubled, turned into degrees at the inner radius. Example: newPhaseY 2,
        // circleOffset 3 and innerR 100 give 10 / 1.745, about 5.73 degrees.
        float whitespaceAt90Degrees = (newPhaseY * 2.f + circleOffset * 2.f)
            / (0.017453292f * innerR);
        // Raw y values are compared with this fraction and subtracted from 1, so entries are
        // treated as shares of a total of 1.
        float minSweep = Math.max(Utils.FLOAT_EPSILON, whitespaceAt90Degrees / 360.f);

        float sweepSpaceLeft = 1.f;
        float sweepUnit = 1.f;
        int sliceCount = 0;

        // count the slices large enough to draw; the share of the smaller ones
        // is given to the drawn slices
        for (int i = 0; i < nEntries; i++)
        {
            PieEntry pe = (PieEntry) dataSet.getEntryForIndex(i);
            float y = pe.getY();

            // Example: shares 0.6, 0.39 and 0.01 with minSweep 0.016 skip the 0.01 entry, leaving
            // sweepSpaceLeft at 0.99, so the others are divided by 0.99 and still fill 360
            // degrees.
            if (y > minSweep)
            {
                sliceCount++;
            }
            else
                sweepSpaceLeft -= y;
        }

        // With one slice or none there are no neighbours to space from, so gaps are removed and
        // nothing is redistributed.
        if (sliceCount <= 1)
        {
            sweepSpaceLeft = 1.f;
            circleOffset = 0.f;
            newPhaseY = 0.f;
        }

        boolean isMore = moreAnimation == 1.0f, isMoreAnimating = moreAnimation != 0.0f;
        float rotate = 0.f;
        float moreSweep = 0.f;

        for (int j = 0; j < nEntries; j++)
        {
            // Records the start angle of the first selected entry, where the combined slice
            // begins; it is captured before the size check.
            rotate = (j == entryOffset) ? angle : rotate;
            PieEntry e = (PieEntry) dataSet.getEntryForIndex(j);

            float value = e.getY();
            if (value <= minSweep)
                continue;

            float sweep;

            sweepUnit = drawAngles[j];

            sweep = sweepUnit / sweepSpaceLeft;

            int i = j;
            if (i >= entryOffset && i < entryOffset + selectionCount)
            {
                // Sums the unscaled angles of the selected entries large enough to draw, giving
                // the combined slice's width.
                moreSweep += sweepUnit;
            }

            // Once fully merged, the selected entries are skipped here but still advance the angle
            // below.
            if (!isMore || i < entryOffset || i >= entryOffset + selectionCount)
            {
                float animScale = getEntryAnimationScale(i);

                float gap = sliceSpace * animScale;
                // While merging, a selected entry that holds the only highlight keeps a gap of at
                // least moreAnimation.
                if (isMoreAnimating && !isMore && i >= entryOffset && i < entryOffset + selectionCount
                    && animators.size() == 1 && animators.keyAt(0) == i)
                    gap = sliceSpace * Math.max(animScale, moreAnimation);

                float outerR = radius - gap;
                int alpha = Math.round(255f * getEntryAlpha(i, animScale));
                drawSlice(canvas, ColorScheme.setAlpha(dataSet.getColor(i), alpha), angle, sweep,
                    whitespaceAt90Degrees, circleOffset, innerR, outerR,
                    center, phaseY, sliceCount, newPhaseY);
            }

            // Skipped tiny entries never reach this line, so they take no angle.
            angle += sweep * phaseX;
        }

        // The combined slice is drawn only while merging or merged, with moreInfo set, and when it
        // is at least half the spacing wide.
        if (isMoreAnimating && moreInfo != null && moreSweep >= whitespaceAt90Degrees / 2.f)
        {
            // Scaled like the individual slices, so the combined slice covers exactly their space.
            float sweep = moreSweep / sweepSpaceLeft;
            float animScale = getEntryAnimationScale(-1);

            float outerR = radius - sliceSpace * animScale;
            int alpha = Math.round(255f * getMoreAlpha());
            drawSlice(canvas, ColorScheme.setAlpha((int) moreInfo.second, alpha), rotate, sweep,
                whitespaceAt90Degrees, circleOffset, innerR, outerR,
                center, phaseY, sliceCount, newPhaseY);
        }

        // Returns the pooled centre point obtained from getCenterCircleBox.
        MPPointF.recycleInstance(center);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the size the parent offers in both directions, ignoring the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centres a square of the shorter side and insets it by the selection shift. Example: 400
        // by 300 with shift 10 gives r 150 and a box from (60, 10) to (340, 290).
        float wd = (float) Math.min(w, h);
        float r = wd / 2f;
        MPPointF c = MPPointF.getInstance(w / 2, h / 2);
        // Reads the data set, so setData has to run before the first size change.
        float shift = data.getDataSet().getSelectionShift();

        circleBox.set(c.x - r + shift,
            c.y - r + shift,
            c.x + r - shift,
            c.y + r - shift);

        MPPointF.recycleInstance(c);
    }

    /**
     * Sets the rotation angle of the pie chart.
     *
     * @param angle
     */
    public void setRotationAngle(float angle)
    {
        rotationAngle = angle;
        // Normalised through MPAndroidChart's Utils; nothing is redrawn until the next invalidate.
        rotationAngle = Utils.getNormalizedAngle(rotationAngle);
    }
}
