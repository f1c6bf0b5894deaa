/*
 * Checks where MyAlertDialogFragment delivers button clicks. Both the host activity and a target
 * fragment implement its listener, and each records an answer as a sign plus the dialog id in the
 * shared ANSWERS list. The test shows three dialogs in turn on one activity and clicks one button
 * on each. It then compares the recorded order: a dialog made with a target fragment answers to
 * it, and the others answer to the activity.
 */
package com.nordenia.stencil.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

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
public class MyAlertDialogFragmentTest {

    /**
     * This list is static so that both listener classes, which the framework creates, can write to
     * it. It lives on past a single test, so the test clears it first.
     */
    static final List<String> ANSWERS = new ArrayList<String>();

    public static class ListeningActivity extends FragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
        public void onPositiveClick(int id) {
            ANSWERS.add("activity+" + id);
        }

        public void onNegativeClick(int id) {
            ANSWERS.add("activity-" + id);
        }
    }

    public static class ListeningFragment extends Fragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
        public void onPositiveClick(int id) {
            ANSWERS.add("fragment+" + id);
        }

        public void onNegativeClick(int id) {
            ANSWERS.add("fragment-" + id);
        }
    }

    /**
     * Commits the show, flushes the pending transaction and runs the main looper, so that the
     * dialog has been created before getDialog reads it.
     */
    private static AlertDialog show(FragmentActivity activity, MyAlertDialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void answersGoToTheTargetFragmentElseToTheActivity() {
        ANSWERS.clear();
        // setup brings the activity up to resumed, so that it can commit fragments and show
        // dialogs.
        FragmentActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        ListeningFragment fragment = new ListeningFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "target").commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        AlertDialog dialog = show(activity, MyAlertDialogFragment.newInstance(7, "Title", "Sure?", "OK", "Cancel"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative click also dismisses the dialog.
        assertFalse(dialog.isShowing());

        dialog = show(activity, MyAlertDialogFragment.newInstance(fragment, 2, null, "Log out?", "OK", "Cancel"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The error form: one OK button, id 0.
        dialog = show(activity, MyAlertDialogFragment.newInstance(activity.getResources(), "Failed"));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Expected: dialog 7's negative goes to the activity, dialog 2's positive goes to its
        // target fragment, and the error dialog's OK goes to the activity with id 0.
        assertEquals(Arrays.asList("activity-7", "fragment+2", "activity+0"), ANSWERS);
    }
}
