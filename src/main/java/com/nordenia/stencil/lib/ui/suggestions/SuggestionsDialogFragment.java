/*
 * Dialog where the user types a suggestion and either sends it in the background or closes without
 * sending. Pressing send with a non-blank body shows the purchase notice when the purchase check
 * returns true. Otherwise it starts sendSuggestionsTask, which shows a progress dialog, sends the
 * text through the injected messages service, then logs the outcome and shows a success or error
 * alert. Close, or a positive click reported back by an alert, dismisses the dialog.
 */
package com.nordenia.stencil.lib.ui.suggestions;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;

import roboguice.fragment.RoboDialogFragment;

public class SuggestionsDialogFragment extends RoboDialogFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener  {

	private EditText 	bodyEditText;
	private Button 		sendBtn;
	private Button      closeBtn;
	
	/**
	 * Caller id given to every alert this dialog shows; onPositiveClick does not look at it.
	 */
	private static final int ALERT_SIMPLE = 1;
	
	@Inject
	private MessagesService messagesModule;
	
	@Inject
    private AuthenticatorService authenticatorService;
	
	@Inject
	TTAHelper ttaService;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // Drops the dialog frame; theme 0 keeps the default theme.
        setStyle(STYLE_NO_FRAME, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.stencil__dialogfragment_suggestions, container, false);
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
        super.onViewCreated(view, savedInstanceState);
        
    	bodyEditText 	= (EditText)view.findViewById(R.id.stencil__suggestions_edit);
        sendBtn 		= (Button)view.findViewById(R.id.stencil__suggestions_buttonsend);
        closeBtn 		= (Button)view.findViewById(R.id.stencil__suggestions_buttonclose);
    	
        // Both buttons share onClick, which tells them apart by identity.
        sendBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
	
    }	

	@Override
	public void onClick(View v) {
		// A body that is empty or only whitespace makes send do nothing, with no message to the
		// user.
		if ( bodyEditText.getText().toString().trim().length() > 0 ) {
				// send suggestion:
				if( v.equals(sendBtn) ){
					// Only a false result lets the suggestion be sent.
					if ( authenticatorService.validatePurchaseExpiration() ) {
						BaseFragmentActivity.notifyPurchase(); 
					}
					else {
							new sendSuggestionsTask().execute();
					}
				}			
		}
		
		// Checked apart from the text test, so close works even with an empty body.
		if ( v.equals(closeBtn) ) {
			nextActivity();
		}
	}
	
	/**
	 * Closes this dialog.
	 */
	private void nextActivity(){
		dismiss();
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the progress
	 * dialog is shown before sending and removed after it.
	 */
	private class sendSuggestionsTask extends AsyncTask<Void, Void, Void> {

		private String bodySuggestions;
		/**
		 * Result of sendSugesstions, set in the background and read in onPostExecute.
		 */
		private boolean send;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance( getString(R.string.stencil__processing));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The text is read when the task runs, not when send was pressed.
			bodySuggestions = bodyEditText.getText().toString();
			send = messagesModule.sendSugesstions(bodySuggestions);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A dialog closed or recreated while sending has no activity left to show the result.
			if (!isAdded())
				return;
			dismissDialogOnTop(progress);
			if (send) {
				ttaService.sendLog("UseFeature", "SendSuggestion", "", "", "", "");
				// This dialog is dismissed first; the alert is added through the activity's
				// fragment manager, so it still appears.
				nextActivity();

				DialogFragment alert = MyAlertDialogFragment.newInstance(
						ALERT_SIMPLE,
						getString(R.string.stencil__suggestions_sent), 
						getString(R.string.stencil__suggestions_thanks),
						getString(R.string.stencil__ok), 
						null
				); 
				
				showDialogOnTop(alert);
				
			} else {

				DialogFragment alert = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
						getString(R.string.stencil__dialog_Error),
						getString(R.string.stencil__leapcentralerror),
						getString(R.string.stencil__ok), 
						null); 
				showDialogOnTop(alert);

				// The error log carries the localized message text as its second field.
				ttaService.sendLog	(
										"Error", 
										getString(R.string.stencil__leapcentralerror), 
										"Suggestions", "", "", ""
					   );					
						
			}
		}

		protected final void showDialogOnTop(DialogFragment df) {
			// Needs an attached fragment, which the isAdded check in onPostExecute ensures on that
			// path.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Added with no container and a null tag, so the DialogFragment shows as its own
			// window.
			FragmentTransaction ft = fm.beginTransaction().add(df, null);  
			ft.commit();
		}

		protected final void dismissDialogOnTop(DialogFragment df) {
			df.dismiss();
		}


	}



	@Override
	public void onPositiveClick(int callerId) {
		nextActivity();
	}

	/**
	 * Negative clicks leave the dialog open.
	 */
	@Override
	public void onNegativeClick(int callerId) {
	}
		

}
