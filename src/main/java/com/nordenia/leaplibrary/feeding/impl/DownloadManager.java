/*
 * Keeps a persistent queue of asset downloads for subscribed feeds and works through it on one
 * background thread. processQueue turns each incoming feed entry into a queued AssetDownload
 * record, merging it with any record already queued for the same feed, asset and subscriber, and
 * decides whether it may be downloaded. The DownloaderThread started by the singleton constructor
 * repeatedly takes the next pending record through getFromQueue, streams its file into a per-feed
 * directory on external storage, checks the MD5 checksum, then either finishes the record or
 * reschedules it with a rewritten CDN URL or a raised failure count. The volatile cancelDownload
 * flag and the pauseAllDownload flag, together with notify calls on the thread object, let callers
 * stop a transfer in progress and wake the sleeping worker. Progress, errors, cancellation and
 * conciliation are reported through FeedServiceSync.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.FileMD5Hash;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.communications.ComunicationFailure;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.util.encoders.Base64;

public class DownloadManager {
	/**
	 * Size of the read buffer in downloadFile; each read writes up to this many bytes and fires
	 * one progress notification, so a 3 MB file produces at least three notifications.
	 */
	private final int CHUNK_SIZE = 1024 * 1024; // 1MB

	/**
	 * Longest the worker waits when the queue yields nothing or downloads are cancelled; resume,
	 * pause, setPauseAllDownload and the feed update notifications wake it earlier.
	 */
	private static final int SLEEP_TIME = 300 * 1000; // milliseconds - 5
														// minutes - thread is
														// awake

	private static final String TAG = "DownloadManager";

	/**
	 * Created lazily by getInstance; creating it also starts the worker thread.
	 */
	private static DownloadManager instance = null;

	/**
	 * Volatile because caller threads write it while the worker reads it in its main loop and in
	 * the byte loop of downloadFile; setting it stops the current transfer after the chunk being
	 * read.
	 */
	private volatile boolean cancelDownload = false;

	private DownloaderThread thread = null;

	/**
	 * Read once in the constructor and used as a path segment under the app's external files
	 * folder in getFeedDirectory.
	 */
	private String applicationCode = null;

	private float currentProgress = 0;

	/**
	 * When non-null, getFromQueue only takes pending downloads of this feed; set by
	 * notityStartUpdateFeed and cleared by notityStopUpdateFeed.
	 */
	private String updatingFeed;

	/**
	 * A record whose failedCount is above this value is no longer attempted: the worker finishes
	 * it, and the error handlers mark it not downloadable once the count passes it.
	 */
	private static final int MAX_RETRIES = 10;

	/**
	 * While true, getFromQueue returns null without touching the database, so the worker only
	 * sleeps.
	 */
	private boolean pauseAllDownload = false;

	/**
	 * Monitor used by processQueue so that entries are merged into the queue one at a time.
	 */
	private Boolean locked = true;
	
	/**
	 * Policy read from FeedingModuleFactory: when true, records with an empty checksum are still
	 * downloaded, MD5 verification is skipped for them and their URL is rewritten to the
	 * alternative CDN before the first attempt.
	 */
	private boolean ignoreEmptyChecksum = false;

	/**
	 * Host marker; only URLs containing it can be rewritten by generateAlternativeCDN to the host
	 * stored under "alternativeCDN" in the Session preferences.
	 */
	private static final String INITIAL_CDN_URL = "cdn.softlayer.net";

	// SINGLETON
	private DownloadManager() {
		// Both the application code and the checksum policy are read before the thread starts,
		// because the worker needs them as soon as it runs.
		applicationCode = MobileLibraryFactory.getInstance()
				.getApplicationCode();
		FeedingModuleFactory feedFactory = FeedingModuleFactory.getInstance();
		ignoreEmptyChecksum = feedFactory.ignoreNochecksumDowns();
		// The worker starts at once, so the first getInstance call begins draining any records
		// left in the queue.
		thread = new DownloaderThread();
		thread.start();
	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Builds a queue record from the entry (feed, asset, URL, size, flags, subscriber and the
	 * serialised entry), merges it with any queued record for the same asset, works out its
	 * downloadable flag and saves it. Entries with action 2 or 3 and no queued record are applied
	 * and notified at once without being queued.
	 */
	public void processQueue(FeedEntry feedUpdate, boolean optimized) {
		synchronized (locked) {
			try {
				Context context = MobileLibraryFactory.getInstance()
						.getContext();
				SharedPreferences preferences = context.getSharedPreferences(
						"Session", Context.MODE_PRIVATE);
				// The subscriber comes from the "Session" preferences and may be null; it is
				// stored on the record so queue lookups stay per subscriber.
				String currentSubscriber = preferences.getString(
						"currentSubscriber", null);

				AssetDAOImpl assetDAO = new AssetDAOImpl();
				AssetDownload assetDownloadReturn = new AssetDownload();
				assetDownloadReturn.feedId = feedUpdate.getFeedId();
				assetDownloadReturn.assetId = feedUpdate.getAssetContent().assetId;
				assetDownloadReturn.checkIn = new Date().getTime();
				assetDownloadReturn.failedCount++;
				assetDownloadReturn.url = feedUpdate.getAssetContent().remoteUrl;
				assetDownloadReturn.onDemand = feedUpdate.getAssetContent().downloadOnlyOnDemmand ? 1
						: 0;
				assetDownloadReturn.subscriberId = currentSubscriber;
				assetDownloadReturn.onlyWifi = feedUpdate.getAssetContent().downloadOnlyOnWifi ? 1
						: 0;
				assetDownloadReturn.optimized = optimized;
				assetDownloadReturn.size = feedUpdate.getAssetContent().fileLength;
				String checksum = feedUpdate.getAssetContent().checksum;
				// The literal text "null" is treated as a missing checksum, so later checks see an
				// empty string.
				if (checksum.equals("null")) {
					checksum = "";
				}
				assetDownloadReturn.checksum = checksum;
				// The whole entry is serialised with writeObject and Base64-encoded into the
				// record so the worker, conciliateFeed and processAssetDownload can rebuild it
				// later with readObject.
				ByteArrayOutputStream baosUpdate = new ByteArrayOutputStream();
				DataOutputStream dosUpdate = new DataOutputStream(baosUpdate);
				feedUpdate.writeObject(dosUpdate);
				dosUpdate.close();
				byte[] dataUpdateSave = baosUpdate.toByteArray();
				assetDownloadReturn.feedEntry = new String(
						Base64.encode(dataUpdateSave));
				AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();

				AssetDownload assetDownloadQueue = assetDownloadDAO
						.getAssetDownload(feedUpdate.getFeedId(), feedUpdate
								.getAssetContent().assetId,
								currentSubscriber);
				// An existing record for the same feed, asset and subscriber is merged; the merge
				// may return null, meaning nothing new should be queued.
				if (assetDownloadQueue != null) {
					assetDownloadReturn = processAssetDownload(
							assetDownloadReturn, assetDownloadQueue);
				} else {
					// actions 2 and 3 are processed directly, without download
					if (feedUpdate.getAssetContent().getAction() == 2
							|| feedUpdate.getAssetContent().getAction() == 3) {
						assetDAO.process(feedUpdate, currentSubscriber);
						UpdateFeedManager.getInstance().notifyFeedEntry(
								feedUpdate);
						// Returning here skips the queue save, so no record is stored for this
						// entry.
						return;
					}
				}
				// A null merge result means the queued record was already finished by
				// processAssetDownload and nothing replaces it.
				if (assetDownloadReturn == null) {
					return;
				}

				// Check if it is a free Content
				String autoAcceptOnDemand = preferences.getString(
						"autoAcceptOnDemand", "false");
				boolean accessible = feedUpdate.getAssetContent().accessible;
				// Boolean.parseBoolean is true only for "true" in any letter case; with
				// auto-accept on, accessible content is downloadable even without a checksum.
				if (Boolean.parseBoolean(autoAcceptOnDemand) && accessible) {
					assetDownloadReturn.downloable = true;
				} else {
					// Check if it is a downloadable content
					if ((assetDownloadReturn.checksum != null && !assetDownloadReturn.checksum
							.equals("")) || ignoreEmptyChecksum) {
						// Otherwise a non-empty checksum (or the ignore policy), accessibility and
						// AssetDAOImpl.isDownloable must all hold; a record that fails is still
						// saved, only with the flag false.
						assetDownloadReturn.downloable = accessible
								&& assetDAO
										.isDownloable(
												feedUpdate,
												currentSubscriber,
												feedUpdate.getAssetContent().downloadOnlyOnDemmand);
					} else {
						// jump the download item
						assetDownloadReturn.downloable = false;
					}
				}

				// Emptiness is checked before saving: into an empty queue every record is saved,
				// into a non-empty one a record whose entry has action 2 is dropped.
				boolean queueEmpty = assetDownloadDAO.isEmpty();
				if (assetDownloadReturn != null) {
					assetDownloadReturn.subscriberId = currentSubscriber;
					if (queueEmpty) {
						assetDownloadDAO.save(assetDownloadReturn);
					} else {
						if (feedUpdate.getAssetContent().action != 2) {
							assetDownloadDAO.save(assetDownloadReturn);
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged and swallowed, so the caller is not told that the entry
				// was not queued.
				Logger.log(1, this, e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each pending download of the feed, uses a file already on disk whose MD5 matches: the
	 * record is finished, the entry processed and listeners told of the conciliation. A missing
	 * .zip with a checksum is handed to confirmConciliationDownload, and the record is finished
	 * when that returns false. Afterwards the feed's conciliate flag is cleared and the worker
	 * resumed.
	 */
	public void conciliateFeed(String feedId) {
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		try {
			Context context = MobileLibraryFactory.getInstance().getContext();
			SharedPreferences preferences = context.getSharedPreferences(
					"Session", Context.MODE_PRIVATE);
			String currentSubscriber = preferences.getString(
					"currentSubscriber", null);
			ArrayList<AssetDownload> feedPendingDownload = assetDownloadDAO
					.getFeedPendingDownload(feedId);
			for (AssetDownload assetDownload : feedPendingDownload) {
				// The path comes from the public getFeedDirectory, which takes the optimized flag
				// from the stored StatusFeed.
				File file = new File(
						getFeedDirectory(feedId, currentSubscriber),
						assetDownload.assetId);
				FeedEntry feedEntry = new FeedEntry();
				byte[] data = Base64.decode(assetDownload.feedEntry);
				ByteArrayInputStream baos = new ByteArrayInputStream(data);
				DataInputStream dos = new DataInputStream(baos);
				feedEntry.readObject(dos);
				dos.close();
				// The local path is set before any notification so listeners receive the on-disk
				// location.
				feedEntry.getAssetContent().setContentPath(
						file.getAbsolutePath());
				if (file.exists()) {
					// check MD5
					String currentCheckSum = FileMD5Hash.getMD5Checksum(file
							.getAbsolutePath());
					// On a mismatch the record stays pending and the worker downloads it again
					// later.
					if (currentCheckSum.equals(assetDownload.checksum)) {
						assetDownloadDAO.finishDownload(assetDownload);
						AssetDAOImpl dao = new AssetDAOImpl();
						dao.process(feedEntry, currentSubscriber);
						// notify the listeners about the conciliated file.
						Feed feed = new Feed();
						SubscribedFeedDAO feedDAO = new SubscribedFeedDAOImpl();
						feed = feedDAO.find(feedId, currentSubscriber);
						FeedVO feedVO = feed.toVO();
						FeedServiceSync.getInstance().notifyConciliation(
								feedEntry.toVO(), feedVO);
					}
				} else {
					// Lower-casing with the default locale lets ".ZIP" match as well.
					String loweredPath = file.getPath().toLowerCase(
							Locale.getDefault());
					if (loweredPath.endsWith(".zip")) {
						if (assetDownload.checksum != null) {
							AssetContent ac = feedEntry.getAssetContent();
							AssetContentVO assetContentVO = ac
									.toVO();
							Feed updateFeed = new Feed();
							SubscribedFeedDAO feedDAO = new SubscribedFeedDAOImpl();
							updateFeed = feedDAO.find(feedId, currentSubscriber);
							FeedVO feedVO = updateFeed.toVO();
							boolean wasUnzipped = FeedServiceSync
									.getInstance()
									.confirmConciliationDownload(assetContentVO,
											feedVO);
							if (!wasUnzipped) {
								assetDownloadDAO.finishDownload(assetDownload);
							}
						}
					}
				}
			}
			// discard the feed mark to reconciliation
			StatusFeedDAO feedStatusDAO = new StatusFeedDAOImpl();
			// Cleared only after the loop; resume then resets cancelDownload and wakes the worker.
			StatusFeed statusFeed = feedStatusDAO.find(feedId);
			statusFeed.conciliate = false;
			feedStatusDAO.save(statusFeed);
			resume();
		} catch (Exception e) {
			// An exception anywhere leaves the conciliate flag set and the worker not resumed.
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the stored entry, downloads the file, verifies its MD5 and either finishes the
	 * record or reschedules it. Each failure path first tries generateAlternativeCDN: with a
	 * rewritten URL only the URL is saved and the next pass retries without counting a failure;
	 * without one, checkIn is refreshed and, except for timeouts, failedCount is raised.
	 */
	private void processDownload(AssetDownload assetDownload) throws Exception {
		Log.d(TAG, ">>> processDownload(): " + assetDownload.assetId);
		AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
		UpdateFeedManager feedManager = UpdateFeedManager.getInstance();
		Context context = MobileLibraryFactory.getInstance().getContext();
		SharedPreferences preferences = context.getSharedPreferences("Session",
				Context.MODE_PRIVATE);
		String currentSubscriber = preferences.getString("currentSubscriber",
				null);
		AssetDAOImpl dao = new AssetDAOImpl();
		FeedEntry feedEntry = new FeedEntry();
		String alternativeURL = null;
		try {
			byte[] data = Base64.decode(assetDownload.feedEntry);
			ByteArrayInputStream baos = new ByteArrayInputStream(data);
			DataInputStream dos = new DataInputStream(baos);
			feedEntry.readObject(dos);
			dos.close();
			// Under the ignore policy an empty checksum makes the URL rewrite happen before the
			// first attempt, and the rewritten URL is saved on the record.
			if (ignoreEmptyChecksum) {
				if (!assetDownload.checksum.equals("")) {
					// download the zip file
					downloadFile(assetDownload.url, assetDownload.feedId,
							assetDownload.assetId, feedEntry, currentSubscriber);
				} else {
					String softLayer = preferences.getString("alternativeCDN",
							null);
					String originalURL = assetDownload.url;
					alternativeURL = generateAlternativeCDN(softLayer,
							originalURL);
					if (alternativeURL != null) {
						assetDownload.url = alternativeURL;
						assetDownloadDAO.save(assetDownload);
					} else {
						alternativeURL = assetDownload.url;
					}
					// download the zip file
					downloadFile(alternativeURL, assetDownload.feedId,
							assetDownload.assetId, feedEntry, currentSubscriber);
				}
			} else {
				if (!assetDownload.checksum.equals("")) {
					// download the zip file
					downloadFile(assetDownload.url, assetDownload.feedId,
							assetDownload.assetId, feedEntry, currentSubscriber);
				}
			}
			// check MD5
			String cFeedId = feedEntry.getFeedId();
			File file = getFeedDirectory(cFeedId, currentSubscriber,
					assetDownload.optimized);
			String name = feedEntry.getAssetContent().getName();
			File feedFile = new File(file, name);
			feedEntry.getAssetContent().setContentPath(
					feedFile.getAbsolutePath());
			String feedContentMD5 = "";
			// With an empty checksum under the ignore policy the hash is set equal to the
			// checksum, so the comparison succeeds without reading the file.
			if (assetDownload.checksum.equals("") && ignoreEmptyChecksum) {
				feedContentMD5 = assetDownload.checksum;
			} else {
				feedContentMD5 = FileMD5Hash.getMD5Checksum(feedFile
						.getAbsolutePath());
			}
			// In conciliation mode a mismatch still counts as success; otherwise the partial file
			// is deleted and the record rescheduled.
			if (!feedContentMD5.equals(assetDownload.checksum)
					&& !MobileLibraryFactory.getInstance()
							.isConciliationMode()) {
				if (feedFile.exists()) {
					feedFile.delete();
				}
				// A cancelled transfer leaves the record unchanged, so it is retried after resume.
				if (!cancelDownload) {
					String softLayer = preferences.getString("alternativeCDN",
							null);
					String originalURL = assetDownload.url;
					alternativeURL = generateAlternativeCDN(softLayer,
							originalURL);
					if (alternativeURL != null) {
						assetDownload.url = alternativeURL;
						assetDownloadDAO.save(assetDownload);
					} else {
						// With no alternative URL the record is marked not downloadable and its
						// checkIn refreshed.
						assetDownload.checkIn = new Date().getTime();
						assetDownload.downloable = false;
						assetDownloadDAO.save(assetDownload);
					}
				}
			} else {
				// Success: the record leaves the queue, the entry is applied only for managed
				// feeds and listeners are always notified.
				assetDownloadDAO.finishDownload(assetDownload);
				Log.d(TAG, ">>> finishDownload(): " + assetDownload.assetId);
				SubscribedFeedDAO feedDAO = new SubscribedFeedDAOImpl();
				Feed updateFeed = feedDAO.find(cFeedId, currentSubscriber);
				if (updateFeed.isManaged())
					dao.process(feedEntry, currentSubscriber);

				// notify feed entry
				feedManager.notifyFeedEntry(feedEntry);
			}
		} catch (HttpException e) {
			Logger.log(1, this, e.toString());
			// A 408 timeout never raises failedCount, so the record is retried indefinitely; any
			// other HttpException code leaves the record untouched.
			if (e.gerErrorCode() == 408) {
				// retry
				String softLayer = preferences.getString("alternativeCDN",
						null);
				String originalURL = assetDownload.url;
				alternativeURL = generateAlternativeCDN(softLayer, originalURL);
				if (alternativeURL != null) {
					assetDownload.url = alternativeURL;
					assetDownloadDAO.save(assetDownload);
				} else {
					assetDownload.checkIn = new Date().getTime();
					assetDownloadDAO.save(assetDownload);
					if (currentProgress > 0) {
						notifyDownloadError(processException(e), feedEntry,
								currentSubscriber);
					}
				}
			} else if (e.gerErrorCode() == 404) {
				// eliminate
				String softLayer = preferences.getString("alternativeCDN",
						null);
				// A 404 counts as a failure; once failedCount passes MAX_RETRIES (for example 10
				// becoming 11) the error is reported and the record marked not downloadable.
				String originalURL = assetDownload.url;
				alternativeURL = generateAlternativeCDN(softLayer, originalURL);
				if (alternativeURL != null) {
					assetDownload.url = alternativeURL;
					assetDownloadDAO.save(assetDownload);
				} else {
					assetDownload.checkIn = new Date().getTime();
					assetDownload.failedCount++;
					if (assetDownload.failedCount > MAX_RETRIES
							|| currentProgress > 0) {
						notifyDownloadError(processException(e), feedEntry,
								currentSubscriber);
						assetDownload.downloable = false;
					}
					assetDownloadDAO.save(assetDownload);
				}
			}
		} catch (FileNotFoundException e) {
			// Counted like a 404, but no error notification is sent even past the limit.
			Logger.log(1, this, e.toString());
			String softLayer = preferences.getString("alternativeCDN",
					null);
			String originalURL = assetDownload.url;
			alternativeURL = generateAlternativeCDN(softLayer, originalURL);
			if (alternativeURL != null) {
				assetDownload.url = alternativeURL;
				assetDownloadDAO.save(assetDownload);
			} else {
				assetDownload.checkIn = new Date().getTime();
				assetDownload.failedCount++;
				if (assetDownload.failedCount > MAX_RETRIES
						) {
					assetDownload.downloable = false;
				}
				assetDownloadDAO.save(assetDownload);
			}
		} catch (Exception e) {
			// Any other failure is counted too, and reported once failedCount passes MAX_RETRIES.
			Logger.log(1, this, e.toString());
			// generate alternativeURL
			String softLayer = preferences.getString("alternativeCDN",
					null);
			String originalURL = assetDownload.url;
			alternativeURL = generateAlternativeCDN(softLayer, originalURL);
			if (alternativeURL != null) {
				assetDownload.url = alternativeURL;
				assetDownloadDAO.save(assetDownload);
			} else {
				assetDownload.checkIn = new Date().getTime();
				assetDownload.failedCount++;
				if (assetDownload.failedCount > MAX_RETRIES
						) {
					notifyDownloadError(processException(e), feedEntry,
							currentSubscriber);
					assetDownload.downloable = false;
				}
				assetDownloadDAO.save(assetDownload);
			}
		}
	}

	private String generateAlternativeCDN(String softLayer, String originalURL) {
		String alternativeURL = null;
		if (originalURL.contains(INITIAL_CDN_URL) && softLayer != null) {
			if(!softLayer.equals("")){
				alternativeURL = "http://"+softLayer;
				String slice = originalURL.substring(34, originalURL.length());
				alternativeURL += slice;
			}
		}
		return alternativeURL;
	}

	/**
	 * Opens one connection only to read the content length, then a second one with a Range header
	 * for the whole file. Any existing file is deleted first, so each attempt starts from zero;
	 * progress is bytes so far over that length, so 512 KB of 2 MB reports 0.25.
	 */
	private void downloadFile(String downloadURL, String Id, String fileName,
			FeedEntry feedEntry, String subscriberId) throws Exception {
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		AssetContent ac = feedEntry.getAssetContent();
		AssetContentVO assetContentVO = ac.toVO();
		Feed updateFeed = new Feed();
		SubscribedFeedDAO updatedFeedDAO = new SubscribedFeedDAOImpl();
		updateFeed = updatedFeedDAO.find(Id, subscriberId);
		FeedVO updatedFeed = updateFeed.toVO();
		try {

			URL url = new URL(downloadURL);
			connection = (HttpURLConnection) url.openConnection();
			int contentLenght = connection.getContentLength();
			connection.disconnect();
			connection = (HttpURLConnection) url.openConnection();
			File downloadedFile = new File(getFeedDirectory(Id, subscriberId),
					fileName);
			long downloadedBytes = 0;
			if (downloadedFile.exists()) {
				downloadedFile.delete();
			}
			// downloadedBytes is always 0 here, so the range always starts at the first byte.
			String range = "bytes=" + downloadedBytes + "-" + contentLenght;
			connection.setRequestProperty("Range", range);
			int responseCode = connection.getResponseCode();
			// Only 404 becomes an HttpException here; other error codes surface from
			// getInputStream as IOExceptions.
			if (responseCode == 404) {
				throw new HttpException(404);
			}
			// download the file
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(downloadedFile, true);
			byte data[] = new byte[CHUNK_SIZE];
			long total = downloadedBytes;
			int count;
			// The cancel flag is tested after each read, so the chunk already read is still
			// written before the loop stops.
			while (((count = input.read(data)) != -1) && !cancelDownload) {
				total += count;
				// publishing the progress....
				output.write(data, 0, count);
				notifyDownloadProgress((float) total / (float) contentLenght,
						assetContentVO, updatedFeed);
			}
			// Listeners are told of the cancellation; the partial file stays on disk.
			if (cancelDownload) {
				notifyCancelDownload(assetContentVO, updatedFeed);
			}
		} finally {
			// Runs on success and failure alike; output is flushed before closing so written bytes
			// reach the file.
			if (output != null) {
				output.flush();
				output.close();
			}
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Takes the optimized flag from the stored StatusFeed and defaults to true when none exists
	 * yet; returns null if the DAO lookup throws.
	 */
	public File getFeedDirectory(String Id, String currentSubscriber) {
		StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
		StatusFeed statusFeed;
		File directory = null;
		try {
			statusFeed = statusFeedDAO.find(Id);
			if (statusFeed != null) {
				directory = getFeedDirectory(Id, currentSubscriber,
						statusFeed.optimized);
			} else {
				// No StatusFeed stored yet
				directory = getFeedDirectory(Id, currentSubscriber, true);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return directory;
	}

	/**
	 * Optimized feeds use the feed id as folder name; otherwise GUID.string2GUID of id plus
	 * subscriber gives each subscriber its own folder. The folder sits under the external storage
	 * path "/Android/data/<package>/files/<applicationCode>/" and is created when missing.
	 */
	private File getFeedDirectory(String Id, String currentSubscriber,
			boolean optimized) {
		File directory;
		String directoryName = Id;
		// alternative for the feed installation
		if (!optimized) {
			directoryName = GUID.string2GUID(Id + currentSubscriber);
		}
		String cachePath = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/"
				+ MobileLibraryFactory.getInstance().getContext()
						.getPackageName() + "/files/";
		directory = new File(cachePath + applicationCode + "/" + directoryName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * Forwards each chunk's progress fraction, between 0 and 1 for a known length, to
	 * FeedServiceSync.
	 */
	public void notifyDownloadProgress(float progress,
			AssetContentVO assetContent, FeedVO feed) {
		FeedServiceSync.getInstance().notifyProgress(progress, assetContent,
				feed);
	}

	/**
	 * Returns silently when either argument is null; an empty Feed is sent when the feed is no
	 * longer stored.
	 */
	private void notifyDownloadError(LeapException leapException,
			FeedEntry update, String currentSubscriber) throws DataAccessException {
		if (update ==null ||  leapException== null){
			return;
		}
		FeedVO feed = new Feed();
		SubscribedFeedDAO feedDAO = new SubscribedFeedDAOImpl();
		Feed newFeed = feedDAO.find(update.getFeedId(), currentSubscriber);
		if (newFeed != null) {
			feed = newFeed.toVO();
		}
		FeedServiceSync.getInstance().notifyDownloadError(leapException,
				update.toVO(), feed);
	}

	private void notifyCancelDownload(AssetContentVO assetContent,
			FeedVO feedVO) throws DataAccessException {
		Log.d(TAG, ">>> cancelDownload(): " + assetContent.getAssetId());
		FeedServiceSync.getInstance().notifyCancelDownload(assetContent,
				feedVO);
	}

	/**
	 * Decodes the new and queued entries and, when asset and feed ids match, picks the result by
	 * their actions: new 0 gives the new record; new 1 over queued 0, or new 3 over queued 0,
	 * gives a merged record from serializedFeedEntry; new 1 over queued 1, or new 3 over queued 1
	 * or 3, gives the new record; new 2 and other pairs give null. On mismatching ids it returns
	 * null and leaves the queued record alone.
	 */
	private AssetDownload processAssetDownload(
			AssetDownload assetDownloadReturn, AssetDownload assetDownloadSave) {
		AssetDownload returnValue = null;
		try {
			FeedEntry feedEntryUpdate1 = new FeedEntry();
			byte[] dataUpdate1 = Base64.decode(assetDownloadReturn.feedEntry);
			ByteArrayInputStream bais = new ByteArrayInputStream(dataUpdate1);
			DataInputStream dis = new DataInputStream(bais);
			feedEntryUpdate1.readObject(dis);
			dis.close();
			FeedEntry feedEntryUpdate2 = new FeedEntry();
			byte[] dataUpdate2 = Base64.decode(assetDownloadSave.feedEntry);
			ByteArrayInputStream bais1 = new ByteArrayInputStream(dataUpdate2);
			DataInputStream dis1 = new DataInputStream(bais1);
			feedEntryUpdate2.readObject(dis1);
			dis1.close();
			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
			if (feedEntryUpdate1.getAssetContent().assetId
					.equals(feedEntryUpdate2.getAssetContent().assetId)
					&& feedEntryUpdate1.getFeedId().equals(
							feedEntryUpdate2.getFeedId())) {
				// if the update1 is ownership and the replace in the queue
				// too then the update2 is discards
				if (feedEntryUpdate1.getAssetContent().getAction() == 0) {
					// delete
					returnValue = assetDownloadReturn;
				}
				// if the update1 is replace and previous update are ownership
				// then the update2 must be unassociated and the update1 is
				// added
				if (feedEntryUpdate1.getAssetContent().getAction() == 1) {
					switch (feedEntryUpdate2.getAssetContent().getAction()) {
					case 0: // unassociated
						returnValue = serializedFeedEntry(feedEntryUpdate1,
								feedEntryUpdate2, 1, 0);
						returnValue.optimized = assetDownloadReturn.optimized;

						break;
					case 1: // unassociated
						// update with the new values
						returnValue = assetDownloadReturn;
						break;
					default: // delete unassociated
						break;
					}
				}
				// if the update1 su unassociated then the update2 must be
				// deleted if the update1 is ownership, return the update1
				if (feedEntryUpdate1.getAssetContent().getAction() == 3) {
					switch (feedEntryUpdate2.getAssetContent().getAction()) {
					case 0: // unassociated
						returnValue = serializedFeedEntry(feedEntryUpdate1,
								feedEntryUpdate2, 3, 0);
						returnValue.optimized = assetDownloadReturn.optimized;
						break;
					case 1: // update
						// update with the new values
						returnValue = assetDownloadReturn;
						break;
					case 3:
						returnValue = assetDownloadReturn;
						break;
					default:
						break;
					}
				}
				// Action 2 overrides any result above with null; the queued record is still
				// finished below.
				if (feedEntryUpdate1.getAssetContent().action == 2) {
					returnValue = null;
				}
				// Finishing the queued record here means the caller's later save leaves a single
				// record for the asset, and a null result leaves none.
				try {
					assetDownloadDAO.finishDownload(assetDownloadSave);
				} catch (DataAccessException e) {
					Logger.log(1, this, e.toString());
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			Logger.log(1, this, e.toString());
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Builds a fresh record from the two entries. With action1 3 the file details (URL, checksum,
	 * size, asset id, name, dates, version) come from the queued entry and are copied into the new
	 * entry; otherwise they come from the new entry, taking the queued checksum when the new one
	 * is "null". The new entry's action becomes action2 before it is re-serialised; optimized and
	 * subscriberId are set by the callers.
	 */
	private AssetDownload serializedFeedEntry(FeedEntry feedEntryUpdate1,
			FeedEntry feedEntryUpdate2, int action1, int action2) {
		AssetDownload assetDownloadReturn = new AssetDownload();
		if (action1 == 3) {
			assetDownloadReturn.url = feedEntryUpdate2.getAssetContent().remoteUrl;
			assetDownloadReturn.checksum = feedEntryUpdate2.getAssetContent().checksum;
			assetDownloadReturn.size = feedEntryUpdate2.getAssetContent().fileLength;
			assetDownloadReturn.assetId = feedEntryUpdate2.getAssetContent().assetId;
			feedEntryUpdate1.getAssetContent().remoteFile = feedEntryUpdate2
					.getAssetContent().remoteFile;
			feedEntryUpdate1.getAssetContent().remoteUrl = feedEntryUpdate2
					.getAssetContent().remoteUrl;
			feedEntryUpdate1.getAssetContent().fileLength = feedEntryUpdate2
					.getAssetContent().fileLength;
			feedEntryUpdate1.getAssetContent().assetId = feedEntryUpdate2
					.getAssetContent().assetId;
			feedEntryUpdate1.getAssetContent().name = feedEntryUpdate2
					.getAssetContent().name;
			feedEntryUpdate1.getAssetContent().creationDate = feedEntryUpdate2
					.getAssetContent().creationDate;
			feedEntryUpdate1.getAssetContent().updateAt = feedEntryUpdate2
					.getAssetContent().updateAt;
			feedEntryUpdate1.getAssetContent().version = feedEntryUpdate2
					.getAssetContent().version;
			feedEntryUpdate1.getAssetContent().checksum = feedEntryUpdate2
					.getAssetContent().checksum;
		} else {
			assetDownloadReturn.assetId = feedEntryUpdate1.getAssetContent().assetId;
			assetDownloadReturn.url = feedEntryUpdate1.getAssetContent().remoteUrl;
			if (feedEntryUpdate1.getAssetContent().getChecksum()
					.equals("null")) {
				assetDownloadReturn.checksum = feedEntryUpdate2
						.getAssetContent().checksum;
			} else {
				assetDownloadReturn.checksum = feedEntryUpdate1
						.getAssetContent().checksum;
			}
			assetDownloadReturn.size = feedEntryUpdate1.getAssetContent().fileLength;
		}
		feedEntryUpdate1.getAssetContent().action = action2;
		assetDownloadReturn.feedId = feedEntryUpdate1.getFeedId();
		assetDownloadReturn.checkIn = new Date().getTime();
		assetDownloadReturn.failedCount += 0;
		assetDownloadReturn.onDemand = feedEntryUpdate1.getAssetContent().downloadOnlyOnDemmand ? 1
				: 0;
		assetDownloadReturn.onlyWifi = feedEntryUpdate1.getAssetContent().downloadOnlyOnWifi ? 1
				: 0;
		ByteArrayOutputStream baosUpdate = new ByteArrayOutputStream();
		DataOutputStream dosUpdate = new DataOutputStream(baosUpdate);
		// A serialisation failure is only logged, so the record then carries whatever bytes were
		// written.
		try {
			feedEntryUpdate1.writeObject(dosUpdate);
			dosUpdate.close();
		} catch (IOException e) {
			Logger.log(1, this, e.toString());
			e.printStackTrace();
		}
		byte[] dataUpdateSave = baosUpdate.toByteArray();
		String updateEncoder = new String(Base64.encode(dataUpdateSave));
		assetDownloadReturn.feedEntry = updateEncoder;
		return assetDownloadReturn;
	}

	public boolean isCancelDownload() {
		return cancelDownload;
	}

	public void setCancelDownload(boolean cancelDownload) {
		this.cancelDownload = cancelDownload;
	}

	public boolean isPauseAllDownload() {
		return pauseAllDownload;
	}

	/**
	 * Pausing also sets cancelDownload so a running transfer stops; unpausing clears it and wakes
	 * the worker. Any exception from notify is ignored.
	 */
	public void setPauseAllDownload(boolean pauseAllDownload) {
		this.pauseAllDownload = pauseAllDownload;
		cancelDownload = pauseAllDownload;
		if (!pauseAllDownload) {
			try {
				synchronized (thread) {
					thread.notify();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps the failure to a LeapException: connection failures get fixed codes, with a missing
	 * connection also raising a ComunicationFailure notification, JSON-RPC errors keep their own
	 * code and anything else gets 0.
	 */
	private LeapException processException(Exception e) throws LeapException {
		LeapException lfe = null;
		if (e instanceof NoConnectionException) {
			ComunicationFailure.sendNotification();
			lfe = new LeapException(602, "LeapFeedingModule", e);
		} else if (e instanceof ConnectionException) {
			lfe = new LeapException(633, "LeapFeedingModule", e);
		} else if (e instanceof JSONRPCException) {
			JSONRPCException jsonEx = (JSONRPCException) e;
			int afterParse = jsonEx.getErrorCode();
			lfe = new LeapException(afterParse, "LeapCentral", e);
		} else {
			lfe = new LeapException(0, "LeapFeedingModule", e);
		}
		return lfe;
	}

	/*
	 * Return an elements from queue.
	 */
	public AssetDownload getFromQueue() {
		// Prefers an optimized pending download and falls back to any pending one, limited to
		// updatingFeed when set. The subscriber comes from ProfileServiceImpl rather than the
		// Session preferences; a DAO error yields null, which makes the worker sleep.
		AssetDownload assetDownload = null;
		// check whether the pause download is on/off.
		if (!pauseAllDownload) {
			ProfileServiceImpl profileService = new ProfileServiceImpl();
			String currentSubscriber = profileService.getCurrentSubscriber();
			AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
			if (updatingFeed != null) {
				try {
					assetDownload = assetDownloadDAO
							.getNextPendingDownloadOptimized(currentSubscriber,
									updatingFeed);
					if (assetDownload == null) {
						assetDownload = assetDownloadDAO
								.getNextPendingDownload(currentSubscriber,
										updatingFeed);
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			} else {
				try {
					assetDownload = assetDownloadDAO
							.getNextPendingDownloadOptimized(currentSubscriber);
					if (assetDownload == null) {
						assetDownload = assetDownloadDAO
								.getNextPendingDownload(currentSubscriber);
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			}

		}
		return assetDownload;
	}

	/**
	 * Clears the cancel flag and wakes the worker so it fetches from the queue at once.
	 */
	public void resume() {
		cancelDownload = false;
		synchronized (thread) {
			try {
				thread.notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the cancel flag and wakes the worker; seeing the flag, it goes back to waiting until
	 * resume.
	 */
	public void pause() {
		cancelDownload = true;
		synchronized (thread) {
			try {
				thread.notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Thread for Downloading files from FeedFile
	private class DownloaderThread extends Thread {

		public DownloaderThread() {
			super("DownloaderThread");
		}

		/**
		 * run is synchronized on the thread object, so wait releases that monitor and the notify
		 * calls synchronised on the thread can wake it; the loop never ends.
		 */
		@Override
		public synchronized void run() {
			AssetDownload document = null;
			// start downloaded the feed
			for (;;) {
				document = getFromQueue();
				if (document == null || cancelDownload) {
					try {
						wait(SLEEP_TIME);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						// check checksum
						if (document.checksum.length() == 0
								&& !ignoreEmptyChecksum) {
							// Without a checksum and without the ignore policy the record is
							// removed unattempted.
							AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
							assetDownloadDAO.finishDownload(document);
						} else {
							// check whether there is wifi connected
							if ((DeviceConnection.networkWifiReachable() && document.onlyWifi == 1)
									|| document.onlyWifi == 0) {
								// check if the document has more than MAX_RETRIES
								if (document.failedCount <= MAX_RETRIES) {
									// Wi-Fi-only records are attempted only while Wi-Fi is
									// reachable; otherwise they stay in the queue untouched.
									FeedingModuleManagerImpl.writeDownLog("TRY: " + document.assetId);
									processDownload(document);
									FeedingModuleManagerImpl.writeDownLog("FINISH: " + document.assetId);
								} else {
									// Past MAX_RETRIES the attempt is logged as failed and the
									// record removed from the queue.
									FeedingModuleManagerImpl.writeDownLog("FAIL: " + document.assetId);
									// delete the file from database.
									AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
									assetDownloadDAO.finishDownload(document);
								}
							}
						}
					} catch (Exception e) {
						// Failures are printed and the loop continues with the next record.
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Restricts the worker to this feed and wakes it so the restriction applies on its next fetch.
	 */
	public void notityStartUpdateFeed(String feedId) {
		updatingFeed = feedId;
		synchronized (thread) {
			thread.notifyAll();
		}
	}

	/**
	 * Removes the feed restriction and wakes the worker to resume the whole queue.
	 */
	public void notityStopUpdateFeed(String feedId) {
		updatingFeed = null;
		synchronized (thread) {
			thread.notifyAll();
		}
	}

}
