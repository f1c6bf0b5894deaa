package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.log.Logger;

/**
 * Tells the listeners, every "sleeptimeforsizenotifications" milliseconds, how much the current
 * subscriber still has to download (total size and number of assets). With the setting "-1" (the
 * default) it tells nothing and ends.
 */
public class NotificationManager extends Thread {

	private static NotificationManager instance;

	private NotificationManager() {
		super("NotificationManager");
		setDaemon(true);
	}

	public static synchronized NotificationManager getInstance() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}

	@Override
	public void run() {
		String sleepTime = FeedingModuleFactory.getInstance().getSleepTimeForSizeNotifications();
		if (sleepTime == null || sleepTime.equals("-1")) {
			return;
		}
		long sleep = Long.parseLong(sleepTime);
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		while (true) {
			try {
				Thread.sleep(sleep);
				SharedPreferences session = MobileLibraryFactory.getInstance().getContext()
						.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String subscriberId = session.getString("currentSubscriber", null);
				if (subscriberId != null) {
					FeedServiceSync.getInstance().notifyDownloadSize(
							assetDownloadDAO.sumAssetsSize(subscriberId), assetDownloadDAO.countAssets(subscriberId));
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}
}
