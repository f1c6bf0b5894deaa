/*
 * Builds a header layout with two items and records the sort and group callbacks in order. One
 * item has column index 2 and the groupable flag, the other has neither. A tap on the indexed item
 * sorts and a tap on the plain one does nothing. A long press opens a tooltip popup; clicking its
 * body groups and closes it. The event list proves both the order and that nothing else fired.
 */
package com.nordenia.stencil.lib.ui.reports.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.PopupWindow;

import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeaderSortAndGroupTest {

    @Test
    public void aHeaderSortsByItsColumnAndAGroupableOneGroupsFromItsTooltip() {
        // A bare activity is enough because the header views are built in code.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<String>();
        HeaderLayout header = new HeaderLayout(activity);
        // The attribute set gives the item what a layout file would: index 2 and groupable true.
        HeaderItemView amount = new HeaderItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.index, "2").addAttribute(R.attr.groupable, "true").build());
        HeaderItemView label = new HeaderItemView(activity);
        header.addView(amount);
        header.addView(label);
        header.setOnSortListener(new HeaderLayout.OnSortAndGroupListener() {
            public void onGroup(int index) {
                events.add("group " + index);
            }

            public void onSort(int index) {
                events.add("sort " + index);
            }
        });
        activity.setContentView(header);
        // Idling the main looper runs the work queued by setContentView, so the items are laid out
        // before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();

        amount.performClick();
        label.performClick(); // no column index: ignored
        amount.performLongClick();
        // The long press shows a PopupWindow; the application shadow keeps the latest one, so its
        // content can be clicked.
        PopupWindow tooltip = shadowOf(activity.getApplication()).getLatestPopupWindow();
        tooltip.getContentView().findViewById(R.id.view__headeritem_body_frame).performClick();

        assertEquals(Arrays.asList("sort 2", "group 2"), events);
        // Clicking the tooltip body must also dismiss it.
        assertFalse(tooltip.isShowing());
    }
}
