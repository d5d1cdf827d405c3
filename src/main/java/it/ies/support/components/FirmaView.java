/*
 * Touch-drawing view that records finger strokes onto an offscreen bitmap and exports that bitmap
 * as PNG bytes or Base64 text. While the finger moves, touches build a smoothed Path, with a
 * circle drawn around the last point. On release the path is committed to the offscreen canvas and
 * cleared. putBitmap draws an image onto the offscreen bitmap, and touches are then ignored until
 * putANewBitmap clears it. The stroke paint is only ever set through setmPaint, so it must be set
 * before drawing, and the offscreen bitmap exists only after the first non-zero size.
 */
package it.ies.support.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class FirmaView extends View {

    /**
     * Minimum movement in pixels, on either axis, before a move event extends the stroke. Smaller
     * moves are skipped.
     */
    private static final float TOUCH_TOLERANCE = 4;
    Context context;
    public int width;
    public  int height;
    Paint paint;
    /**
     * Becomes true on the first move event and is reset only by restartFirma, not by
     * putANewBitmap.
     */
    private boolean drawed;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    /**
     * Last accepted touch point. It serves as the control point of the next curve segment.
     */
    private float mX, mY;
    private Paint circlePaint;
    private Path circlePath;
    private Bitmap puttedBitmap;
    private void init(Context c){
        context = c;
        paint = new Paint();
        restartFirma();
    }

    /**
     * Clears the drawn flag, the stroke in progress and the cursor circle, but keeps the offscreen
     * bitmap, so strokes already committed stay visible.
     */
    public void restartFirma(){
        drawed = false;

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        circlePaint = new Paint();
        circlePath = new Path();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLUE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(4f);
    }

    public FirmaView(Context c) {
        super(c);
        init(c);
    }

    public FirmaView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    public FirmaView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        init(c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The bitmap only grows: it takes the larger of the new and old sizes and copies the old
        // content at the origin. A change from 1080x600 to 600x1080 gives a 1080x1080 bitmap that
        // still holds the strokes.
        if(w > 0 && h > 0) {
            Bitmap old = mBitmap;
            int bw = old != null ? Math.max(w, old.getWidth()) : w;
            int bh = old != null ? Math.max(h, old.getHeight()) : h;
            if (old == null || bw != old.getWidth() || bh != old.getHeight()) {
                mBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
                if (old != null)
                    mCanvas.drawBitmap(old, 0, 0, mBitmapPaint);
            }
        }
    }

    public void putANewBitmap(){
        puttedBitmap = null;
        // Replaces the offscreen bitmap with a blank one of the same size, which discards
        // committed strokes and re-enables touch. It needs a bitmap from a prior size change.
        mBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    public void putBitmap(Bitmap b){

        puttedBitmap =  b.copy(Bitmap.Config.ARGB_8888,true);

        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();

        // Fits the image inside the bitmap and keeps its aspect ratio. For a 1000x500 bitmap
        // (ratio 2) and a 400x400 image (rate 1), 2 > 1, so the height fills to 500 and the width
        // becomes 500.
        Float rate = (float)(puttedBitmap.getWidth()) / puttedBitmap.getHeight();
        int newW;
        int newH;

        if((float) w / h > rate){
            newH = h;
            newW = (int) (newH * rate);
        }else{
            newW = w;
            newH = (int) (newW / rate);
        }

        puttedBitmap = Bitmap.createScaledBitmap(puttedBitmap, newW, newH, false);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The scaled copy is drawn into the offscreen bitmap so that it is exported. It is also
        // kept in puttedBitmap, which onDraw draws again on top.
        mCanvas.drawBitmap(puttedBitmap ,0 , 0, this.paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Layers are drawn bottom-up: committed strokes, the stroke in progress, the cursor
        // circle, then any placed image.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
        canvas.drawPath(circlePath,  circlePaint);

        if(puttedBitmap != null)
            canvas.drawBitmap( puttedBitmap ,0 , 0, paint);
    }

    public String GetBase64Bitmap()
        {
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            // Only the offscreen bitmap is exported, so a stroke whose finger has not been lifted
            // is left out. PNG is lossless, so the quality value 100 has no effect.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();

            String encoded = Base64.encodeToString(b, android.util.Base64.DEFAULT);
            return encoded;
        }

    /**
     * Same PNG encoding as GetBase64Bitmap, returned as raw bytes.
     */
    public byte[] Getitmap()
    {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        return b;
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    /**
     * The drawn flag is set before the tolerance check, so even a tiny move counts as drawing.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        drawed = true;
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Each quadratic segment uses the previous point as its control and the midpoint to
            // the new point as its end, which smooths the line. The stroke stops at a midpoint
            // until touch_up adds the last stretch.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;

            circlePath.reset();
            circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
        }
    }
    private void touch_up() {

        // Finishes the curve to the last accepted point before committing, since touch_move only
        // reaches midpoints.
        mPath.lineTo(mX, mY);
        circlePath.reset();
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While a placed image is shown, every touch is consumed and ignored.
        if(puttedBitmap != null)
            return true;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming after ACTION_DOWN.
        return true;
    }

    /**
     * @param paint
     * imposta il Paint da usare per il disegno.
     */
    public void setmPaint(Paint paint) {
        this.mPaint = paint;
    }

    public boolean isDrawed(){
        return drawed;
    }
}
