/*
 * Turns module lifecycle events into click-through use reports and starts uploads of the reports
 * already stored. startup reads the excluded report actions and the queue size limit from its
 * parameters, saves the limit to the "Session" preferences, and creates the use report table,
 * recreating it when the stored version is older. After that, handleEvent builds a report for each
 * event (Sleep, Wakeup, Shutdown, OfflineLogon, TrackingSession) through a fresh
 * ClickthroughServiceImpl. Login, Logout, SetCurrentAccount and SessionExpired first resync the
 * shared record counters and then start a send. handleEvent does nothing until startup has set
 * context, and dependencyInjection must supply the proxy before any upload can reach the hub.
 */
package com.nordenia.leaplibrary.clickthrough.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Log;

import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughService;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.communication.CommunicationClickthroughHubSync;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAO;
import com.nordenia.leaplibrary.clickthrough.impl.dao.UseReportDAOImpl;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class ClickthroughModuleManagerImpl implements ClickthroughModuleManager {

	/**
	 * Log tag for the android Log.d calls: the class's simple name prefixed with "@@@".
	 */
	private static String TAG = "@@@" + ClickthroughModuleManagerImpl.class.getSimpleName();

	public ClickthroughService clickthroughService;
	private Context context;
	/**
	 * Queue limit kept as the raw string from the parameters or preferences, defaulting to "20",
	 * and parsed only in getMaxUseReportsQueueSize; "-1" turns off the queue-full check in
	 * ClickthroughServiceImpl.
	 */
	private String maxUseReportsQueueSize;
	/**
	 * Report actions the user chose not to record; handleEvent checks it only for "OfflineLogon",
	 * "Shutdown", "Sleep" and "Wakeup", so other events are always reported or sent.
	 */
	private Vector<String> excludedReports;

	/**
	 * Always throws UnsupportedOperationException; no module id is provided.
	 */
	public String getModuleId() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Any exception before the delegate call, including a bad stored version number, reports
	 * startupFailed with LeapError 360 passed through ServiceBase.processError.
	 */
	@Override
	public void startup(Context ctx, Hashtable<String, String> params,
			JSONRPCClient jsonRPCMock,
			final ModuleManagerDelegate delegate) {
		Logger.log(0, this, "startup( delegate:\""
                + delegate.toString() + "\")");
        ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
		try {
			this.context = ctx;
			// The list is split on commas with no trimming, so "Sleep,Wakeup" excludes both
			// actions, but "Sleep, Wakeup" stores " Wakeup", which never matches.
			String excludedReportsString = params.get("excludedreports");
			excludedReports = new Vector<String>();
			if (excludedReportsString != null && excludedReportsString.length() > 0) {
				String priorities[] = excludedReportsString.split(",");
				excludedReports.addAll(Arrays.asList(priorities));
			}
        // This value is not checked here; a non-numeric value fails later, when Integer.valueOf
        // runs in getMaxUseReportsQueueSize.
        maxUseReportsQueueSize = params.get("max_use_reports_queue_size");
        if (maxUseReportsQueueSize == null) {
          maxUseReportsQueueSize = "20";
        }
			UseReportDAO useReportDAO = new UseReportDAOImpl();
			// The table must exist before the version check below, which may drop it.
			useReportDAO.create();
				// The limit is saved so that getMaxUseReportsQueueSize can recover it if the field
				// is null; commit writes it synchronously.
				SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = session.edit();
				editor.putString("maxUseReportsQueueSize", maxUseReportsQueueSize);
				editor.commit();

			String version = session.getString("currentVersion", "-1");
			// A missing version gives -1, which is below 3600, so the table is dropped and
			// rebuilt, losing any stored reports; a non-numeric value throws and is reported as a
			// startup failure.
			int ver = Integer.parseInt(version);
			// older stored versions get a fresh use report table
			if (3600 > ver ) {
				useReportDAO.drop();
				useReportDAO.create();
			}
			// Errors thrown by the delegate's own callback are only logged, so a failure inside
			// startupSuccessful is never also reported as startupFailed.
			try {
				Log.d(TAG, "startup cta ok ");
				delegate.startupSuccessful(this);
			} catch (Exception e) {
                    Logger.log(1, this,
                            e.toString());
			}
	    } catch (final Exception exception) {
	    	Log.d(TAG, "startup cta fail " + exception.getMessage());
    		LeapError error = new LeapError(360, "LeapMobileLibrary", exception);
    		try {
                    delegate.startupFailed(this,
                            serviceBase.processError(error));
    		} catch (Exception e) {
                    Logger.log(1, this,
                            e.toString());
    		}
	    }
	}

	/**
	 * Nothing is released or flushed here; the delegate is simply told shutdown succeeded.
	 */
	@Override
	public void shutdown(final ModuleManagerDelegate delegate) {
		Logger.log(0, this, "shutdown( delegate:\""
                + delegate + "\")");
		try {
			delegate.shutdownSuccessful(this);
		} catch (Exception e) {
                    Logger.log(1, this,
                            e.toString());
		}
	}

	/**
	 * Expects a Hashtable holding a "proxy" entry and creates the hub connection from it;
	 * sendUseReport later reaches that connection through
	 * CommunicationClickthroughHubSync.getInstance().
	 */
	@Override
	public void dependencyInjection(Object object) {
		Logger.log(0, this, "dependencyInjection()");
		Proxy proxy = (Proxy)((Hashtable<String, Object>)object).get("proxy");
		CommunicationClickthroughHubSync.create(proxy);
	}

	/**
	 * Cached on first call; ClickthroughServiceImpl.getInstance builds a new object each time, and
	 * its constructor zeroes the shared static counters.
	 */
	@Override
	public ClickthroughService getClickthroughService() {
		Logger.log(0, this, "getClickthroughService()");
		if (clickthroughService == null) {
			clickthroughService = ClickthroughServiceImpl.getInstance();
		}
		return clickthroughService;
	}

	@Override
	public com.nordenia.leaplibrary.api.Module getModule() {
		return this;
	}

	/**
	 * No table statements are supplied here; UseReportDAO creates and drops the table in startup.
	 */
	@Override
	public String[] getDBTableCreate() {
		return null;
	}

	@Override
	public String[] getDBTableUpdate() {
		return null;
	}

	@Override
	public Object handleQuery(String query, Object param) {
		return null;
	}

	/**
	 * Events are ignored until startup has set context; event is dereferenced for logging first,
	 * so a null event throws.
	 */
	@Override
	public void handleEvent(String event, Object param) {
		Logger.log(0, this, "handleEvent(event:\""
                + event.toString() + "\")");

		if (context != null) {
		    if (event.equals("Login")) {
		        // getInstance zeroes the static counters, so initializeRecordsCounter must run
		        // before sending to reload the real stored count.
		        ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		        clickthroughServiceSync.initializeRecordsCounter();
		        clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
		    } else if (event.equals("PoisonPill")) {
		        // param must be a two-element list of subscriber id and then account code; a list
		        // of any other size is ignored.
		        List<String> vector = (List<String>)param;
		        if (vector.size() == 2) {
		            String subscriberId = vector.get(0);
		            String accountCode = vector.get(1);
		            try {
		                UseReportDAO useReportDAO = new UseReportDAOImpl();
		                // Deletes that account's stored reports; the counters are then reloaded so
		                // the queue-full check matches the table.
		                useReportDAO.cleanUseReport(accountCode, subscriberId);
		                ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		                clickthroughServiceSync.initializeRecordsCounter();
		            } catch (DataAccessException e) {
		                e.printStackTrace();
		            }
		        }
		    } else if (event.equals("OfflineLogon")) {
		        if (!excludedReports.contains("OfflineLogon")){
		            ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		            UseReportVO useReportVO = new UseReportVO();
		            useReportVO.setPostedAt(new Date());
		            useReportVO.setView("");
		            useReportVO.setAction("OfflineLogon");
		            // The offset suffix looks like "tz=0200" for UTC+2 or "tz=-0300" for UTC-3.
		            useReportVO.setActionParameters("tz=" + getTimeZoneOffset());
		            useReportVO.setElementName("");
		            useReportVO.setNavigateTo("");
		            useReportVO.setNavigateFrom("");
		            useReportVO.setLocation("");
		            useReportVO.setPosition(0);
		            try {
		                // Registering can itself start an upload once four reports are unsent; a
		                // failure, such as nobody being logged in, is only printed.
		                clickthroughServiceSync.registerUseReport(useReportVO);
		            } catch (LeapException leapExpection) {
		                leapExpection.printStackTrace();
		            }
		        }
		    } else if (event.equals("Logout")) {
		        ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		        clickthroughServiceSync.initializeRecordsCounter();
		        clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
		    } else if (event.equals("SetCurrentAccount")) {
		        ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		        clickthroughServiceSync.initializeRecordsCounter();
		        clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ACTUAL_ACCOUNT);
		    } else if (event.equals("Shutdown")) {
		        // The session duration is recorded only when "Shutdown" is not excluded, because
		        // trackSession sits inside this check.
		        if (!excludedReports.contains("Shutdown")){
		            ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		            UseReportVO useReportVO = new UseReportVO();
		            useReportVO.setPostedAt(new Date());
		            useReportVO.setView("");
		            useReportVO.setAction("Shutdown");
		            useReportVO.setActionParameters("tz=" + getTimeZoneOffset());
		            useReportVO.setElementName("");
		            useReportVO.setNavigateTo("");
		            useReportVO.setNavigateFrom("");
		            useReportVO.setLocation("");
		            useReportVO.setPosition(0);
		            try {
		                clickthroughServiceSync.registerUseReport(useReportVO);
		            } catch (LeapException leapExpection) {
		                leapExpection.printStackTrace();
		            }
	                // param must be a Long holding the session length in milliseconds; any other
	                // type throws ClassCastException.
	                trackSession(((Long)param).longValue());
		        }
		    } else if (event.equals("EnteredBackground")) {
		        // Entering the background is recorded under the action and exclusion name "Sleep".
		        if (!excludedReports.contains("Sleep")){
		            ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		            UseReportVO useReportVO = new UseReportVO();
		            useReportVO.setPostedAt(new Date());
		            useReportVO.setView("");
		            useReportVO.setAction("Sleep");
		            useReportVO.setActionParameters("tz=" + getTimeZoneOffset());
		            useReportVO.setElementName("");
		            useReportVO.setNavigateTo("");
		            useReportVO.setNavigateFrom("");
		            useReportVO.setLocation("");
		            useReportVO.setPosition(0);
		            try {
		                clickthroughServiceSync.registerUseReport(useReportVO);
		            } catch (LeapException leapExpection) {
		                leapExpection.printStackTrace();
		            }
		        }
		    } else if (event.equals("EnteredForeground")) {
		        // Returning to the foreground is recorded under the action and exclusion name
		        // "Wakeup".
		        if (!excludedReports.contains("Wakeup")){
		            ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		            UseReportVO useReportVO = new UseReportVO();
		            useReportVO.setPostedAt(new Date());
		            useReportVO.setView("");
		            useReportVO.setAction("Wakeup");
					useReportVO.setActionParameters("tz=" + getTimeZoneOffset());
		            useReportVO.setElementName("");
		            useReportVO.setNavigateTo("");
		            useReportVO.setNavigateFrom("");
		            useReportVO.setLocation("");
		            useReportVO.setPosition(0);
		            try {
		                clickthroughServiceSync.registerUseReport(useReportVO);
		            } catch (LeapException leapExpection) {
		                leapExpection.printStackTrace();
		            }
		        }
		    } else if (event.equals("SessionExpired")) {
		        Log.d(TAG, "@@@ Begin Event session expired!");
                // Unlike Shutdown, the session is tracked here regardless of exclusions; a null
                // param throws when it is unboxed to long.
                trackSession((Long)param);
		        ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
		        clickthroughServiceSync.initializeRecordsCounter();
		        clickthroughServiceSync.sendUseReport(ClickthroughServiceImpl.ALL_ACOUNTS);
		        // block until the background send has finished
		        while (ClickthroughServiceImpl.isSending) {
		            try {
		                // Checks once per second; if no send was started, for example because the
		                // network was unreachable, isSending is already false and the loop ends at
		                // once.
		                Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		                break;
		            }
		        }
		        Log.d(TAG, "@@@ End Event session expired!");
		    }
		}
	}

	// current time zone offset as a signed "hhmm" string, whole hours only
	private String getTimeZoneOffset() {
		long currentTime = System.currentTimeMillis();
		int defOffset = TimeZone.getDefault().getOffset(currentTime);
		// Integer division drops the minutes: UTC+5:30 is 19800000 ms, giving 5 hours and "0500".
		int hourDifference = defOffset/(60*60*1000);
		// A zero offset also counts as negative, so UTC gives "-0000"; for -3 hours the sign is
		// flipped to 3 and later restored as "-0300".
		if(defOffset <= 0){
			hourDifference = -hourDifference;
		}
		String res = String.format(Locale.getDefault(), "%04d", hourDifference*100);
		if(defOffset <= 0){
			res = "-" + res;
		}
		return res;
	}

	/**
	 * Records a TrackingSession report stamped with the current time; for example, 90500 ms gives
	 * "sessionInSeconds=90", truncated, followed by the ";tz=" offset.
	 */
	private void trackSession(long sessionMilis) {
        ClickthroughServiceImpl clickthroughServiceSync = ClickthroughServiceImpl.getInstance();
        UseReportVO useReportVO = new UseReportVO();
        useReportVO.setPostedAt(new Date());
        useReportVO.setView("");
        useReportVO.setAction("TrackingSession");
        
        useReportVO.setActionParameters("sessionEndDate=" + DateFormat.format("yyyy-MM-dd'T'HH:mm:ssZ",
                System.currentTimeMillis()) + 
                ";sessionInSeconds=" + sessionMilis/1000 
                + ";tz=" + getTimeZoneOffset());
        useReportVO.setElementName("");
        useReportVO.setNavigateTo("");
        useReportVO.setNavigateFrom("");
        useReportVO.setLocation("");
        useReportVO.setPosition(0);
        try {
            clickthroughServiceSync.registerUseReport(useReportVO);
		} catch (LeapException leapExpection) {
		    leapExpection.printStackTrace();
		}
	}

	/**
	 * The field is null only if startup did not set it; the preference fallback needs context, and
	 * a non-numeric value throws NumberFormatException.
	 */
	@Override
	public int getMaxUseReportsQueueSize() {
		if (maxUseReportsQueueSize == null) {
			SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
			maxUseReportsQueueSize = session.getString("maxUseReportsQueueSize", "20");
		}
		return Integer.valueOf(maxUseReportsQueueSize);
	}

	/**
	 * Reads "leapconfig.prop" from the app assets; a missing or unreadable file is printed and an
	 * empty Properties is returned, and the finally block always closes the stream.
	 */
	public Properties loadProperties() {
      Resources resources = this.context.getResources();
      AssetManager assetManager = resources.getAssets();

      // Read from the /assets directory
      Properties properties = new Properties();
      try {
          InputStream inputStream = assetManager.open("leapconfig.prop");
          try {
              properties.load(inputStream);
          } finally {
              inputStream.close();
          }
      } catch (IOException e) {
          e.printStackTrace();
      }
      return properties;
  }

}
