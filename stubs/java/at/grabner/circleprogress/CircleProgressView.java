// Stand-in for at.grabner.circleprogress.CircleProgressView of the Circle-Progress-View library
// (jakob-grabner), which no Maven registry serves. Draws a ring filled to the value (0-100), or a
// spinning quarter arc while spinning, and the text or "value unit" in the middle. Setters may be
// called from any thread, so they only postInvalidate.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile float value;
    private volatile int barColor = Color.DKGRAY, spinBarColor = Color.LTGRAY;
    private volatile TextMode textMode = TextMode.PERCENT;
    private volatile String text = "", unit = "%";
    private volatile boolean spinning;
    private float spinAngle;

    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub ignores the XML attributes, which the library view reads.
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36f);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float v) {
        value = Math.max(0f, Math.min(100f, v));
        postInvalidate();
    }

    public void setBarColor(int color) {
        barColor = color;
        postInvalidate();
    }

    public void setSpinBarColor(int color) {
        spinBarColor = color;
        postInvalidate();
    }

    public void setTextMode(TextMode mode) {
        textMode = mode;
        postInvalidate();
    }

    public void setText(String t) {
        text = t == null ? "" : t;
        postInvalidate();
    }

    public void setUnit(String u) {
        unit = u == null ? "" : u;
        postInvalidate();
    }

    public void spin() {
        spinning = true;
        postInvalidate();
    }

    public void stopSpinning() {
        spinning = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = barPaint.getStrokeWidth();
        oval.set(pad, pad, getWidth() - pad, getHeight() - pad);
        if (spinning) {
            barPaint.setColor(spinBarColor);
            canvas.drawArc(oval, spinAngle, 90f, false, barPaint);
            spinAngle = (spinAngle + 10f) % 360f;
            postInvalidateDelayed(40);
        } else {
            barPaint.setColor(barColor);
            canvas.drawArc(oval, -90f, 360f * value / 100f, false, barPaint);
        }
        String shown = textMode == TextMode.TEXT ? text : Math.round(value) + unit;
        canvas.drawText(shown, getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
