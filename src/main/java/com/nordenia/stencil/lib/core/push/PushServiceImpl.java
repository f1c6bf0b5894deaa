/*
 * Gets a Google Cloud Messaging registration token when a user logs in and keeps it in the
 * "Session" shared preferences. The token is saved together with the subscriber it was taken for.
 * On each login the saved subscriber is compared with the one just logged in, and a background
 * task registers again when they differ or no token is saved. The task stores the new token and
 * sends it to the server with UtilityServiceImpl. If that send fails, it removes the saved token
 * so the next login tries again.
 */
package com.nordenia.stencil.lib.core.push;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.UtilityServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;

import java.io.IOException;

public class PushServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements PushService {

	private static final int PRIORITY = 1;
	
	/**
	 * This field is static, so every instance shares it; notifyLogin sets it, and
	 * getRegistrationId compares it with the saved subscriber.
	 */
	private static String SUBSCRIBER_ID = "";
	private static final String EXTENSIONKEY_PUSH_SUBSCRIBER_ID = "push_subscriber_id";
	private static final String EXTENSIONKEY_PUSH_REG_ID = "push_reg_id";
	
	@Inject private MobileLibraryManager mobileLibrary;
	@Inject private Context ctx;
	
	@Inject
	public PushServiceImpl(DirectorService director, Application app) {
		// The module goes to the director with priority 1 when it is constructed, so creating an
		// instance is enough to register it.
		super(PRIORITY);
		director.addModule(this);
	}

	@Override
	public String getRegistrationId() throws LeapException {
		// Returns "" unless the token was saved for the subscriber now logged in; for example, a
		// token saved for A followed by a login as B gives "", and notifyLogin then registers
		// again.
		String registeredUser = ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).getString(EXTENSIONKEY_PUSH_SUBSCRIBER_ID, "");
		if(!SUBSCRIBER_ID.equals(registeredUser))
			return "";
		return ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).getString(EXTENSIONKEY_PUSH_REG_ID, "");
	}

	private void setRegistrationId(String regid) throws LeapException {
		// The subscriber saved here comes from the profile service, not from SUBSCRIBER_ID; the
		// two must match for getRegistrationId to return the token later.
		String subscriber = mobileLibrary.getProfileService().getCurrentSubscriber();
		ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString(EXTENSIONKEY_PUSH_REG_ID, regid).commit();
		ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString(EXTENSIONKEY_PUSH_SUBSCRIBER_ID, subscriber).commit();
	}
	
	@Override
	public void prepare() {
		
	}

	@Override
	public void executePoissonPill(String subscriberId) {
	}

	@Override
	public void notifyLogin(String subscriberId) {
		SUBSCRIBER_ID = subscriberId;
		String regId=null;
		try {
			regId=getRegistrationId();
		} catch (LeapException e) {
			e.printStackTrace();
		}
		if(regId.equals("")){
			// Registration makes a blocking network call, so it runs in an AsyncTask off the main
			// thread.
			new TareaRegistroGCM().execute();
		}
	}
	
	private class TareaRegistroGCM extends AsyncTask<Void, Integer, String> {
		
		protected static final String TAG = "TareaRegistroGCM";
		private Exception exception = null;
		
        @Override
        protected String doInBackground(Void... arg0) {
            String projecyId = ctx.getResources().getString(R.string.GCM_PROJECT_ID);
            String regid="";
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);                
                // register blocks until the token arrives and throws IOException on failure, which
                // skips both the save and the server call below.
                regid = gcm.register(projecyId);
                try {
                	setRegistrationId(regid);
				} catch (LeapException e) {
					exception = e;
					e.printStackTrace();
				}
                
                UtilityServiceImpl uService = new UtilityServiceImpl();
                try {
					uService.registerPushToken(regid);
				} catch (LeapException e) {
					exception = e;
					// If the server rejects the token, only the saved token is removed; the saved
					// subscriber id stays, and the next login still sees "" and registers again.
					ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().remove(EXTENSIONKEY_PUSH_REG_ID).commit();
				}
            } catch (IOException ex) {
            	exception = ex;
            	ex.printStackTrace();
            }
            return regid;
        }
         
        @Override
        protected void onPostExecute(String resultado) {
        	if (exception != null) {
		   		if (exception instanceof LeapException) {
		   			exception.printStackTrace();
				} else {
					exception.printStackTrace();
				}
			}
        }        
    }
}
