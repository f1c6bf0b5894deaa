/*
 * Loads one report in the background and keeps a copy of it. It finds the member's corporate id in
 * the current profile and sends a JSON request through the messaging service. The reply text is
 * saved as a row in the reports content provider with the save time, report type, period and
 * member id, then parsed with Gson into a Response. If profile lookup or sending throws
 * LeapException, an empty Response is returned and nothing is saved. onStartLoading forces a new
 * load every time, so each start sends another request and adds another row.
 */
package com.nordenia.stencil.lib.ui.reports;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.reports.entity.ReportMenuItem;
import com.nordenia.stencil.lib.core.reports.entity.Response;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLoader extends AsyncTaskLoader<Response> {
	private final MobileLibraryManager mobileLibraryManager;
	private final MessagingModuleManager messagingModuleManager;
	private final String dateStr;

	private final ReportMenuItem mReportMenuItem;

	public ReportLoader(final Context context, final ReportMenuItem pReportMenuItem, final String date,
			final MobileLibraryManager mobileLibraryManager, final MessagingModuleManager messagingModuleManager) {
		super(context);

		mReportMenuItem = pReportMenuItem;
		this.mobileLibraryManager = mobileLibraryManager;
		this.messagingModuleManager = messagingModuleManager;
		this.dateStr = date;
	}

	@Override
	public Response loadInBackground() {

		final Gson gson = new Gson();
		String msg;
		final String memberId;

		try {
			// The member id is read here for the stored row; syncRegularReport looks it up again
			// for the request body.
			memberId = lookupMemberId();
			msg = syncRegularReport();
		} catch (final LeapException e) {
			// This covers a failure in either the lookup or the send, and it returns before the
			// insert, so failed loads leave no row.
			return new Response();
		}

		final ContentValues values = new ContentValues();
		// reportDate is the time the row was saved in milliseconds, while the requested period
		// goes into reportPeriod.
		values.put("reportDate", System.currentTimeMillis());
		values.put("reportJson", msg);
		values.put("reportType", this.mReportMenuItem.identifier);
		values.put("reportPeriod", this.dateStr);
		values.put("reportMemberId", memberId);

		final StencilContentUri content = new StencilContentUri(getContext());
		getContext().getContentResolver().insert(content.getReportsUri(), values);

		// The same raw string that was stored is parsed, so the saved row and the returned
		// Response always come from one reply.
		return gson.fromJson(msg, Response.class);
	}

	@Override
	protected void onStartLoading() {
		// No result is cached, so every start runs loadInBackground again.
		forceLoad();
	}

	private String syncRegularReport() throws LeapException {
		final String msg;
		// The remainder keeps the value between 0 and 4294967295 (2^32 - 1) before it seeds the
		// message GUID.
		final long time = System.currentTimeMillis() % 4294967296L;
		final String id = new GUID(time).toString();
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MemberId", this.lookupMemberId());
			jsonObject.put("Id", "Genealogy");

			// meter aqui el array del custom value
			final JSONArray arr = new JSONArray("[{\"Name\":\"Kind\",\"Value\":\"" + this.mReportMenuItem.kind + "\"}"
					+ ", {\"Value\" : \"" + this.dateStr.replace("-", "") + "\","
					+ "\"Name\" : \"CommissionMonth\" }]");
			// CustomData holds two name/value pairs: Kind, taken from the menu item, and
			// CommissionMonth, which is dateStr with every dash removed.
			jsonObject.put("CustomData", arr);

		} catch (final JSONException e) {
		}

		final SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		subscriberMessageVO.setId(id);
		subscriberMessageVO.setMessageType(this.mReportMenuItem.messageType);
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(jsonObject.toString());
		subscriberMessageVO.setPostedAt(new Date());

		// The cast needs the manager to return a MessagingServiceImpl, because sendMessage is
		// called on that class; any other implementation throws ClassCastException here.
		final MessagingServiceImpl messagingService = (MessagingServiceImpl) this.messagingModuleManager
				.getMessagingService();

		final StagedMessageVO response = messagingService.sendMessage(subscriberMessageVO);
		// This reply text is what loadInBackground stores and parses.
		msg = response.getMessage();

		return msg;
	}

	/**
	 * Does the same lookup as lookupMemberId, but a LeapException yields the empty string instead
	 * of propagating.
	 */
	private String getCurrentMemberId() {
		String memberId = "";
		try {
			memberId = lookupMemberId();
		} catch (final LeapException e) {
		}
		return memberId;
	}

	/**
	 * Walks the current profile's subscribed accounts and returns the corporate id of the first
	 * one whose account code equals the ACCOUNT_CODE string resource. It returns the empty string
	 * when no account matches or the list is empty.
	 */
	private String lookupMemberId() throws LeapException {
		String memberId = "";
		final ProfileVO profile = this.mobileLibraryManager.getProfileService().getCurrentProfile();
		final List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
		for (int index = 0; index < suscribedAccountVOList.size(); index++) {
			final SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(index);
			if (suscribedAccountVO.getAccountCode().equals(this.getContext().getString(R.string.ACCOUNT_CODE))) {
				memberId = suscribedAccountVO.getCorporateId();
				break;
			}
		}
		return memberId;
	}

}
