/*
 * Watches the adapter's item count to decide when to ask for another page. loading stays true from
 * a request until the count grows. A shrinking count means the data was replaced, so paging starts
 * over.
 */
package app.messaging.sms;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page (1, 2, …) when the grid is scrolled near its end; resetState starts again at page 0. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final GridLayoutManager layoutManager;
    private final int visibleThreshold;
    private int currentPage;
    private int previousTotal;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // Five rows ahead: with 4 columns, loading starts once the last visible position is within
        // 20 items of the end.
        this.visibleThreshold = 5 * layoutManager.getSpanCount();
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (total < previousTotal) {
            currentPage = 0;
            previousTotal = total;
            // A list emptied to zero waits for its first items before it pages again.
            loading = total == 0;
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // Example: with 48 items and 4 spans, last visible 28 gives 28+20=48, which is not over
        // 48, so nothing happens; at 29 the next page is requested.
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold > total) {
            loading = true;
            onLoadMore(++currentPage, total, view);
        }
    }

    public void resetState() {
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }
}
