/*
 * Fetches the messages for the user from the authenticator after login and steps through them, one
 * dialog at a time over a splash layout, before opening the main activity. The message list and
 * the current index are shared state. onResume loads the list only while it is null, and state
 * saving stores both so a recreated activity resumes at the same message. Dialog callbacks move
 * the index forward or back and show the next message; when the index reaches the list size, the
 * main activity starts and this one finishes.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVO;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageToUserActivity
 * <br/>
 * Activity used to show the messages for the user one by one before opening the main activity.
 */
public class MessageToUserActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	private static final Logger LOG = LoggerFactory.getLogger(MessageToUserActivity.class);

	private static final int ALERT_READ = 1;
	private static final int ALERT_READ_BACK = 2;

	@Inject
	private AuthenticatorService authenticatorModule;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private FactoryMenu factoryMenu;
	
	private MessageForUserVOList currentMessages;
	/**
	 * The position is saved with the messages.
	 */
	private int indexMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.stencil__activity_splash);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onRestoreInstanceState runs before onResume, so a restored list prevents a second fetch.
		if(currentMessages==null) {
			doReadMessages();
		}
	}

	/**
	 * Restores the messages that were loaded before
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Messages were saved as an array and are copied back one by one into a new list; the
		// index defaults to 0 when missing.
		Object[] objects = (Object[]) savedInstanceState.getSerializable("currentMessages");
		if(objects != null) {
			currentMessages = new MessageForUserVOList();
			for(int i=0; i<objects.length;i++) {
				currentMessages.add((MessageForUserVO)objects[i]);
			}
			indexMessage = savedInstanceState.getInt("indexMessage", 0);
		}
	}

	/**
	 * Saves the loaded messages
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// If no list has loaded yet, size() throws, the exception is logged and neither key is
			// written, so a recreated activity fetches again.
			MessageForUserVO[] saveCurrentMessages = new MessageForUserVO[currentMessages.size()];
			for(int i=0; i<currentMessages.size();i++) {
				saveCurrentMessages[i] = currentMessages.get(i);
			}			
			outState.putSerializable("currentMessages", saveCurrentMessages);
			outState.putInt("indexMessage", indexMessage);
		} catch(Exception e) {
			LOG.error("Error saving instance", e);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the messages for the user
	 */
	private void doReadMessages() {
		final DialogFragment progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
		showDialogOnTop(progress);

		authenticatorModule.getMessagesToUser(new ReadMessagesToUserCallback() {
			@Override
			public void readMessagesToUserSuccessful(
					MessageForUserVOList messageForUserVOList) {
				dismissDialogOnTop(progress);
				currentMessages = messageForUserVOList;
				indexMessage=0;
				doShowNextMessage();
			}

			@Override
			public void readMessagesToUserFailed(LeapError error) {
				dismissDialogOnTop(progress);

				// If reading messages fail show none
				currentMessages = new MessageForUserVOList();
				indexMessage=0;
				doShowNextMessage();
			}
		});
	}

	private void doShowNextMessage() {
		int sizeCurrentMessages = currentMessages.size();
		// An empty list moves on at once, because index 0 equals size 0.
		if(indexMessage==sizeCurrentMessages) {
			doNextActivity();
		} else {
			String message = currentMessages.get(indexMessage).getMessageText();
			// The first message has only a positive button: Next, or Close if it is the only
			// message. Later ones use ALERT_READ_BACK, with Back as positive and Next or Close as
			// negative. With three messages, Next on 0 goes to 1, Back on 1 returns to 0, Next on
			// 1 goes to 2, and Close on 2 sets the index to 3 and leaves.
			if(indexMessage==0) {
				String buttonNextLabel;
				if(indexMessage == sizeCurrentMessages-1) {			
					buttonNextLabel = getString(R.string.stencil__close);
				} else {
					buttonNextLabel = getString(R.string.stencil__next);
				}
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_READ,getString(R.string.stencil__authenticator_gotmessages), 
						message, buttonNextLabel,null);
				showDialogOnTop(dialog);
			} else {
				String buttonBackLabel = getString(R.string.stencil__back);
				String buttonNextLabel = getString(R.string.stencil__next);
				if(indexMessage == sizeCurrentMessages-1) {
					buttonNextLabel = getString(R.string.stencil__close);
				} 
				DialogFragment dialogBack = MyAlertDialogFragment.newInstance(ALERT_READ_BACK,
						getString(R.string.stencil__authenticator_gotmessages), message, buttonBackLabel,buttonNextLabel);
				showDialogOnTop(dialogBack);
			}
		}
	}

	private void doNextActivity() {
		// Use the main activity class declared in metadata, if any
		Intent mainIntent = loadActivityFromMetadata(this, "com.nordenia.stencil.MainActivityClass");
		if (mainIntent == null) {
			mainIntent = new Intent(this, MainActivity.class);
		}

		mainIntent.putExtra("option", factoryMenu.getInitialItem());
		startActivity(mainIntent);
		finish();
	}

	@Override
	public void onPositiveClick(int id) {
		// Positive means Next or Close on the first dialog but Back on later ones, so the two ids
		// move the index in opposite directions.
		if (id == ALERT_READ) {
			indexMessage++;
			doShowNextMessage();
		} else if (id==ALERT_READ_BACK) {
			indexMessage--;
			doShowNextMessage();
		}
	}

	@Override
	public void onNegativeClick(int id) {
		if (id==ALERT_READ_BACK) {
			indexMessage++;
			doShowNextMessage();
		}
	}

	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}
}
