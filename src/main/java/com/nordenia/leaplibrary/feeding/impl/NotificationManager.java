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
 * default) it tells nothing.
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

	/**
	 * Runs for the life of the process (a thread starts once), so a later startup's setting takes
	 * effect; while the setting is "-1" it looks again every minute.
	 */
	@Override
	public void run() {
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		while (true) {
			try {
				String sleepTime = FeedingModuleFactory.getInstance().getSleepTimeForSizeNotifications();
				boolean off = sleepTime == null || sleepTime.equals("-1");
				Thread.sleep(off ? 60000 : Long.parseLong(sleepTime));
				if (off) {
					continue;
				}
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
