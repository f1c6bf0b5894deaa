/*
 * Checks how TwoWayGridView lays out adapter items and maps touches to them in a 300×100 box with
 * 40-pixel rows. grid builds a grid from attributes and an adapter, records each item click in
 * clicked and clickedItems, and lays it out. layout repeats the measure and layout pass, which is
 * needed again after the adapter changes. touch and tap send synthetic motion events with rising
 * times. The vertical test covers columns, a data change, a drag scroll and a tap after scrolling;
 * the horizontal test covers column width and rows per column.
 */
package com.nordenia.stencil.lib.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwoWayGridViewTest {

    private final List<Integer> clicked = new ArrayList<Integer>();
    private final List<Object> clickedItems = new ArrayList<Object>();
    /**
     * Event times only increase, by 1000 ms per event.
     */
    private long time = SystemClock.uptimeMillis();

    private TwoWayGridView grid(AttributeSet attrs, ArrayAdapter<String> adapter) {
        TwoWayGridView grid = new TwoWayGridView(RuntimeEnvironment.getApplication(), attrs);
        // With 40-pixel rows in a 100-pixel height, two full rows fit and a third starts at 80,
        // partly visible.
        grid.setRowHeight(40);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
                clickedItems.add(parent.getItemAtPosition(position));
            }
        });
        layout(grid);
        return grid;
    }

    private static void layout(View grid) {
        // EXACTLY specs fix the grid at 300×100 pixels whatever its content.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 100);
    }

    private void touch(View view, int action, float x, float y) {
        time += 1000;
        // The last argument is the meta state; the event is recycled after dispatch because obtain
        // takes it from a pool.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static ArrayAdapter<String> items(int count) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            items.add("item" + i);
        }
        return new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, items);
    }

    @Test
    public void verticalGridFillsRowsScrollsAndReportsTheTappedItem() {
        ArrayAdapter<String> adapter = items(7);
        TwoWayGridView grid = grid(Robolectric.buildAttributeSet().addAttribute(R.attr.numColumns, "3").build(), adapter);

        // All 7 items get views: 3 columns of 100 pixels, with rows at tops 0, 40 and 80, and the
        // third row starts inside the 100-pixel height.
        assertEquals(7, grid.getChildCount());
        // Item 4 is in row 1, column 1: left 1×100 = 100 and top 1×40 = 40.
        assertEquals(100, grid.getChildAt(4).getLeft());
        assertEquals(40, grid.getChildAt(4).getTop());
        assertEquals(40, grid.getChildAt(4).getHeight());

        // x 150 falls in column 1 (100–200) and y 60 in row 1 (40–80), giving position 1×3+1 = 4.
        tap(grid, 150, 60);
        assertEquals(Arrays.asList(4), clicked);
        assertEquals(Arrays.<Object>asList("item4"), clickedItems);

        // New items get views; a drag scrolls the third row into sight, and a tap then hits it.
        adapter.add("item7");
        // Item 7 lands in row 2, column 1, so after a new layout pass there are 8 views.
        layout(grid);
        assertEquals(8, grid.getChildCount());
        // The drag goes from y 90 to y 10, 80 pixels up. The content is 3 rows × 40 = 120 high in
        // a 100-pixel view, so scrolling stops at 120 − 100 = 20. The drag must not be reported as
        // a click.
        touch(grid, MotionEvent.ACTION_DOWN, 50, 90);
        touch(grid, MotionEvent.ACTION_MOVE, 50, 70);
        touch(grid, MotionEvent.ACTION_MOVE, 50, 10);
        touch(grid, MotionEvent.ACTION_UP, 50, 10);
        assertEquals(20, grid.getScrollY());
        assertEquals(Arrays.asList(4), clicked);
        // With scroll 20, y 70 is content y 90, row 2; x 150 is column 1, giving position 2×3+1 =
        // 7.
        tap(grid, 150, 70);
        assertEquals(Arrays.asList(4, 7), clicked);
    }

    @Test
    public void horizontalGridFillsColumnsOfAsManyRowsAsFit() {
        // Scrolls horizontally with 60-pixel columns. Two 40-pixel rows fit in the 100-pixel
        // height, so items fill each column top to bottom, two per column.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scrollDirectionPortrait, "horizontal")
                .addAttribute(R.attr.columnWidth, "60px").build();
        TwoWayGridView grid = grid(attrs, items(5));

        assertEquals(60, grid.getChildAt(3).getLeft());
        assertEquals(40, grid.getChildAt(3).getTop());
        assertEquals(120, grid.getChildAt(4).getLeft());
        // x 70 is column 1 (60–120) and y 50 is row 1 (40–80), giving position 1×2+1 = 3.
        tap(grid, 70, 50);
        assertEquals(Arrays.asList(3), clicked);
    }
}
