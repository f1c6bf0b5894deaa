package com.nordenia.shaklee.core.common.cybersource;

import android.content.Context;
import android.util.Log;

import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestCreateProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestSaleWithProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CyberSourceResult;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Card payment client of the enrollment and my order payments: first a payment profile is created
 * for the card (CSRequestCreateProfile, giving subscriptionID), then a sale is made against it
 * (CSRequestSaleWithProfile). Calls block, so they run off the main thread.
 *
 * Wire format: one HTTP POST per call to the address held by the "CyberSourceURL" setting.
 * - Request body, application/x-www-form-urlencoded (UTF-8): every public field of the request
 *   that is set, under its own name (the gateway's name-value names: card_accountNumber,
 *   billTo_city, purchaseTotals_grandTotalAmount, recurringSubscriptionInfo_subscriptionID...),
 *   plus the services to run: paySubscriptionCreateService_run=true for a profile,
 *   ccAuthService_run=true and ccCaptureService_run=true for a sale.
 * - Reply body, in the same encoding: decision (ACCEPT, REJECT...), reasonCode ("100" = accepted),
 *   requestID, requestToken, subscriptionID (profile), authorizationCode,
 *   authReplyAuthorizedDateTime and reconciliationID (sale); unknown names are ignored.
 * A reply with an HTTP status other than 200 gives null, which the callers treat as refused.
 */
public class CyberSource {

	private static final String TAG = "CyberSource";
	private static final String URL_SETTING = "CyberSourceURL";

	public static final String MERCHANT_ID = "salesfactor";

	private CommonsService commonsService;

	/**
	 * The callers always pass true for the last argument; the gateway address comes from the
	 * settings alone.
	 */
	public CyberSource(Context context, CommonsService commonsService, boolean testGateway) {
		this.commonsService = commonsService;
	}

	public CyberSourceResult execute(CSRequestCreateProfile request) throws IOException {
		return post(encode(request) + "&paySubscriptionCreateService_run=true");
	}

	public CyberSourceResult execute(CSRequestSaleWithProfile request) throws IOException {
		return post(encode(request) + "&ccAuthService_run=true&ccCaptureService_run=true");
	}

	private String encode(Object request) throws IOException {
		StringBuilder body = new StringBuilder();
		try {
			for (Field field : request.getClass().getFields()) {
				Object value = field.get(request);
				if (value == null)
					continue;
				if (body.length() > 0)
					body.append('&');
				body.append(field.getName()).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
			}
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
		return body.toString();
	}

	private CyberSourceResult post(String body) throws IOException {
		String address = null;
		for (Setting setting : commonsService.getSettings()) {
			if (URL_SETTING.equals(setting.getKey()))
				address = setting.getValue();
		}
		if (address == null)
			throw new IOException("No " + URL_SETTING + " setting");

		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Gateway answered HTTP " + status);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				reply.write(buffer, 0, n);
			in.close();
			return decode(reply.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	private CyberSourceResult decode(String reply) throws IOException {
		CyberSourceResult result = new CyberSourceResult();
		for (String pair : reply.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 1)
				continue;
			try {
				CyberSourceResult.class.getField(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))
						.set(result, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (NoSuchFieldException e) {
				// a reply value the app does not use
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			}
		}
		return result;
	}
}
