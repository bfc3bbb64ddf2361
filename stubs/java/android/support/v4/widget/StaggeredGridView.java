/*
 * Stand-in for the staggered grid (android.support.v4.widget.StaggeredGridView) the app was built
 * with: it is in no served package. Only the members the app calls, written from those calls.
 * One child view per adapter item (no recycling), each put in the shortest column; a child whose
 * LayoutParams.span is more than 1 takes that many columns, below the tallest of them. It scrolls
 * vertically by touch drag or scrollTo/scrollBy, clamped to the content, and reports the visible
 * items to the scroll listener after each layout and each scroll.
 */
package android.support.v4.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StaggeredGridView extends ViewGroup {

	public interface OnScrollListener {
		void onScrollStateChanged(ViewGroup view, int scrollState);

		void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** The number of columns the child takes. */
		public int span = 1;

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_TOUCH_SCROLL = 1;

	private int mColumnCount = 2;
	private ListAdapter mAdapter;
	private OnScrollListener mOnScrollListener;
	/** The item view type of each child, to pass a child back as convertView only for its own type. */
	private final List<Integer> mViewTypes = new ArrayList<Integer>();
	/** Content positions of the children, computed in onMeasure. */
	private int[] mChildLeft = new int[0];
	private int[] mChildTop = new int[0];
	private int mContentHeight;

	private final int mTouchSlop;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setColumnCount(int columnCount) {
		if (columnCount < 1) {
			throw new IllegalArgumentException("columnCount must be at least 1");
		}
		mColumnCount = columnCount;
		requestLayout();
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		removeAllViews();
		mViewTypes.clear();
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/** Makes the children match the adapter: one per item, in item order. */
	private void populate() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			int type = mAdapter.getItemViewType(i);
			View convert = (old != null && mViewTypes.get(i) == type) ? old : null;
			View child = mAdapter.getView(i, convert, this);
			if (child != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(child, i);
			}
			if (i < mViewTypes.size()) {
				mViewTypes.set(i, type);
			} else {
				mViewTypes.add(type);
			}
		}
		while (getChildCount() > count) {
			removeViewAt(getChildCount() - 1);
			mViewTypes.remove(mViewTypes.size() - 1);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / mColumnCount;
		int[] columnBottom = new int[mColumnCount];
		Arrays.fill(columnBottom, getPaddingTop());

		int n = getChildCount();
		mChildLeft = new int[n];
		mChildTop = new int[n];
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int span = lp instanceof LayoutParams ? ((LayoutParams) lp).span : 1;
			span = Math.max(1, Math.min(span, mColumnCount));

			int childHeightSpec = lp.height >= 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(MeasureSpec.makeMeasureSpec(columnWidth * span, MeasureSpec.EXACTLY), childHeightSpec);

			// The first run of span columns whose tallest column is the shortest.
			int bestColumn = 0;
			int bestTop = Integer.MAX_VALUE;
			for (int c = 0; c + span <= mColumnCount; c++) {
				int top = 0;
				for (int k = c; k < c + span; k++) {
					top = Math.max(top, columnBottom[k]);
				}
				if (top < bestTop) {
					bestTop = top;
					bestColumn = c;
				}
			}
			mChildLeft[i] = getPaddingLeft() + bestColumn * columnWidth;
			mChildTop[i] = bestTop;
			for (int k = bestColumn; k < bestColumn + span; k++) {
				columnBottom[k] = bestTop + child.getMeasuredHeight();
			}
		}

		int contentBottom = getPaddingTop();
		for (int bottom : columnBottom) {
			contentBottom = Math.max(contentBottom, bottom);
		}
		mContentHeight = contentBottom + getPaddingBottom();

		int height;
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.AT_MOST:
				height = Math.min(mContentHeight, MeasureSpec.getSize(heightMeasureSpec));
				break;
			default:
				height = mContentHeight;
				break;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int n = Math.min(getChildCount(), mChildTop.length);
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			child.layout(mChildLeft[i], mChildTop[i],
					mChildLeft[i] + child.getMeasuredWidth(), mChildTop[i] + child.getMeasuredHeight());
		}
		// Clamp again, as the content may have shrunk.
		scrollTo(getScrollX(), getScrollY());
		reportScroll();
	}

	@Override
	public void scrollTo(int x, int y) {
		int maxY = Math.max(0, mContentHeight - getHeight());
		super.scrollTo(0, Math.max(0, Math.min(y, maxY)));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportScroll();
	}

	/** Items are visible when they overlap the shown part; first/last are their lowest/highest positions. */
	private void reportScroll() {
		if (mOnScrollListener == null) {
			return;
		}
		int top = getScrollY();
		int bottom = top + getHeight();
		int first = -1;
		int last = -1;
		int n = Math.min(getChildCount(), mChildTop.length);
		for (int i = 0; i < n; i++) {
			int childTop = mChildTop[i];
			int childBottom = childTop + getChildAt(i).getMeasuredHeight();
			if (childBottom > top && childTop < bottom) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		int totalItemCount = mAdapter == null ? 0 : mAdapter.getCount();
		if (first < 0) {
			mOnScrollListener.onScroll(this, 0, 0, totalItemCount);
		} else {
			mOnScrollListener.onScroll(this, first, last - first + 1, totalItemCount);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mLastY = mDownY;
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					startDrag(ev.getY());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mLastY = mDownY;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					startDrag(ev.getY());
				}
				if (mDragging) {
					int dy = (int) (mLastY - ev.getY());
					mLastY = ev.getY();
					scrollBy(0, dy);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mDragging = false;
					if (mOnScrollListener != null) {
						mOnScrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
					}
				}
				return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag(float y) {
		mDragging = true;
		mLastY = y;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(this, SCROLL_STATE_TOUCH_SCROLL);
		}
	}
}
