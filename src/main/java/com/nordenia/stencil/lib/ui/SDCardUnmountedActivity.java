/*
 * Screen shown while external storage is unavailable. On start, if the library is initialized, a
 * background task stops it through the director and blocks its worker thread until a callback
 * reports the result, with a non-cancelable progress dialog shown meanwhile. A failure is shown in
 * a dialog with the error's code, domain and description. The buttons close the screen or open
 * storage settings, and when storage is reported mounted again, the app restarts at
 * SplashActivity.
 */
package com.nordenia.stencil.lib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

import roboguice.inject.InjectView;

public class SDCardUnmountedActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * The ids are the platform's generic button ids, so the layout must declare its buttons with
     * them.
     */
    @InjectView(android.R.id.button1)
    private Button closeBtn;

    @InjectView(android.R.id.button2)
    private Button mountBtn;

    @Inject
    private DirectorService director;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__activity_sdcardunmounted);
        closeBtn.setOnClickListener(this);
        mountBtn.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stop only runs when the library is initialized, while activity tracking starts
        // either way and is paired with onStop.
        if (mobileLibraryManager.isInitialized()) {
            new StopTask().execute();
        }
        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);
    }

    @Override
    protected void notifyExternalStorageChange(boolean ejected) {
        if (!ejected) {
            // Going through the splash screen runs the startup sequence again once storage is
            // back.
            Intent splashActivity = new Intent(this, SplashActivity.class);
            startActivity(splashActivity);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(closeBtn)) {
            finish();
        } else if (view.equals(mountBtn)) {
            // Tries memory card settings first, then internal storage settings, and shows a toast
            // only when neither screen exists.
            try {
                startActivity(new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS));
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(this, R.string.stencil__activity_not_found, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    private class StopTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set by either callback; the worker thread checks it at intervals of up to 100 ms.
         */
        private Boolean down = false;

        private Dialog dialog;

        private boolean shuttingDownSuccessful;

        private LeapError downError;

        @Override
        protected void onPreExecute() {
            // XXX use shared dialog creation instead
            dialog = ProgressDialog.show(SDCardUnmountedActivity.this, "Shutdown",
                    "Shutdown mobile library", true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            director.stop(new StopCallback() {
                @Override
                public void stopSucessful() {
                    shuttingDownSuccessful = true;
                    synchronized (down) {
                        down = true;
                    }
                }

                @Override
                public void stopFailed(LeapError error) {
                    downError = error;
                    synchronized (down) {
                        down = true;
                    }
                }
            });
            // The loop exits only after a callback has set down; interrupts are ignored, so the
            // thread keeps waiting.
            while (true) {
                synchronized (down) {
                    if (down) {
                        break;
                    }
                    try {
                        down.wait(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            if (!shuttingDownSuccessful) {
                // On failure the error's code and domain form the dialog title and its description
                // forms the body.
                String str = downError.getCode() + " - " + downError.getDomain();
                DialogUtil.closeDialog(SDCardUnmountedActivity.this,
                        str, downError.getDescription()).show();
            }
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // This screen has no drawer.
        return null;
    }
}
