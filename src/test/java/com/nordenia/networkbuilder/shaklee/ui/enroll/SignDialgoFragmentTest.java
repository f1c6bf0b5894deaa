/*
 * Tests the signature dialog on its own in a bare FragmentActivity with a plain Application. The
 * first test shows the dialog, lays it out, draws one stroke and checks when Done turns on, what
 * the listener receives and what SharedSign keeps. The second recreates the activity while the
 * dialog is up, then checks the restored button label and that a non-back key leaves the dialog
 * open.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.nordenia.networkbuilder.shaklee.ui.widget.SharedSign;
import com.nordenia.shaklee.phone.salesfactor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignDialgoFragmentTest {

    /**
     * Set by the listener when Done is clicked; stays null until then.
     */
    private String accepted;

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aDrawnSignatureEnablesDoneAndIsHandedBackAsAPng() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Built with null as its signature, unlike the second test, which passes a non-null
        // string.
        SignDialgoFragment dialog = new SignDialgoFragment(null);
        dialog.setListener(new SignDialgoFragment.SignatureDialogListener() {
            public void onAcceptClick(String signatureBase64) {
                accepted = signatureBase64;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "sign");
        activity.getSupportFragmentManager().executePendingTransactions();

        View root = dialog.getView();
        Button done = (Button) root.findViewById(R.id.button_enroll_signature_done);
        View pad = root.findViewById(R.id.drawing_signature);
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Without this explicit measure and layout the pad would have no size for the touches.
        root.layout(0, 0, 600, 400);
        assertFalse(done.isEnabled());

        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 80);
        // A stroke in progress (down and move) is not enough; only the following up enables Done.
        assertFalse(done.isEnabled());
        touch(pad, MotionEvent.ACTION_UP, 200, 60);
        assertTrue(done.isEnabled());

        done.performClick();
        assertNotNull(accepted);
        // The listener's string is Base64 of an image BitmapFactory can decode; its width equals
        // the pad's laid-out width, so it is kept at full size.
        Bitmap full = BitmapFactory.decodeByteArray(Base64.decode(accepted, Base64.DEFAULT), 0,
                Base64.decode(accepted, Base64.DEFAULT).length);
        assertEquals(pad.getWidth(), full.getWidth());
        // SharedSign stores a separate copy scaled to 470 by 230, whatever the 600 by 400 layout.
        byte[] stored = Base64.decode(new SharedSign(activity).getJsonSign(), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(470, scaled.getWidth());
        assertEquals(230, scaled.getHeight());
    }

    @Test
    public void theDialogComesBackWithItsSignatureWhenRecreatedAndOnlyBackClosesIt() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Shown under the tag "sign", which is how it is found again after recreation.
        new SignDialgoFragment("AAAA").show(controller.get().getSupportFragmentManager(), "sign");
        controller.get().getSupportFragmentManager().executePendingTransactions();

        // a phone turns to landscape for the dialog, and the activity is made again
        controller.recreate();
        // recreate destroys and rebuilds the activity; the fragment manager restores the dialog
        // under the same tag.
        SignDialgoFragment dialog = (SignDialgoFragment) controller.get().getSupportFragmentManager().findFragmentByTag("sign");
        Button button = (Button) dialog.getView().findViewById(R.id.button_enroll_signature_done);
        // With a signature held, the done button shows the clean label instead.
        assertEquals(controller.get().getString(R.string.stencil__enroll_sign_clean), button.getText().toString());

        // A volume-up key press must leave the dialog showing.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(dialog.getDialog().isShowing());
    }
}
