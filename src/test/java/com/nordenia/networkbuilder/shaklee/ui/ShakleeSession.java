package com.nordenia.networkbuilder.shaklee.ui;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.impl.TestLibrary;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.shaklee.ui.auth.LoginActivity;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.ShellSession;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * For this app's screen tests: starts the services as the splash screen does, logs in through
 * this app's login screen (which also subscribes the reference tables), opens a drawer item of the
 * main screen, and works the flows' pickers.
 */
public final class ShakleeSession {

    private ShakleeSession() {
    }

    public static void startServices() throws Exception {
        final AtomicBoolean started = new AtomicBoolean();
        ShellSession.injector().getInstance(DirectorService.class).start(new StartCallback() {
            @Override
            public void startSuccess() {
                started.set(true);
            }

            @Override
            public void startFailed(LeapError error) {
                throw new AssertionError("start failed: " + error);
            }
        });
        ShellSession.waitFor(started::get);
    }

    /** Starts the services and logs in on the login screen; the reference tables and products have synced when it returns. */
    public static void login(String email, String pin) throws Exception {
        startServices();
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.stencil__authenticator_login_username_edit)).setText(email);
        typePin(login.findViewById(R.id.stencil__authenticator_login_pin_edit), pin);
        ShellSession.waitFor(login::isFinishing);
        ShellSession.waitFor(() -> prefs("jsonzips").contains("Postal_Code") && prefs("jsonbank").contains("Name") && products() > 0
                && TestLibrary.idle());
    }

    /** Taps the action bar's next (or finish) button. */
    public static void next(MainActivity main) throws Exception {
        main.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
        ShellSession.waitFor(() -> true);
    }

    /** The main screen as the app opens it (on the catalogs), then a tap on a drawer item (5 my order, 6 enroll promoter). */
    public static MainActivity main(int item) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_OPTION, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // the drawer's first row is its header
        drawer.performItemClick(null, item + 1, item + 1);
        ShellSession.waitFor(() -> true);
        return main;
    }

    /** Waits until the main screen shows a fragment of this class, and answers it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(final MainActivity main, final Class<T> type) throws Exception {
        ShellSession.waitFor(() -> {
            main.getSupportFragmentManager().executePendingTransactions();
            Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return type.isInstance(fragment) && fragment.getView() != null;
        });
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a picker and the entry showing this text in its list. */
    public static void pick(View root, int pickerId, String text) throws Exception {
        final PopupEditAdapter picker = (PopupEditAdapter) root.findViewById(pickerId);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShellSession.waitFor(() -> true);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        int position = position(list.getListView().getAdapter(), text);
        assertTrue(text + " is not offered", position >= 0);
        list.getListView().performItemClick(null, position, position);
        ShellSession.waitFor(() -> true);
    }

    /** What a picker's list offers, as a tap shows it (the list is then cancelled). */
    public static List<String> offers(View root, int pickerId) throws Exception {
        root.findViewById(pickerId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShellSession.waitFor(() -> true);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            offered.add(String.valueOf(list.getListView().getAdapter().getItem(i)));
        }
        list.cancel();
        ShellSession.waitFor(() -> true);
        return offered;
    }

    /** Taps the PIN's first box, then types the digits. */
    public static void typePin(View pinView, String pin) {
        pinView.findViewById(R.id.stencil__edittext1).requestFocus();
        ShellSession.typePin(pinView, pin);
    }

    /** Types key by key, for fields that format as the user types. */
    public static void typeKeys(View root, int id, String text) {
        EditText field = (EditText) root.findViewById(id);
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static int position(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static int products() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                new StencilContentUri(RuntimeEnvironment.getApplication()).getProductPriceUri(), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static String prefs(String key) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(key, "");
    }
}
