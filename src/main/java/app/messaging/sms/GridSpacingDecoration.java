/*
 * Item decoration that gives every cell the same inset.
 */
package app.messaging.sms;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Even gaps between grid cells: half the spacing on every side of each cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(int spacing) {
        // Integer division: a spacing of 9 gives 4 per side, so 8 between neighbouring cells and 4
        // at the outer edges.
        this.halfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
