/*
 * Validates and stores click-through use reports in the local table and uploads them to the hub in
 * batches of up to four. registerUseReport checks login and account state, saves the report, and
 * bumps two static counters. It starts sendUseReport when four reports are unsent, or when the
 * queue is full. sendUseReport posts and deletes batches on a background thread until none are
 * left. The counters and isSending are static and shared by every instance; each getInstance call
 * builds a new instance whose constructor resets them, so callers resync with
 * initializeRecordsCounter.
 */
package com.nordenia.leaplibrary.clickthrough.impl;

import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughService;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.communication.CommunicationClickthroughHubSync;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAO;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAOImpl;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReport;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReportList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ClickthroughServiceImpl extends ServiceBase implements ClickthroughService {

	/**
	 * The same value is both the unsent count that triggers an upload and the number of rows
	 * posted in each request.
	 */
	public static final int MAX_USE_REPORTS_BATCH_SIZE = 4;
	public static final int ACTUAL_ACCOUNT = 0;
	public static final int ALL_ACOUNTS = 1;

	/**
	 * Both counters are updated under the class lock: the queue size counts stored rows, and the
	 * batch size counts rows not yet sent since the last resync.
	 */
	private static int actualUseReportsBatchSize;
	private static int actualUseReportsQueueSize;
	private int maxUseReportsQueueSize = 20;
	/**
	 * Set before the upload thread starts and cleared in its finally block; this stops a second
	 * send from starting, and the module manager polls it on SessionExpired.
	 */
	public static boolean isSending;

	/**
	 * Not a singleton: each call builds a new object, and its constructor zeroes the shared
	 * counters and clears isSending.
	 */
	public static ClickthroughServiceImpl getInstance() {
		return new ClickthroughServiceImpl();
	}

	private ClickthroughServiceImpl() {
		super(LocalizedStringClickthrough.getInstance());
		maxUseReportsQueueSize = ClickthroughModuleFactory.getInstance().getMaxUseReportsQueueSize();
		actualUseReportsBatchSize = 0;
		actualUseReportsQueueSize = 0;
		isSending = false;
	}

	@Override
	public void registerUseReport(UseReportVO useReportVO) throws LeapException {
		Logger.log(0, this,
				"postUseReport(useReportVO:\"" + useReportVO + "\")");
		try {
			ProfileServiceImpl profileService = new ProfileServiceImpl();
			if (!profileService.isLogged()) {
				throw processException(700);
			}
			if (useReportVO == null) {
				throw processException(706);
			}
			String action = useReportVO.getAction();
			if (action == null || action.length() == 0) {
				throw processException(707);
			}
			AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
			String accountCode = accountHandlingService.getCurrentAccount();
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(701);
			}
			ProfileVO profileVO = profileService.getCurrentProfile();
			SubscribedAccountVO subscribedAccountVO = null;
			int size = profileVO.getSubscribedAccounts().size();
			for(int subscribedAccountIndex = 0; subscribedAccountIndex < size; subscribedAccountIndex++) {
				subscribedAccountVO = (SubscribedAccountVO)profileVO.getSubscribedAccounts().get(subscribedAccountIndex);
				if(subscribedAccountVO.getAccountCode().equals(accountCode)) {
					break;
				}
				// Reset after each mismatch, so the variable is non-null after the loop only when
				// a subscribed account matches the current code.
				subscribedAccountVO = null;
			}
			// the current account must be a subscribed and active account
			if(subscribedAccountVO == null || !subscribedAccountVO.isActive()){
				throw processException(702);
			}
			String susbcriberId = profileService.getCurrentSubscriber();
			UseReportDAO useReportDAO = new UseReportDAOImpl();
			UseReport useReport  = new UseReport();
			useReport.fromVO(useReportVO);
			// The id is the current time in milliseconds.
			useReport.id = new Date().getTime();
			useReport.accountCode = accountCode;
			useReport.susbcriberId = susbcriberId;
			// When the queue is full the report is not saved at all; for example, with a limit of
			// 20, a queue of 20 and a batch of 0, the report is dropped and no send starts.
			if (actualUseReportsQueueSize >= maxUseReportsQueueSize && maxUseReportsQueueSize != -1) {
				if (actualUseReportsBatchSize > 0) {
					sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
				}
			} else {
				synchronized (ClickthroughServiceImpl.class) {
					useReportDAO.saveUseReport(useReport);
					actualUseReportsQueueSize++;
					actualUseReportsBatchSize++;
				}
				// For example, the fourth saved report brings the batch counter to 4 and starts an
				// upload covering all accounts.
				if (actualUseReportsBatchSize >= MAX_USE_REPORTS_BATCH_SIZE) {
				    sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
				}
			}
		} catch (LeapException leapException) {
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		} catch (Exception exception) {
			LeapException leapException = processException(0);
			leapException.setException(exception);
			Logger.log(1, this, leapException.toString());
			throw processException(leapException);
		}
	}

	/**
	 * Sets both counters to the total number of stored rows; if reading fails, the queue is marked
	 * full, so registerUseReport stops saving until a later resync succeeds.
	 */
	public void initializeRecordsCounter() {
		Logger.log(0, this,
				"initializeRecordsCounter()");
		UseReportDAO useReportDAO = new UseReportDAOImpl();
		int counter = 0;
		try {
			synchronized (ClickthroughServiceImpl.class) {
				counter = useReportDAO.getUseReportFullSize();
				actualUseReportsQueueSize = counter;
				actualUseReportsBatchSize = actualUseReportsQueueSize;
			}
		} catch (Exception e) {
			Logger.log(1, this,
					e.toString());
			synchronized (ClickthroughServiceImpl.class) {
				actualUseReportsBatchSize = 0;
				actualUseReportsQueueSize = maxUseReportsQueueSize;
			}
		}
	}

	/**
	 * Returns at once; the upload runs on a new thread, and only when the network is reachable and
	 * no other send is running.
	 */
	public void sendUseReport(final int accountType) {
		Logger.log(0, this, "sendUseReport()");
		if (DeviceConnection.networkReachable() && !isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					try {
						UseReportDAO useReportDAO = new UseReportDAOImpl();
						String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
						String subscriberId = MobileLibraryFactory.getInstance().getProfileService().getCurrentSubscriber();
						String accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
						// for all accounts, start with an account that still has stored reports
						if (accountType == ClickthroughServiceImpl.ALL_ACOUNTS) {
							// For all accounts, the upload starts with whichever account the
							// grouped count returns first; if none remain, the current account is
							// kept.
							Hashtable<String, Integer> list = useReportDAO.countRecordsGroupByAccount(subscriberId);
							Enumeration<String> enumVac = list.keys();
							if(enumVac.hasMoreElements()) {
								accountCode = enumVac.nextElement();
							}
						}
						UseReportList useReportList = useReportDAO.getUseReport(ClickthroughServiceImpl.MAX_USE_REPORTS_BATCH_SIZE, accountCode, subscriberId);
						while (useReportList != null && !useReportList.isEmpty()) {
							// Posting comes before deleting, so a failed post throws out of the
							// loop and leaves that batch stored for a later send.
							CommunicationClickthroughHubSync.getInstance().getLCClickthroughService().postUseReportList(useReportList.toLCVO(), accountCode, applicationCode);
							useReportDAO.cleanUseReport(useReportList);
							if (accountType == ClickthroughServiceImpl.ALL_ACOUNTS) {
								synchronized (ClickthroughServiceImpl.class) {
									// Batches may come from different accounts, so the counters
									// are reloaded from the table instead of being reduced.
									actualUseReportsQueueSize = useReportDAO.getUseReportFullSize();
									actualUseReportsBatchSize = actualUseReportsQueueSize;
								}
								// The next account is chosen again after each batch, so every
								// account's rows are drained in turn.
								Hashtable<String, Integer> list = useReportDAO.countRecordsGroupByAccount(subscriberId);
								Enumeration<String> enumVac = list.keys();
								if(enumVac.hasMoreElements()) {
									accountCode = enumVac.nextElement();
								}
							} else {
								synchronized (ClickthroughServiceImpl.class) {
									actualUseReportsQueueSize -= useReportList.size();
									actualUseReportsBatchSize -= useReportList.size();
								}
							}
							useReportList = useReportDAO.getUseReport(
			                        ClickthroughServiceImpl.MAX_USE_REPORTS_BATCH_SIZE, accountCode, subscriberId);
						}
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					} finally {
						// Cleared even after a failure, so later calls can start a new upload.
						isSending = false;
					}
				};
			}.start();
		}
	}
}
