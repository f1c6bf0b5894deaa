package com.nordenia.shaklee.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.nordenia.leaplibrary.feeding.impl.DownloadManager;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.ui.ShellSession;
import com.nordenia.networkbuilder.shaklee.ui.ShakleeSession;
import com.nordenia.stencil.lib.ui.authenticator.ChangePinActivity;
import com.nordenia.stencil.lib.ui.authenticator.SignupActivity;
import com.nordenia.stencil.lib.ui.widget.PinView;

import backend.BackendServer;
import backend.Members;
import backend.TestBackend;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** This app's login screen, its forgot-PIN screen and its sign-up, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // The back end comes up before the session services are started.
        server = TestBackend.start();
        ShakleeSession.startServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneGoesOn() throws Exception {
        // setupActivity takes the login screen through create, start and resume.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.stencil__authenticator_login_username_edit)).setText("ana.diaz@example.com");
        final PinView pin = (PinView) login.findViewById(R.id.stencil__authenticator_login_pin_edit);

        // A wrong PIN brings up an alert, leaves the PIN view incomplete and starts no activity.
        ShakleeSession.typePin(pin, "111111");
        ShellSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(pin.isComplete());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The right PIN finishes the login screen and starts the change-PIN screen.
        ShakleeSession.typePin(pin, "123456");
        ShellSession.waitFor(login::isFinishing);
        assertEquals(ChangePinActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(delincuencyMark()); // her subscription runs to 2099: the expiry branch is not taken
    }

    @Test
    public void anEndedSubscriptionPausesTheDownloadsAtLogin() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.stencil__authenticator_login_username_edit)).setText("nora.lim@example.com");
        // A different member, whose login takes the expiry branch.
        ShakleeSession.typePin(login.findViewById(R.id.stencil__authenticator_login_pin_edit), "135790");

        // within the grace the screen goes on, after it the expiration dialog holds it
        ShellSession.waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        // A non-null mark shows the expiry branch ran.
        assertNotNull(delincuencyMark());
        // The downloads are paused asynchronously, so the flag is polled.
        ShellSession.waitFor(DownloadManager.getInstance()::isPauseAllDownload);
    }

    /** The mark the expiry branch sets when it weighs the grace period. */
    private static String delincuencyMark() {
        // Reads the "dateDelincuency" preferences in private mode (0); the result is null when the
        // key was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("dateDelincuency", 0).getString("TO_DELINCUENCY", null);
    }

    @Test
    public void forgotPinMailsANewPinAndGoesBackToLogin() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The forgot button only asks for ForgotPinActivity, so the test builds that activity from
        // the recorded intent.
        login.findViewById(R.id.stencil__authenticator_login_forgot_button).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        ForgotPinActivity activity = Robolectric.buildActivity(ForgotPinActivity.class, forgot).setup().get();
        // The outbox size is taken before the reset, so the wait below looks for a new mail rather
        // than any mail.
        int mails = server.members().outbox().size();

        ((EditText) activity.findViewById(R.id.stencil__authenticator_forgot_pin_email_edit)).setText("luis.moreno@example.com");
        activity.findViewById(R.id.stencil__authenticator_forgot_pin_reset_button).performClick();
        ShellSession.waitFor(() -> server.members().outbox().size() > mails && ShadowAlertDialog.getLatestAlertDialog() != null);

        List<Members.Mail> outbox = server.members().outbox();
        // The newest mail is addressed to the e-mail typed into the form.
        assertEquals("luis.moreno@example.com", outbox.get(outbox.size() - 1).to);
        // Confirming the dialog finishes the screen and sends the app back to login through its
        // LOGIN action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellSession.waitFor(activity::isFinishing);
        assertEquals("com.nordenia.shaklee.phone.salesfactor.STENCIL.LOGIN", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void createAccountOpensThisAppsSignUp() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Create account starts the personal sign-up and finishes the login screen.
        login.findViewById(R.id.stencil__authenticator_login_create_account_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupPersonalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        SignupPersonalActivity signup = Robolectric.buildActivity(SignupPersonalActivity.class, next).setup().get();
        ((EditText) signup.findViewById(R.id.stencil__signup_personal_firstname)).setText("Nur");
        ((EditText) signup.findViewById(R.id.stencil__signup_personal_lastname)).setText("Aziz");
        ((EditText) signup.findViewById(R.id.stencil__signup_personal_email)).setText("nur.aziz@example.com");
        ((Button) signup.findViewById(R.id.stencil__signup_personal_next)).performClick();

        // Next goes on to SignupActivity, carrying the typed e-mail in the "EMAIL" extra.
        Intent pin = shadowOf(signup).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("nur.aziz@example.com", pin.getStringExtra("EMAIL"));
    }
}
