/* Stand-in for MPAndroidChart 2.x's PieChart (not served): keeps the chart's data and draws it with a plain renderer of its own. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/** Slices start at the top and run clockwise, each {@code value / sum * 360} degrees. */
public class PieChart extends View {

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Legend legend = new Legend();

    private PieData data;
    private boolean usePercentValues;
    private String description = "";
    private boolean drawHole = true;
    private boolean holeTransparent;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private int transparentCircleColor = Color.WHITE;
    private float transparentCircleRadius = 55f;
    private boolean highlightPerTap = true;
    private CharSequence centerText;
    private Highlight[] highlights;
    private float phaseY = 1f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Draws each slice's share in percent instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColorTransparent(boolean enabled) {
        holeTransparent = enabled;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    /** Hole radius in percent of the chart radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** Kept only: this stand-in does not handle touches. */
    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    /** Highlighted slices are drawn a little larger; null clears them. */
    public void highlightValues(Highlight[] highs) {
        highlights = highs;
        invalidate();
    }

    /** Grows the slices from nothing to their full angles. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float legendHeight = legend.isEnabled() ? 20f * density : 0f;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight;
        float radius = Math.min(w, h) / 2f * 0.9f;
        // With no data set, this stub returns and leaves the chart blank, whereas MPAndroidChart
        // charts draw their no-data message instead.
        if (data == null || data.getDataSet() == null || radius <= 0f) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getYVals();
        float sum = data.getYValueSum();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float holeR = drawHole ? radius * holeRadius / 100f : 0f;

        float angle = 270f;
        for (int i = 0; sum > 0f && i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = e.getVal() / sum * 360f * phaseY;
            float gap = entries.size() > 1 ? Math.min(set.getSliceSpace(), sweep) : 0f;
            float r = isHighlighted(e) ? radius / 0.9f * 0.95f : radius;
            slicePaint.setColor(set.getColor(i));
            drawRing(canvas, cx, cy, holeR, r, angle + gap / 2f, sweep - gap);
            angle += sweep;
        }
        if (drawHole) {
            float circleR = radius * transparentCircleRadius / 100f;
            if (circleR > holeR) {
                slicePaint.setColor(transparentCircleColor);
                slicePaint.setAlpha(100);
                drawRing(canvas, cx, cy, holeR, circleR, 0f, 360f);
            }
            if (!holeTransparent) {
                slicePaint.setColor(holeColor);
                slicePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, holeR, slicePaint);
            }
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(data.getValueTextSize() * density);
        angle = 270f;
        // Only each slice's value is written inside the slice here, and the x labels appear only
        // in the legend; MPAndroidChart 2.x PieChart by default also draws each slice's x label in
        // the slice.
        for (int i = 0; sum > 0f && i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = e.getVal() / sum * 360f * phaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            float labelR = drawHole ? (holeR + radius) / 2f : radius * 0.65f;
            float value = usePercentValues ? e.getVal() / sum * 100f : e.getVal();
            String label = data.getValueFormatter() != null
                    ? data.getValueFormatter().getFormattedValue(value, e, 0) : String.valueOf(value);
            canvas.drawText(label, cx + labelR * (float) Math.cos(mid), cy + labelR * (float) Math.sin(mid), textPaint);
            angle += sweep;
        }

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12f * density);
        if (drawHole && centerText != null) {
            String[] lines = centerText.toString().split("\n");
            float lineHeight = textPaint.getFontSpacing();
            float y = cy - lineHeight * (lines.length - 1) / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, textPaint);
                y += lineHeight;
            }
        }
        if (description != null && !description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - legendHeight, textPaint);
        }
        if (legend.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            float x = getPaddingLeft();
            float y = getHeight() - getPaddingBottom() - 6f * density;
            float box = 8f * density;
            slicePaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < data.getXVals().size(); i++) {
                slicePaint.setColor(set.getColor(i));
                canvas.drawRect(x, y - box, x + box, y, slicePaint);
                x += box + 4f * density;
                String label = data.getXVals().get(i);
                canvas.drawText(label, x, y, textPaint);
                x += textPaint.measureText(label) + 12f * density;
            }
        }
    }

    /** One arc between the inner and outer radius (a filled wedge when inner is 0). */
    private void drawRing(Canvas canvas, float cx, float cy, float inner, float outer, float start, float sweep) {
        if (sweep <= 0f) {
            return;
        }
        if (inner <= 0f) {
            slicePaint.setStyle(Paint.Style.FILL);
            oval.set(cx - outer, cy - outer, cx + outer, cy + outer);
            canvas.drawArc(oval, start, sweep, true, slicePaint);
        } else {
            float mid = (inner + outer) / 2f;
            slicePaint.setStyle(Paint.Style.STROKE);
            slicePaint.setStrokeWidth(outer - inner);
            oval.set(cx - mid, cy - mid, cx + mid, cy + mid);
            canvas.drawArc(oval, start, sweep, false, slicePaint);
        }
    }

    private boolean isHighlighted(Entry e) {
        if (highlights != null) {
            for (Highlight h : highlights) {
                if (h != null && h.getXIndex() == e.getXIndex()) {
                    return true;
                }
            }
        }
        return false;
    }
}
