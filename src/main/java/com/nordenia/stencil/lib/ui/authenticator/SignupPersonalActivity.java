/*
 * Second sign-up step: collects first name, last name and email in validated fields and hands them
 * on to SignupActivity. onCreate locks orientation, reads an optional security code and prefill
 * values from the launching intent, and wires the next and back buttons. The next button runs
 * check, which validates every field and focuses the first invalid one; doSignup forwards the
 * three values plus the security code only when none fail, then finishes. Back, by button or
 * system key, returns to SecurityCodeActivity.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

/**
 * <p>
 * Sign up step that requests the user's personal data (firstname,
 * lastname and email).
 * </p>
 * 
 * @category Activities
 */
public class SignupPersonalActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Bound in onCreate; every later method relies on onCreate having run.
     */
    private PopupEditText firstNameEdit = null;
    private PopupEditText surNameEdit = null;
    private PopupEditText emailEdit = null;
    private Button signupPersonalNextBtn = null;
    /**
     * Stays null when the launching intent has no securityCode extra, and is forwarded to the next
     * step either way.
     */
    private String securityCode;
    
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isTablet comes from the base activity: tablets are pinned to landscape, phones to
        // portrait.
        if( isTablet )
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.stencil__activity_authenticator_signup_personal);
        
        Intent intent = getIntent();
        if( intent != null )
        {
            if( intent.hasExtra("securityCode") )
            {
                this.securityCode = intent.getStringExtra("securityCode");
            }
        }

        firstNameEdit = (PopupEditText) findViewById(R.id.stencil__signup_personal_firstname);
        surNameEdit = (PopupEditText) findViewById(R.id.stencil__signup_personal_lastname);
        emailEdit = (PopupEditText) findViewById(R.id.stencil__signup_personal_email);
        signupPersonalNextBtn = (Button) findViewById(R.id.stencil__signup_personal_next);
        signupPersonalNextBtn.setOnClickListener(this);

        Resources res = getResources();
        // Each validator gets a required and an invalid message, so empty and malformed input
        // report different errors.
        firstNameEdit.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
        surNameEdit.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
        emailEdit.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
        // Prefill the fields from the extras
        Bundle extras = getIntent().getExtras();
        // These keys match the ones doSignup writes, so extras carrying earlier values refill the
        // form.
        if (extras != null) {
            String firstName = extras.getString("FIRST_NAME");
            String lastName = extras.getString("LAST_NAME");
            String email = extras.getString("EMAIL");
            firstNameEdit.setText(firstName);
            surNameEdit.setText(lastName);
            emailEdit.setText(email);
        }
        
        // Setup back button
        Button backBtn = (Button) findViewById(R.id.stencil__back_button);
        // The back button is optional in the layout; without it only the system back key cancels.
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    doCancel();
                }
            });
        }
        
        // Setup version info
        TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
        if( tvVersion != null )
        {
            // If the package lookup fails, the label keeps the text the layout gives it.
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        doCancel();
    }

    /**
     * Paired with trackActivityStop in onStop, so each visible period is reported as one start and
     * one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Session start
        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Session end
        mobileLibraryManager.trackActivityStop(this);
    }

    public void onClick(View view) {
        if (view.equals(signupPersonalNextBtn)) {
            doSignup();
        }
    }

    public void doSignup() {
        // check returns true when at least one field failed, so nothing is sent until all three
        // pass.
        boolean errors = check(true);
        if (!errors) {  
            // All fields are correct
            Bundle outState = new Bundle();
            outState.putString("FIRST_NAME", firstNameEdit.getText().toString());
            outState.putString("LAST_NAME", surNameEdit.getText().toString());
            outState.putString("EMAIL", emailEdit.getText().toString());
            outState.putString("securityCode", this.securityCode);

            final Intent intent = new Intent(this, SignupActivity.class);
            intent.putExtras(outState);            
            startActivity(intent);
            // Finishing takes this step off the back stack, so the next screen does not return
            // here.
            finish();
        }
    }

    public void doCancel() {
        // Cancelling drops the typed values and restarts at the security code step.
        startActivity(new Intent(this, SecurityCodeActivity.class));
        finish();
    }

    /**
     * Builds an alert fragment with an error title, the given message and an OK button, and shows
     * it through showDialogOnTop.
     */
    private void showError(String error) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                0, 
                getString(R.string.stencil__dialog_Error), 
                error, 
                getString(android.R.string.ok), 
                null);
        
        showDialogOnTop(dialog);
    }

    /**
     * Fields are validated in screen order until the first failure, which leaves i one past the
     * failing field. Example: a valid first name and an invalid last name give i = 2, so fields[1]
     * takes focus and the email is still validated at j = 2, letting it show its own error too.
     */
    private boolean check(boolean takeFocus) {
        boolean res = true;
        PopupEditText[] fields = { firstNameEdit, surNameEdit, emailEdit };
        int i = 0;
        while (i < fields.length && res) {
            res = fields[i++].validate();
        }
        if (!res) {
            if (takeFocus) {
                fields[i - 1].requestFocus();
            }
            for (int j = i; j < fields.length; j++) {
                fields[j].validate();
            }
        }
        // Inverted result: true means at least one field has an error.
        return !res;
    }
    
    /**
     * This screen has no navigation drawer.
     */
    @Override
    public DrawerLayout getDrawerLayout()
    {
        return null;
    }
}
