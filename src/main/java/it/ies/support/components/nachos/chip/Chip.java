package it.ies.support.components.nachos.chip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * One chip of a NachoTextView: a span over the chip's text, drawn as a rounded label.
 * toString() gives the chip's text.
 */
public class Chip extends ReplacementSpan {

    private static final int PADDING = 16;
    private final String text;
    private final int backgroundColor;
    private final int textColor;

    public Chip(String text, int backgroundColor, int textColor) {
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence source, int start, int end, Paint.FontMetricsInt fm) {
        // One PADDING more than the drawn width leaves a gap after each chip: text 40 px wide
        // reserves 88 and draws 72.
        return Math.round(paint.measureText(text)) + 3 * PADDING;
    }

    @Override
    public void draw(Canvas canvas, CharSequence source, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the rest of the line, so its colour is restored at the end.
        int color = paint.getColor();
        float width = paint.measureText(text) + 2 * PADDING;
        paint.setColor(backgroundColor);
        // A radius of half the line height gives round ends.
        canvas.drawRoundRect(new RectF(x, top + 2, x + width, bottom - 2), (bottom - top) / 2f, (bottom - top) / 2f, paint);
        paint.setColor(textColor);
        canvas.drawText(text, x + PADDING, y, paint);
        paint.setColor(color);
    }

    @Override
    public String toString() {
        return text;
    }
}
