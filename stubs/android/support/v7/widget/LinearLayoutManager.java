// Stand-in for the Android support library's LinearLayoutManager: the vertical list of the
// stand-in RecyclerView, with the scroll calls the app makes.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped when unattached; the library keeps it.
        if (recyclerView != null) {
            recyclerView.pendingScrollPosition = position;
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION
                : recyclerView.findFirstCompletelyVisibleRow();
    }
}
