/*
 * First screen of a process start: it starts the library through the director in a background task
 * while a progress fragment is shown, then opens the host package's login action. A static flag in
 * ApplicationBack lets this run only once per process. A failed start is shown in a dialog with
 * the error's code, domain and description.
 */
package com.nordenia.stencil.lib.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

public class SplashActivity extends BaseFragmentActivity {

    @Inject
    private Application application;

    @Inject
    private DirectorService director;

    /**
     * Created in onCreate before the task runs, then shown in onPreExecute and dismissed in
     * onPostExecute, so it must exist before execute is called.
     */
    private DialogFragment progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ApplicationBack.init is static. Only the first creation in a process starts the library;
        // any later creation exits the process. A rotation creates none, since the manifest has
        // this activity handle orientation changes itself.
        if(!ApplicationBack.init) {
            ApplicationBack.init = true;
                setContentView(R.layout.stencil__activity_splash);
        progress = MyProgressDialogFragment.newInstance(
                getString(R.string.stencil__stencil_vanilla_starting));
        new StartTask().execute();
        }else{
            System.exit(0);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return null;
    }

    private class StartTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set by either start callback; the worker thread checks it at intervals of up to 100 ms.
         */
        private Boolean started = false;

        private boolean startedSuccessful;

        private LeapError startedError;

        @Override
        protected void onPreExecute() {
            SplashActivity.this.showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            director.start(new StartCallback() {
                @Override
                public void startSuccess() {
                    startedSuccessful = true;
                    synchronized (started) {
                        started = true;
                    }
                }

                @Override
                public void startFailed(LeapError error) {
                    startedError = error;
                    synchronized (started) {
                        started = true;
                    }
                }
            });

            // The loop exits only after a callback has set started; interrupts are ignored, so the
            // thread keeps waiting.
            while (true) {
                synchronized (started) {
                    if (started) {
                        break;
                    }
                    try {
                        started.wait(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SplashActivity.this.dismissDialogOnTop(progress);
            if (startedSuccessful) {
                // An implicit intent whose action is the package name plus ".STENCIL.LOGIN"; an
                // activity must declare that action or startActivity fails.
                Intent intent = new Intent();
                //AUTHENTICATOR_ACTION
                intent.setAction(getApplicationContext().getPackageName()+".STENCIL.LOGIN");

                // TO_LOAD in the "loadResources" preferences is set true with a synchronous
                // commit, so it is written before the login screen starts.
                application.getSharedPreferences("loadResources", Context.MODE_PRIVATE).edit().putBoolean("TO_LOAD",true).commit();;
                startActivity(intent);
                SplashActivity.this.finish();

            } else {
                // On failure the dialog replaces the hand-off, and the splash activity stays open
                // behind it.
                String str = startedError.getCode() + " - " + startedError.getDomain();
                DialogUtil.closeDialog(SplashActivity.this, str,
                        startedError.getDescription()).show();
            }
        }

    }

}
