/*
 * Data flows from the adapter into one child per item: setAdapter and every data-set change call
 * fillChildren, which rebuilds the children and reuses an old child as convertView when its index
 * and view type still match. onMeasure then picks the number of lanes and their size, measures
 * each line and records the content length. onLayout uses those measurements to place children
 * line by line, and the scroll code uses the content length as its limit. Touch handling follows
 * one coordinate along the scroll axis: a move past the touch slop starts a drag, a fast release
 * starts an OverScroller fling that computeScroll advances, and a release without a drag becomes
 * an item click. All scrolling goes through scrollToClamped, which keeps the position between 0
 * and the content size minus the view size.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.nordenia.stencil.lib.R;

/**
 * A grid that scrolls vertically or horizontally, as its attributes say for the current
 * orientation (scrollDirectionPortrait, scrollDirectionLandscape: vertical or horizontal).
 * Scrolling vertically, items fill rows of numColumns columns (columnWidth wide; auto_fit fits as
 * many as the width takes), each row rowHeight high or as high as its highest item. Scrolling
 * horizontally, items fill columns of numRows rows in the same way. Every item of the adapter
 * has a child view; a tap on one that doesn't take the tap itself is reported as an item click.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    /**
     * Default for numColumns and numRows; any value of 0 or below lets onMeasure fit the lanes
     * from columnWidth or rowHeight instead.
     */
    public static final int AUTO_FIT = -1;

    /**
     * Value of the scroll direction attributes that means vertical; any other value means
     * horizontal.
     */
    private static final int SCROLL_VERTICAL = 0;

    private ListAdapter mAdapter;
    /**
     * Any change or invalidation of the adapter's data rebuilds every child.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };
    /** View type of each child, so a child is handed back only to an item of its type. */
    private int[] mChildTypes = new int[0];

    /**
     * Read once in the constructor from the orientation current then, so it does not follow later
     * configuration changes on this instance.
     */
    private final boolean mScrollVertical;
    private final int mNumColumns;
    private final int mNumRows;
    private int mRowHeight;
    private final int mColumnWidth;
    private final int mHorizontalSpacing;
    private final int mVerticalSpacing;

    /** Items across the scroll direction, and their size that way. */
    private int mLanes = 1;
    /**
     * Set by onMeasure and used by onLayout as the step between lanes.
     */
    private int mLaneSize;
    /** Size of the whole grid along the scroll direction, padding included. */
    private int mContentSize;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    /**
     * mDownMotion is the scroll-axis coordinate where the touch began, for the slop test;
     * mLastMotion is that of the last handled move, for the scroll step.
     */
    private float mDownMotion;
    private float mLastMotion;
    private boolean mDragging;

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayAbsListView, defStyle, 0);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Portrait and landscape each have their own attribute, and both default to vertical.
        mScrollVertical = a.getInt(landscape ? R.styleable.TwoWayAbsListView_scrollDirectionLandscape
                : R.styleable.TwoWayAbsListView_scrollDirectionPortrait, SCROLL_VERTICAL) == SCROLL_VERTICAL;
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGridView, defStyle, 0);
        mNumColumns = a.getInt(R.styleable.TwoWayGridView_numColumns, AUTO_FIT);
        mNumRows = a.getInt(R.styleable.TwoWayGridView_numRows, AUTO_FIT);
        mRowHeight = a.getDimensionPixelSize(R.styleable.TwoWayGridView_rowHeight, 0);
        mColumnWidth = a.getDimensionPixelSize(R.styleable.TwoWayGridView_columnWidth, 0);
        mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_horizontalSpacing, 0);
        mVerticalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_verticalSpacing, 0);
        a.recycle();

        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering first keeps the old adapter from rebuilding this grid after it has been
        // replaced.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // Old children are dropped before fillChildren, so the new adapter never gets another
        // adapter's views as convertView.
        removeAllViewsInLayout();
        mChildTypes = new int[0];
        mScroller.abortAnimation();
        // A new adapter starts at the beginning of the content.
        scrollTo(0, 0);
        fillChildren();
    }

    /**
     * Height of each row, in pixels.
     */
    public void setRowHeight(int rowHeight) {
        // When scrolling horizontally this is the size of each lane across the scroll direction;
        // when scrolling vertically it is the fixed size of each line.
        mRowHeight = rowHeight;
        requestLayout();
    }

    /** Gets a child view for each item of the adapter, handing the old children back to it. */
    private void fillChildren() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // The old children are copied out before removeAllViewsInLayout so they can be offered
        // back as convertView.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        int[] oldTypes = mChildTypes;
        removeAllViewsInLayout();
        mChildTypes = new int[count];
        for (int i = 0; i < count; i++) {
            mChildTypes[i] = mAdapter.getItemViewType(i);
            // A child goes back only to the item at its own index, and only if the view type
            // matches: the old child 3 of type 1 is reused for item 3 only if that item is still
            // of type 1.
            View convertView = i < old.length && oldTypes[i] == mChildTypes[i] ? old[i] : null;
            View child = mAdapter.getView(i, convertView, this);
            LayoutParams params = child.getLayoutParams();
            // Added in layout so each child doesn't request its own layout; a single requestLayout
            // follows the loop.
            addViewInLayout(child, i, params != null ? params : generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // "Lanes" run along the scroll direction (columns when scrolling vertically); "lines"
        // cross it (rows when scrolling vertically).
        int crossPadding = mScrollVertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPadding = mScrollVertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        // Space across the scroll direction that is left for the lanes, never negative.
        int crossAvailable = Math.max(0, (mScrollVertical ? width : height) - crossPadding);
        int requestedLanes = mScrollVertical ? mNumColumns : mNumRows;
        int laneSize = mScrollVertical ? mColumnWidth : mRowHeight;
        int lineSize = mScrollVertical ? mRowHeight : mColumnWidth;
        int crossSpacing = mScrollVertical ? mHorizontalSpacing : mVerticalSpacing;
        int mainSpacing = mScrollVertical ? mVerticalSpacing : mHorizontalSpacing;

        // An explicit count wins; otherwise as many lanes of laneSize as fit with spacing between
        // them; otherwise one lane. E.g. 1000 px across, lanes 300 wide and spacing 20 give
        // (1000+20)/(300+20) = 3 lanes.
        if (requestedLanes > 0) {
            mLanes = requestedLanes;
        } else if (laneSize > 0) {
            mLanes = Math.max(1, (crossAvailable + crossSpacing) / (laneSize + crossSpacing));
        } else {
            mLanes = 1;
        }
        // Without a fixed lane size the space is shared out: 1000 px, 3 lanes and spacing 20 give
        // (1000-40)/3 = 320 px each.
        mLaneSize = laneSize > 0 ? laneSize : Math.max(0, (crossAvailable - (mLanes - 1) * crossSpacing) / mLanes);

        int count = getChildCount();
        // Ceiling division: 7 children in 3 lanes need 3 lines.
        int lines = (count + mLanes - 1) / mLanes;
        // Spacing sits only between lines, so n lines add n-1 spacings.
        int content = mainPadding + Math.max(0, lines - 1) * mainSpacing;
        for (int line = 0; line < lines; line++) {
            // measureLine also measures the children, and onLayout relies on those measurements.
            content += measureLine(line, lineSize);
        }
        mContentSize = content;

        int crossSize = mLanes * mLaneSize + (mLanes - 1) * crossSpacing + crossPadding;
        if (mScrollVertical) {
            // Across the scroll direction the computed size is used only when the parent sets no
            // limit; otherwise the spec's size is taken. Along it, resolveSize can give less than
            // the content under EXACTLY or AT_MOST, and that difference is the scroll range.
            setMeasuredDimension(widthMode == MeasureSpec.UNSPECIFIED ? crossSize : width,
                    resolveSize(content, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(content, widthMeasureSpec),
                    heightMode == MeasureSpec.UNSPECIFIED ? crossSize : height);
        }
    }

    /** Measures the children of a line and returns its size along the scroll direction. */
    private int measureLine(int line, int lineSize) {
        int size = 0;
        // Every child gets exactly the lane size across the scroll direction.
        int laneSpec = MeasureSpec.makeMeasureSpec(mLaneSize, MeasureSpec.EXACTLY);
        for (int i = line * mLanes; i < Math.min(getChildCount(), (line + 1) * mLanes); i++) {
            View child = getChildAt(i);
            int requested = mScrollVertical ? child.getLayoutParams().height : child.getLayoutParams().width;
            int mainSpec;
            // Along the scroll axis, a fixed line size comes first, then the child's own size from
            // its layout params; WRAP_CONTENT and MATCH_PARENT are negative and get an unlimited
            // spec, so the child takes its natural size.
            if (lineSize > 0) {
                mainSpec = MeasureSpec.makeMeasureSpec(lineSize, MeasureSpec.EXACTLY);
            } else if (requested >= 0) {
                mainSpec = MeasureSpec.makeMeasureSpec(requested, MeasureSpec.EXACTLY);
            } else {
                mainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            if (mScrollVertical) {
                child.measure(laneSpec, mainSpec);
                size = Math.max(size, child.getMeasuredHeight());
            } else {
                child.measure(mainSpec, laneSpec);
                size = Math.max(size, child.getMeasuredWidth());
            }
        }
        // The line is as long as its longest child.
        return size;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int crossSpacing = mScrollVertical ? mHorizontalSpacing : mVerticalSpacing;
        int mainSpacing = mScrollVertical ? mVerticalSpacing : mHorizontalSpacing;
        int main = mScrollVertical ? getPaddingTop() : getPaddingLeft();
        int crossStart = mScrollVertical ? getPaddingLeft() : getPaddingTop();
        int count = getChildCount();
        // Lines are walked in steps of mLanes children, which matches the grouping in onMeasure.
        for (int first = 0; first < count; first += mLanes) {
            int lineSize = 0;
            for (int i = first; i < Math.min(count, first + mLanes); i++) {
                View child = getChildAt(i);
                // Lanes are spaced by the lane size rather than the child's own size, so lanes
                // line up from one line to the next.
                int cross = crossStart + (i - first) * (mLaneSize + crossSpacing);
                if (mScrollVertical) {
                    child.layout(cross, main, cross + child.getMeasuredWidth(), main + child.getMeasuredHeight());
                    lineSize = Math.max(lineSize, child.getMeasuredHeight());
                } else {
                    child.layout(main, cross, main + child.getMeasuredWidth(), cross + child.getMeasuredHeight());
                    lineSize = Math.max(lineSize, child.getMeasuredWidth());
                }
            }
            // Spacing is added after every line; after the last one it is never used.
            main += lineSize + mainSpacing;
        }
        // The content may have shrunk below the current scroll position.
        scrollToClamped(getScrollPosition());
    }

    private int getScrollPosition() {
        return mScrollVertical ? getScrollY() : getScrollX();
    }

    private int getMaxScroll() {
        // E.g. 2400 px of content in an 800 px view can scroll 1600 px; content shorter than the
        // view gives 0, so no drag starts.
        return Math.max(0, mContentSize - (mScrollVertical ? getHeight() : getWidth()));
    }

    private void scrollToClamped(int position) {
        position = Math.max(0, Math.min(position, getMaxScroll()));
        if (mScrollVertical) {
            scrollTo(0, position);
        } else {
            scrollTo(position, 0);
        }
    }

    private float mainCoordinate(MotionEvent ev) {
        return mScrollVertical ? ev.getY() : ev.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownMotion = mLastMotion = mainCoordinate(ev);
            // A touch during a fling stops it and belongs to the grid.
            mDragging = !mScroller.isFinished();
            mScroller.abortAnimation();
            break;
        case MotionEvent.ACTION_MOVE:
            startDragIfMoved(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        default:
            break;
        }
        // Once this returns true, the children get a cancel and the rest of the gesture comes to
        // onTouchEvent.
        return mDragging;
    }

    private void startDragIfMoved(MotionEvent ev) {
        float position = mainCoordinate(ev);
        // A drag begins only past the touch slop, and only when there is room to scroll.
        if (!mDragging && Math.abs(position - mDownMotion) > mTouchSlop && getMaxScroll() > 0) {
            mDragging = true;
            mLastMotion = position;
            if (getParent() != null) {
                // Stops an enclosing scroll container from taking over the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker collects every event of the gesture until endTouch releases it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownMotion = mLastMotion = mainCoordinate(ev);
            mScroller.abortAnimation();
            break;
        case MotionEvent.ACTION_MOVE:
            startDragIfMoved(ev);
            if (mDragging) {
                float position = mainCoordinate(ev);
                // The content moves the other way from the finger: moving the finger up by 30 px
                // raises the scroll position by 30.
                scrollToClamped(getScrollPosition() + (int) (mLastMotion - position));
                mLastMotion = position;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mDragging) {
                // Velocity in pixels per second, capped at the platform maximum.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int velocity = (int) (mScrollVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity());
                if (Math.abs(velocity) > mMinimumVelocity) {
                    if (mScrollVertical) {
                        // Velocity is negated because a finger moving down scrolls toward the
                        // start; the fling is bounded to 0..getMaxScroll.
                        mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, getMaxScroll());
                    } else {
                        mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScroll(), 0, 0);
                    }
                    // Starts the computeScroll calls that advance the fling frame by frame.
                    postInvalidateOnAnimation();
                }
            } else {
                // A release that never became a drag is a tap; the scroll offset is added because
                // children are laid out in content coordinates.
                clickChildAt((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY());
            }
            endTouch();
            break;
        case MotionEvent.ACTION_CANCEL:
            endTouch();
            break;
        default:
            break;
        }
        return true;
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Reports a click on the item whose view holds the point, in content coordinates. */
    private void clickChildAt(int x, int y) {
        // Children are tested in index order, and the first one holding the point gets the click.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                performItemClick(child, i, mAdapter.getItemId(i));
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        // Returns false once the fling is over, which ends the chain of invalidations.
        if (mScroller.computeScrollOffset()) {
            // Clamped again because the content can shrink while a fling is running.
            scrollToClamped(mScrollVertical ? mScroller.getCurrY() : mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

}
