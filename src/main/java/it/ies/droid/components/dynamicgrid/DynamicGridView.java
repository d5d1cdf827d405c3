package it.ies.droid.components.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView whose items can be reordered by dragging. startEditMode (e.g. from a long click) picks
 * up the item at a position; while the finger moves, the item travels one cell at a time towards
 * the cell under the finger: each step calls the adapter's reorderItems and the drag listener's
 * onDragPositionsChanged with two neighbouring positions. Lifting the finger calls the drop
 * listener; the caller ends edit mode with stopEditMode.
 */
public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDropListener onDropListener;
    private OnDragListener onDragListener;

    private boolean editMode = false;
    private int dragPosition = INVALID_POSITION;
    private Bitmap hoverBitmap;
    private float hoverLeft;
    private float hoverTop;
    private float lastX;
    private float lastY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDropListener(OnDropListener listener) {
        this.onDropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        this.onDragListener = listener;
    }

    private DynamicGridAdapterInterface getDynamicAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof DynamicGridAdapterInterface ? (DynamicGridAdapterInterface) adapter : null;
    }

    /**
     * Picks up the item at position; the next finger moves drag it.
     */
    public void startEditMode(int position) {
        DynamicGridAdapterInterface adapter = getDynamicAdapter();
        if (adapter == null || !adapter.canReorder(position)) return;

        editMode = true;
        dragPosition = position;

        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell != null && cell.getWidth() > 0 && cell.getHeight() > 0) {
            hoverBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
            cell.draw(new Canvas(hoverBitmap));
            hoverLeft = cell.getLeft();
            hoverTop = cell.getTop();
        }

        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);

        if (onDragListener != null) onDragListener.onDragStarted(position);
        invalidate();
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        hoverBitmap = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (editMode && dragPosition != INVALID_POSITION) {
                    hoverLeft += event.getX() - lastX;
                    hoverTop += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    moveTo(pointToPosition((int) event.getX(), (int) event.getY()));
                    invalidate();
                    return true;
                }
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (editMode) {
                    dragPosition = INVALID_POSITION;
                    hoverBitmap = null;
                    invalidate();
                    if (onDropListener != null) onDropListener.onActionDrop();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves the dragged item one cell at a time until it reaches target.
     */
    private void moveTo(int target) {
        DynamicGridAdapterInterface adapter = getDynamicAdapter();
        if (adapter == null || target == INVALID_POSITION) return;

        while (dragPosition != target) {
            int next = dragPosition + (target > dragPosition ? 1 : -1);
            if (!adapter.canReorder(next)) return;
            int old = dragPosition;
            adapter.reorderItems(old, next);
            dragPosition = next;
            if (onDragListener != null) onDragListener.onDragPositionsChanged(old, next);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged cell is drawn by dispatchDraw at the finger, not in its grid slot.
        if (hoverBitmap != null && getPositionForView(child) == dragPosition) return false;
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverBitmap != null) canvas.drawBitmap(hoverBitmap, hoverLeft, hoverTop, null);
    }
}
