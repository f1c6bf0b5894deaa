package com.nordenia.leaplibrary.commons.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network. It needs the context given at library startup;
 * without one, no network is reported.
 */
public class DeviceConnection {

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static boolean networkReachable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean networkWifiReachable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
