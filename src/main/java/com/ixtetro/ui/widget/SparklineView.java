/*
 * Draws a stepped line chart of float values with a gradient fill under it, dashed horizontal grid
 * lines behind it, and a dot that rides the line at the right edge of the plotting area. The view
 * owns two children with hardware layers: a path view that receives the line and fill paths built
 * in updatePaths, and a dot view whose vertical offset updateDotPosition sets. onSizeChanged
 * computes the plotting box, and then applyValues resets the lists, bounds, paths and dot, and
 * posts a Choreographer frame callback when there are at least two values and a positive step.
 * setValues sends a new list either straight to applyValues or, while that callback is active,
 * into pendingValues or queuedValues. animateToValues runs a 350 ms linear animator and hands the
 * start bounds to its listener.
 */
package com.ixtetro.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.ixtetro.R;
import com.ixtetro.base.ContextUtilsKt;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;
import unnamed.LerpMath;
import unnamed.SparklineAnimatorListener;
import unnamed.SparklineDotView;
import unnamed.SparklineFrameCallback;
import unnamed.SparklinePathView;
import unnamed.SparklineUpdateListener;

public final class SparklineView extends FrameLayout {
    /**
     * onDraw draws one dashed grid line for each fraction, three in all.
     */
    public static final float[] gridFractions = {0.25f, 0.5f, 0.75f};
    public final Paint linePaint;
    public final Paint fillPaint;
    public final Paint dotPaint;
    public final Paint guidePaint;
    public final Paint gridPaint;
    public final SparklinePathView lineView;
    public final SparklineDotView dotView;
    /**
     * values is what bounds, paths and layout read, and currentValues is what setValues compares
     * incoming lists against; applyValues fills both with the same contents.
     */
    public final ArrayList values = new ArrayList();
    public final ArrayList currentValues = new ArrayList();
    /**
     * applyValues sets all four bounds from computeBounds, but valueToY maps only through startMin
     * and startMax.
     */
    public float targetMin;
    public float targetMax;
    public float startMin;
    public float startMax;
    public float animationProgress;
    public long lastFrameTime;
    public boolean frameActive;
    /**
     * Lists parked by setValues while the frame callback is active; applyValues clears both.
     */
    public ArrayList pendingValues;
    public ArrayList queuedValues;
    public float contentLeft;
    public float contentTop;
    public float contentWidth;
    public float contentBottom;
    public float xStep;
    /**
     * Each holds one more entry than values: index 0 is a lead-in point at contentLeft for
     * baseValue, and index k is values[k-1] at contentLeft + k*xStep. Because xStep is
     * contentWidth/(n-1), the last point lies one step past the right edge, e.g. three values over
     * width 100 give x = L, L+50, L+100, L+150.
     */
    public float[] xPositions = new float[0];
    public float[] yPositions = new float[0];
    public final float dotRadius;
    public final float glowRadius;
    public final Path linePath;
    public final Path fillPath;
    public final float endPadding;
    /**
     * The -1 values make the first onSizeChanged always build the fill gradient.
     */
    public float lastGradientTop = -1f;
    public float lastGradientBottom = -1f;
    /**
     * First value of the last applyValues, or 0 for an empty list; it seeds computeBounds and
     * gives point 0 its y.
     */
    public float baseValue;
    public ValueAnimator animator;
    public final SparklineFrameCallback frameCallback;

    public SparklineView(Context context) {
        this(context, null, 6);
    }

    public SparklineView(Context context, AttributeSet attrs) {
        this(context, attrs, 4);
    }

    // Bit 2 of flags drops the given attribute set.
    public SparklineView(Context context, AttributeSet attrs, int flags) {
        super(context, (flags & 2) != 0 ? null : attrs, 0);
        if ((flags & 2) != 0) {
            attrs = null;
        }
        // Flag 1 turns on anti-aliasing for each paint.
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint = paint;
        this.fillPaint = new Paint(1);
        this.dotPaint = new Paint(1);
        this.guidePaint = new Paint(1);
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setPathEffect(new DashPathEffect(new float[]{12.0f, 12.0f}, 0.0f));
        this.gridPaint = paint2;
        this.lineView = new SparklinePathView(this, context);
        this.dotView = new SparklineDotView(this, context);
        this.targetMax = 1.0f;
        this.startMax = 1.0f;
        this.xPositions = new float[0];
        this.yPositions = new float[0];
        this.linePath = new Path();
        this.fillPath = new Path();
        // 4dp that extends the line past its last point and caps the step corner radius.
        this.endPadding = 4.0f * getResources().getDisplayMetrics().density;
        this.lastGradientTop = -1.0f;
        this.lastGradientBottom = -1.0f;
        int defaultLineColor = ContextUtilsKt.themeColor(context, R.attr.colorPrimary);
        float defaultStrokeWidth = 2.0f * getResources().getDisplayMetrics().density;
        // Index 0 gives the line colour and index 1 the stroke width; the finally recycles the
        // array even if a read throws.
        TypedArray typedArrayObtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SparklineView, 0, 0);
        try {
            this.linePaint.setColor(typedArrayObtainStyledAttributes.getColor(0, defaultLineColor));
            this.linePaint.setStrokeWidth(typedArrayObtainStyledAttributes.getDimension(1, defaultStrokeWidth));
        } finally {
            typedArrayObtainStyledAttributes.recycle();
        }
        // Both radii scale with the stroke, so a 2dp stroke at density 2 (4px) gives dotRadius
        // 18px and glowRadius 8px.
        this.dotRadius = this.linePaint.getStrokeWidth() * 4.5f;
        this.glowRadius = this.linePaint.getStrokeWidth() * 2.0f;
        this.gridPaint.setColor(ColorUtils.setAlphaComponent(this.linePaint.getColor(), 51));
        this.gridPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        this.dotPaint.setColor(this.linePaint.getColor());
        this.guidePaint.setColor(ColorUtils.setAlphaComponent(this.linePaint.getColor(), 76));
        // FrameLayout skips onDraw by default, and the grid lines are drawn there.
        setWillNotDraw(false);
        // Layer type 2 gives each child a hardware layer.
        this.lineView.setLayerType(2, null);
        this.dotView.setLayerType(2, null);
        addView(this.lineView);
        addView(this.dotView);
        this.frameCallback = new SparklineFrameCallback(this);
    }

    // While the scroll runs, a list equal to the current one shifted by one waits in pendingValues,
    // any other list of the same size in queuedValues.
    public final void setValues(List<Float> values) {
        ArrayList arrayList = this.currentValues;
        boolean z = false;
        // Parking only applies when there are at least two current values, the sizes match and the
        // frame callback is running.
        boolean z2 = (arrayList.size() < 2 || values.size() != arrayList.size() || !this.frameActive) ? false : true;
        if (z2) {
            int i = 0;
            int lastIndex = values.size() - 1;
            z = true;
            // Compares new[i] with current[i+1], so current [1,2,3] and new [2,3,7] go to
            // pendingValues, new [4,5,6] goes to queuedValues, and a list of another size is
            // applied at once.
            while (i < lastIndex) {
                float value = ((Number) values.get(i)).floatValue();
                i++;
                if (value != ((Number) arrayList.get(i)).floatValue()) {
                    z = false;
                    break;
                }
            }
        }
        if (z) {
            this.pendingValues = new ArrayList(values);
        } else if (z2) {
            this.queuedValues = new ArrayList(values);
        } else {
            applyValues(values);
        }
    }

    public final void applyValues(List list) {
        // The callback and animator are stopped before the lists are replaced, so neither keeps
        // running on the old lists.
        this.frameActive = false;
        Choreographer.getInstance().removeFrameCallback(this.frameCallback);
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.animator = null;
        this.pendingValues = null;
        this.queuedValues = null;
        ArrayList arrayList = this.currentValues;
        arrayList.clear();
        arrayList.addAll(list);
        ArrayList arrayList2 = this.values;
        arrayList2.clear();
        arrayList2.addAll(list);
        Object firstOrNull = CollectionsKt.firstOrNull(list);
        Float f = (Float) firstOrNull;
        this.baseValue = f != null ? f.floatValue() : 0.0f;
        // The step follows the number of values, and the line view is laid out anew for it.
        float newStep = arrayList2.size() >= 2 && this.contentWidth > 0.0f ? this.contentWidth / (arrayList2.size() - 1) : 0.0f;
        if (newStep != this.xStep) {
            this.xStep = newStep;
            requestLayout();
        }
        // Start and target bounds are set equal, so the new list is drawn with no range change
        // pending.
        Pair minMaxPairComputeBounds = computeBounds();
        float fFloatValue = ((Number) minMaxPairComputeBounds.getFirst()).floatValue();
        float fFloatValue2 = ((Number) minMaxPairComputeBounds.getSecond()).floatValue();
        this.targetMin = fFloatValue;
        this.targetMax = fFloatValue2;
        this.startMin = fFloatValue;
        this.startMax = fFloatValue2;
        updatePaths();
        // The scroll offset is reset before updateDotPosition, which reads lineView's translation.
        this.lineView.setTranslationX(0.0f);
        updateDotPosition();
        this.frameActive = false;
        Choreographer.getInstance().removeFrameCallback(this.frameCallback);
        // The frame callback restarts with zero progress only when there are at least two values
        // and a positive step.
        if (!(this.xStep <= 0.0f) && arrayList2.size() >= 2) {
            this.frameActive = true;
            this.animationProgress = 0.0f;
            this.lastFrameTime = 0L;
            Choreographer.getInstance().postFrameCallback(this.frameCallback);
        }
    }

    public final void animateToValues() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        // The bounds are captured when the call is made, and the update listener receives those
        // values even if the fields change later.
        float f = this.startMin;
        float f2 = this.startMax;
        ValueAnimator animatorOfFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        animatorOfFloat.setDuration(350L);
        animatorOfFloat.setInterpolator(new LinearInterpolator());
        animatorOfFloat.addUpdateListener(new SparklineUpdateListener(this, f, f2));
        animatorOfFloat.addListener(new SparklineAnimatorListener(12, this));
        this.animator = animatorOfFloat;
        animatorOfFloat.start();
    }

    @Override // android.view.ViewGroup
    public final boolean drawChild(Canvas canvas, View child, long j) {
        if (child != this.lineView || this.contentWidth <= 0.0f) {
            return super.drawChild(canvas, child, j);
        }
        int iSave = canvas.save();
        // The line runs a step plus endPadding past the content's right edge, and this clip hides
        // that part; the extra half stroke keeps the stroke at the edge whole.
        canvas.clipRect(0.0f, 0.0f, this.contentLeft + this.contentWidth + (this.linePaint.getStrokeWidth() / 2.0f), getHeight());
        boolean drawn = super.drawChild(canvas, child, j);
        canvas.restoreToCount(iSave);
        return drawn;
    }

    @Override // android.view.View
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        // With fewer than two values or no step, both children are laid out with zero size, so
        // nothing shows.
        if (this.values.size() < 2 || !(this.contentWidth > 0.0f) || !(this.xStep > 0.0f)) {
            this.lineView.layout(0, 0, 0, 0);
            this.dotView.layout(0, 0, 0, 0);
            return;
        }
        // The width covers the path's end x (contentLeft + xStep*size + endPadding) plus one
        // stroke width; xStep 50, five values, contentLeft 2, endPadding 8 and stroke 4 give
        // ceil(264) = 264.
        int iCeil = (int) (float) Math.ceil(this.linePaint.getStrokeWidth() + (this.xStep * this.values.size() + this.contentLeft + this.endPadding));
        this.lineView.layout(0, 0, iCeil, getHeight());
        // The dot view is a square 2*dotRadius wide, and its left edge sits dotRadius before the
        // content's right edge, so its centre lies on that edge; its vertical place comes from
        // translationY.
        int iCeil2 = (int) (float) Math.ceil(2.0f * this.dotRadius);
        int i5 = (int) (this.contentLeft + this.contentWidth - this.dotRadius);
        this.dotView.layout(i5, 0, i5 + iCeil2, iCeil2);
        updateDotPosition();
    }

    @Override // android.view.View
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // Half a stroke keeps the line from being cut at the padding, and the larger of the dot
        // and glow radii is reserved at the top, bottom and right so the dot fits.
        float strokeWidth = this.linePaint.getStrokeWidth() / 2.0f;
        float fMax = Math.max(this.dotRadius, this.glowRadius);
        this.contentLeft = getPaddingLeft() + strokeWidth;
        this.contentTop = getPaddingTop() + strokeWidth + fMax;
        this.contentWidth = (((getWidth() - getPaddingRight()) - strokeWidth) - fMax) - this.contentLeft;
        float fPaddingTop = (getHeight() - getPaddingBottom()) - strokeWidth;
        this.contentBottom = fPaddingTop - fMax;
        float step = this.values.size() >= 2 && this.contentWidth > 0.0f ? this.contentWidth / (this.values.size() - 1) : 0.0f;
        this.xStep = step;
        float f = this.lastGradientTop;
        float f2 = this.contentTop;
        // The gradient is rebuilt only when the vertical extent changes; it fades from alpha 89 at
        // contentTop to 0 at contentBottom.
        if (f != f2 || this.lastGradientBottom != this.contentBottom) {
            this.lastGradientTop = f2;
            this.lastGradientBottom = this.contentBottom;
            this.fillPaint.setShader(new LinearGradient(0.0f, this.contentTop, 0.0f, this.contentBottom, ColorUtils.setAlphaComponent(this.linePaint.getColor(), 89), ColorUtils.setAlphaComponent(this.linePaint.getColor(), 0), Shader.TileMode.CLAMP));
        }
        // A copy is needed because applyValues clears this.values before adding from its argument,
        // so passing the field itself would leave it empty.
        applyValues(new ArrayList(this.values));
        invalidate();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn when the content box has no width or no height.
        if (this.contentWidth <= 0.0f || this.contentBottom <= this.contentTop) {
            return;
        }
        float f = this.contentLeft + this.contentWidth;
        for (float f2 : gridFractions) {
            float f3 = this.contentTop;
            float y = LerpMath.scaledOffset(this.contentBottom, f3, f2, f3);
            canvas.drawLine(this.contentLeft, y, f, y, this.gridPaint);
        }
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching stopped the callback and animator but kept the lists, so a reattach restarts
        // from them.
        if (this.values.size() >= 2) {
            applyValues(new ArrayList(this.values));
        }
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Stops the frame callback and the animator, so neither runs while the view is off the
        // window.
        this.frameActive = false;
        Choreographer.getInstance().removeFrameCallback(this.frameCallback);
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.animator = null;
        super.onDetachedFromWindow();
    }

    /**
     * The scan starts from baseValue for both ends, so an empty list yields a flat range at 0,
     * which the flat case turns into (0, 1).
     */
    public final Pair computeBounds() {
        ArrayList arrayList = this.values;
        float f = this.baseValue;
        Iterator it = arrayList.iterator();
        float f2 = f;
        while (it.hasNext()) {
            float fFloatValue = ((Number) it.next()).floatValue();
            if (fFloatValue < f) {
                f = fFloatValue;
            }
            if (fFloatValue > f2) {
                f2 = fFloatValue;
            }
        }
        if (f == f2) {
            // For a flat range the top is raised by half the magnitude, but by at least 1: all 4
            // gives (4, 6), all 0 gives (0, 1), and all -10 gives (-10, -5).
            f2 = Math.max(Math.abs(f) * 0.5f, 1.0f) + f;
        } else {
            // Only the top is changed here; the minimum stays the lowest value.
            f2 = LerpMath.scaledOffset(f2, f, 0.15f, f2);
        }
        return new Pair(Float.valueOf(f), Float.valueOf(f2));
    }

    public final float valueToY(float f) {
        float f2 = this.startMax - this.startMin;
        // Maps linearly with startMax at contentTop and clamps the result; for bounds 0..10 and a
        // box from 10 to 110, value 5 gives 60 and value 12 clamps to 10. A non-positive range or
        // an empty box yields contentTop.
        return !(f2 <= 0.0f) && !(this.contentBottom <= this.contentTop) ? RangesKt.coerceIn((((this.startMax - f) * (this.contentBottom - this.contentTop)) / f2) + this.contentTop, this.contentTop, this.contentBottom) : this.contentTop;
    }

    public final void updatePaths() {
        int size = this.values.size();
        if (size < 2 || this.contentWidth <= 0.0f || this.xStep <= 0.0f) {
            this.lineView.linePath = null;
            this.lineView.fillPath = null;
            this.lineView.invalidate();
            return;
        }
        // The arrays are reallocated only when the number of values changes.
        if (this.xPositions.length != size + 1) {
            this.xPositions = new float[size + 1];
            this.yPositions = new float[size + 1];
        }
        this.xPositions[0] = this.contentLeft;
        this.yPositions[0] = valueToY(this.baseValue);
        int i = 0;
        while (i < size) {
            float[] fArr = this.xPositions;
            int i2 = i + 1;
            fArr[i2] = this.contentLeft + (this.xStep * i2);
            this.yPositions[i2] = valueToY(((Number) this.values.get(i)).floatValue());
            i = i2;
        }
        Path path = this.linePath;
        path.rewind();
        path.moveTo(this.xPositions[0], this.yPositions[0]);
        // Each change of level is drawn as a vertical step with rounded corners.
        for (int i4 = 0; i4 < size; i4++) {
            float[] fArr2 = this.yPositions;
            float f = fArr2[i4];
            float[] fArr3 = this.xPositions;
            float f2 = fArr3[i4 + 1];
            float f3 = fArr2[i4 + 1];
            float f4 = f3 - f;
            if (f4 == 0.0f) {
                path.lineTo(f2, f3);
            } else {
                // The radius is capped at half a step so adjacent corners don't overlap, at half
                // the jump so both corners fit the vertical run, and at endPadding; xStep 50, a
                // jump of 6 and endPadding 8 give 3.
                float cornerRadius = Math.min(this.endPadding, Math.min(this.xStep / 2.0f, Math.abs(f4) / 2.0f));
                float f5 = f4 > 0.0f ? 1.0f : -1.0f;
                // The previous level is held up to r before the value's x, then the path turns
                // through a corner, runs vertically and turns again, so the jump happens at
                // x_{i+1}.
                path.lineTo(f2 - cornerRadius, f);
                path.quadTo(f2, f, f2, (cornerRadius * f5) + f);
                path.lineTo(f2, f3 - (f5 * cornerRadius));
                path.quadTo(f2, f3, f2 + cornerRadius, f3);
            }
        }
        // The last level extends endPadding past the final point.
        float f6 = this.contentLeft + (this.xStep * size) + this.endPadding;
        path.lineTo(f6, this.yPositions[size]);
        Path path2 = this.fillPath;
        path2.rewind();
        // The fill reuses the line and closes it down to contentBottom and back to the lead-in x.
        path2.addPath(path);
        path2.lineTo(f6, this.contentBottom);
        path2.lineTo(this.xPositions[0], this.contentBottom);
        path2.close();
        this.lineView.linePath = path;
        this.lineView.fillPath = path2;
        this.lineView.invalidate();
    }

    // Places the dot on the line where it crosses the right edge of the content area.
    public final void updateDotPosition() {
        if (this.xPositions.length < 2) {
            return;
        }
        // The content's right edge in lineView's own coordinates, which undoes the scroll
        // translation.
        float translationX = (this.contentLeft + this.contentWidth) - this.lineView.getTranslationX();
        int lastIndex = this.xPositions.length - 1;
        // Finds the first segment whose end lies right of the edge; if there is none, the dot
        // takes the last point's y.
        Iterator it = RangesKt.until(0, lastIndex).iterator();
        Object segment;
        do {
            if (!((IntIterator) it).hasNext()) {
                segment = null;
                break;
            }
            segment = ((IntIterator) it).next();
        } while (!(translationX < this.xPositions[((Number) segment).intValue() + 1]));
        Integer index = (Integer) segment;
        float dotY;
        if (index == null) {
            dotY = this.yPositions[lastIndex];
        } else {
            float segmentEndX = this.xPositions[index.intValue() + 1];
            float startY = this.yPositions[index.intValue()];
            float deltaY = this.yPositions[index.intValue() + 1] - startY;
            // In the first half of a segment, or on a flat one, the dot keeps the start level; the
            // flat case also avoids dividing by a zero radius.
            boolean holdStart = deltaY == 0.0f || translationX <= segmentEndX - this.xStep / 2.0f;
            float halfStep = Math.min(this.xStep / 2.0f, Math.abs(deltaY) / 2.0f);
            float cornerRadius = Math.min(this.endPadding, halfStep);
            // Across the corner span the dot moves linearly; with an end at 150, r = 8 and the
            // edge at 145, progress is (145-142)/16 = 0.1875 of the jump.
            float progress = RangesKt.coerceIn((translationX - (segmentEndX - cornerRadius)) / (cornerRadius * 2.0f), 0.0f, 1.0f);
            dotY = holdStart ? startY : deltaY * progress + startY;
        }
        // Subtracting dotRadius centres the dot view on the line.
        this.dotView.setTranslationY(dotY - this.dotRadius);
    }
}
