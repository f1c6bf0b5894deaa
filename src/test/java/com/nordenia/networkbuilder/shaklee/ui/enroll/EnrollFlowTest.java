/*
 * Drives the enroll-promoter flow end to end in Robolectric against a test back end that each test
 * starts before logging in and stops afterwards. The test fills the personal form through
 * ShakleeSession's typing and picker helpers, signs in the signature dialog, adds products on the
 * initial order, takes a special on the summary, pays by card, then reads the enrollee and the
 * order the back end recorded. Each step waits for its fragment and its list rows before touching
 * them, because the screens load asynchronously.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.nordenia.networkbuilder.shaklee.ui.ShakleeSession;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.ShakleeArea;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Enroll a promoter: personal data with a signature, initial order, summary with a special, payment and submit. */
@RunWith(RobolectricTestRunner.class)
public class EnrollFlowTest {

    /**
     * Kept so the teardown stops the same back end the setup started.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
        // Login needs the running server, since it waits until the reference tables and products
        // have synced from it.
        ShakleeSession.login("ana.diaz@example.com", "123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aPromoterIsEnrolledFromPersonalDataToPayment() throws Exception {
        // Drawer item 6 is enroll promoter; ShakleeSession.main adds one for the drawer's header
        // row.
        MainActivity main = ShakleeSession.main(6);
        PersonalInformationFragment personal = ShakleeSession.shown(main, PersonalInformationFragment.class);
        View form = personal.getView();
        // Typed key by key so the field's formatting runs: the twelve digits reach the back end as
        // 900101-14-1234, as asserted below.
        ShakleeSession.typeKeys(form, R.id.stencil__enroll_personal_nin, "900101141234");
        ShakleeSession.pick(form, R.id.stencil__enroll_personal_title, "Ms");
        ShakleeSession.type(form, R.id.stencil__enroll_personal_firstname, "Siti Aminah");
        ShakleeSession.type(form, R.id.stencil__enroll_personal_preferred_name, "Siti");
        ShakleeSession.pick(form, R.id.stencil__enroll_personal_race_type, "Malay");
        ShakleeSession.type(form, R.id.stencil__enroll_personal_birthday, "01-01-1990");
        ShakleeSession.type(form, R.id.stencil__enroll_personal_phone, "0123456789");
        ShakleeSession.type(form, R.id.stencil__enroll_personal_email, "siti.aminah@example.com");
        ShakleeSession.pick(form, R.id.stencil__enroll_issuetype_bankinformation, "Maybank");
        ShakleeSession.type(form, R.id.stencil__enroll_issuetype_accountnumber, "1234567890");
        ShakleeSession.type(form, R.id.stencil__enroll_permanent_address1, "12 Jalan Kenari");
        ShakleeSession.pick(form, R.id.stencil__enroll_permanent_state, "Selangor");
        ShakleeSession.pick(form, R.id.stencil__enroll_permanent_city, "Shah Alam");
        ShakleeSession.pick(form, R.id.stencil__enroll_permanent_zip, "40000");
        // Signing comes before Next; the signature travels with the consultant, whose Signature is
        // later checked to be longer than 100 characters.
        sign(main, form);
        ShakleeSession.next(main);

        InitialOrderFragment initial = ShakleeSession.shown(main, InitialOrderFragment.class);
        final ListView more = (ListView) initial.getView().findViewById(R.id.limu__initialorder_products_list);
        // The rows load asynchronously; tapping before both are in would make tap fail with "no
        // product".
        ShellSession.waitFor(() -> more.getAdapter() != null && more.getAdapter().getCount() == 2);
        // Each tap adds one, so two taps order quantity 2 of SKU 3002, the 2 x 45.00 in the total
        // below.
        tap(more, "3002");
        tap(more, "3002");
        ShakleeSession.next(main);

        SummaryFragment summary = ShakleeSession.shown(main, SummaryFragment.class);
        final ListView specials = (ListView) summary.getView().findViewById(R.id.summary_initial_special_lv);
        ShellSession.waitFor(() -> specials.getAdapter() != null && specials.getAdapter().getCount() == 2);
        // getView builds a fresh row for position 0, and clicking its add button takes the first
        // special.
        specials.getAdapter().getView(0, null, specials).findViewById(R.id.limu__special_add_tv).performClick();
        final View alert = summary.getView().findViewById(R.id.summary_initial_order_alert_iv);
        // The order alert icon turning GONE is the signal used that the special has been applied
        // before moving on.
        ShellSession.waitFor(() -> alert.getVisibility() == View.GONE);
        ShakleeSession.next(main);

        PaymentFragment payment = ShakleeSession.shown(main, PaymentFragment.class);
        View pay = payment.getView();
        ShakleeSession.type(pay, R.id.stencil__payment_credit_card_name, "Siti Aminah");
        ShakleeSession.type(pay, R.id.stencil__payment_credit_card_number, "5555555555554444");
        ShakleeSession.type(pay, R.id.stencil__payment_exp_date, "12-2030");
        ShakleeSession.type(pay, R.id.stencil__payment_verification, "123");
        ShakleeSession.next(main);

        // Submission is asynchronous; the wait holds until exactly one enrollee exists and its
        // Status is Active.
        ShellSession.waitFor(() -> ShakleeArea.of(server).enrollees().size() == 1
                && "Active".equals(ShakleeArea.of(server).enrollees().get(0).get("Status").getAsString()));
        JsonObject consultant = ShakleeArea.of(server).enrollees().get(0).getAsJsonObject("Consultant");
        assertEquals("900101-14-1234", consultant.get("NIN").getAsString());
        // The same member id is expected on the order in the my-order flow test.
        assertEquals("100234", consultant.get("EnrollerID").getAsString());
        assertTrue(consultant.get("Signature").getAsString().length() > 100);
        // The first recorded order is checked; its expected total is 99.90 + 5.99 + 10.00 + 0.60 =
        // 116.49, within 0.001.
        JsonObject order = ShakleeArea.of(server).orders().get(0);
        assertEquals("Paid", order.get("Status").getAsString());
        // 2 x 45.00 + the special at 9.90, GST 6% on goods and on the 10.00 shipping
        assertEquals(99.90 + 5.99 + 10.00 + 0.60, order.getAsJsonObject("OrderTotal").get("TotalAmount").getAsDouble(), 0.001);
    }

    /** Opens the signature pad, draws a stroke and accepts it. */
    private static void sign(MainActivity main, View form) throws Exception {
        // The click opens the dialog; the wait accepts it found either by the "sign" tag or by
        // scanning the fragments.
        form.findViewById(R.id.stencil__enroll_sign).performClick();
        ShellSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("sign") != null
                || signDialog(main) != null);
        View root = signDialog(main).getView();
        View pad = root.findViewById(R.id.drawing_signature);
        // Measured and laid out at 600 by 400 so the pad has a nonzero size that covers the
        // strokes' coordinates, which reach 200 by 80.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 400);
        // Down, move and up make one stroke; SignDialgoFragmentTest shows Done is enabled only
        // after the up.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 80);
        touch(pad, MotionEvent.ACTION_UP, 200, 60);
        root.findViewById(R.id.button_enroll_signature_done).performClick();
        ShellSession.waitFor(() -> true);
    }

    /**
     * Scans the support manager's fragments and returns the first SignDialgoFragment, or null when
     * none is there yet, which keeps the wait above polling.
     */
    private static SignDialgoFragment signDialog(MainActivity main) {
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SignDialgoFragment) {
                return (SignDialgoFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Down time and event time are the same current uptime and meta state is 0; each call sends
     * one event straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the product row of this SKU (a tap adds one). */
    private static void tap(ListView list, String sku) {
        // Reads the SKU from column 5 of each row's cursor; on a match a freshly built row view is
        // clicked and the search stops.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (sku.equals(((Cursor) adapter.getItem(i)).getString(5))) {
                adapter.getView(i, null, list).performClick();
                return;
            }
        }
        // Reached only when no row has the SKU, failing the test with that SKU in the message.
        assertTrue("no product " + sku, false);
    }
}
