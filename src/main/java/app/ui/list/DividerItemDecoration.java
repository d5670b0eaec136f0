/*
 * Draws a one-pixel divider in MainActivity.dividerColor under every RecyclerView row except the
 * last, and reserves that pixel as bottom offset.
 */
package app.ui.list;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.MainActivity;

/**
 * A 1px line in MainActivity.dividerColor below every row but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public DividerItemDecoration() {
        // The colour is read once here, so a later change to dividerColor affects only decorations
        // created after it.
        paint.setColor(MainActivity.dividerColor);
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // Example: with 3 items, positions 0 and 1 get a divider and position 2 does not.
        return parent.getChildAdapterPosition(view) >= state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, isLast(view, parent, state) ? 0 : 1);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isLast(child, parent, state)) {
                // Drawn in the one-pixel gap that getItemOffsets leaves below the child.
                canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, paint);
            }
        }
    }
}
