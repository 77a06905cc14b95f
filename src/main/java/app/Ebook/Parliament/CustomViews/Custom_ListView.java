package app.Ebook.Parliament.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that asks its listener for the next page when its last row comes into sight, with a
 * progress footer while the page loads.
 */
public class Custom_ListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private boolean loading = false;
	private boolean removed = false;
	/** The row count when the listener was last asked; a page that brings nothing is asked once. */
	private int askedAt = -1;
	private final ProgressBar footer;

	public Custom_ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new ProgressBar(context);
		footer.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		loading = false;
		footer.setVisibility(View.GONE);
	}

	/** No more pages: the footer goes and the listener is no longer asked. */
	public void stateRemove() {
		removed = true;
		loading = false;
		removeFooterView(footer);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (getAdapter() == null || getAdapter().getCount() <= getFooterViewsCount()) {
			askedAt = -1;
			return;
		}
		if (onLoadMoreListener == null || loading || removed || totalItemCount == askedAt)
			return;
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			askedAt = totalItemCount;
			loading = true;
			footer.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}
}
