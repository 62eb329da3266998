// Stand-in for MPAndroidChart (not served by any registry here): only what BatteryPieChart uses.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Pie chart that draws its slices itself: clockwise from rotationAngle, each slice's share of the
 * total, as a ring when the hole is on (the hole keeps holeRadius percent of the radius). Value
 * labels are drawn at the middle of each slice. animateXY sweeps the slices in.
 */
public class PieChart extends View {
    /**
     * The legend and description are only held for their getters and are never drawn in this stub,
     * unlike MPAndroidChart, which draws both.
     */
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Keeps Paint's default opaque black until setHoleColor is called, so the hole is drawn black
     * here, unlike MPAndroidChart, whose hole is white by default.
     */
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private boolean drawHole = true;
    private float holeRadius = 50f;
    /**
     * Only kept for its getter: no see-through circle is drawn around the hole, unlike
     * MPAndroidChart.
     */
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    /**
     * Rotation, markers, tap highlighting and entry labels are only stored in this stub: it
     * handles no touches and draws no markers or entry labels, unlike MPAndroidChart.
     */
    private boolean rotationEnabled = true;
    private boolean drawMarkers = true;
    private boolean highlightPerTap = true;
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private float phase = 1f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public boolean isDrawHoleEnabled() {
        return drawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setHoleColor(int color) {
        holePaint.setColor(color);
    }

    public float getTransparentCircleRadius() {
        return transparentCircleRadius;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Sweeps the slices in over the longer of the two durations. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            // Without data nothing is drawn, unlike MPAndroidChart, which shows its no-data text.
            return;
        }
        PieDataSet dataSet = data.getDataSet();
        List<PieEntry> entries = dataSet.getEntries();
        float total = 0f;
        for (PieEntry entry : entries) {
            total += Math.abs(entry.getValue());
        }
        if (total <= 0f) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        // A ring is drawn as a stroke through the middle of the ring, so the hole stays see-through.
        float ringWidth = radius - inner;
        float mid = inner + ringWidth / 2f;
        oval.set(cx - mid, cy - mid, cx + mid, cy + mid);
        slicePaint.setStyle(Paint.Style.STROKE);
        slicePaint.setStrokeWidth(ringWidth);
        valuePaint.setTextSize(data.getValueTextSize());
        valuePaint.setColor(data.getValueTextColor());
        valuePaint.setTextAlign(Paint.Align.CENTER);

        float start = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float value = Math.abs(entries.get(i).getValue());
            float sweep = value / total * 360f * phase;
            slicePaint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, start, sweep, false, slicePaint);
            if (dataSet.isDrawValuesEnabled() && data.getValueFormatter() != null && sweep > 0f) {
                double angle = Math.toRadians(start + sweep / 2f);
                float shown = usePercentValues ? value / total * 100f : entries.get(i).getValue();
                canvas.drawText(data.getValueFormatter().getFormattedValue(shown),
                        cx + (float) (mid * Math.cos(angle)), cy + (float) (mid * Math.sin(angle)), valuePaint);
            }
            start += sweep;
        }
        if (drawHole && inner > 0f && holePaint.getAlpha() != 0) {
            canvas.drawCircle(cx, cy, inner, holePaint);
        }
    }
}
