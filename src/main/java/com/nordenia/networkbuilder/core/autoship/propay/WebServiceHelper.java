package com.nordenia.networkbuilder.core.autoship.propay;

import android.util.Log;
import android.util.Xml;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stores a new autoship card with the card gateway (a SOAP CreatePaymentMethod call) and reads
 * back the id of the stored payment method.
 *
 * The gateway address and credentials come from the settings ProPayURL,
 * ProPayAuthenticationToken and ProPayBillerAccountId. The request is a SOAP 1.1 envelope posted
 * as text/xml with SOAPAction CreatePaymentMethod; its body holds
 * CreatePaymentMethod/id (AuthenticationToken, BillerAccountId) and CreatePaymentMethod/pmAdd
 * (PayerAccountId, PaymentMethodType, AccountNumber, AccountName, ExpirationDate as MMYY,
 * BillingInformation: Address1, Address2, City, State, ZipCode, Country, Email). The reply holds
 * a PaymentMethodId element when the card was stored, and none when it was refused.
 */
public class WebServiceHelper {

	private static final String TAG = "WebServiceHelper";
	private static final String CONTRACTS = "http://propay.com/SPS/contracts";
	private static final String TYPES = "http://propay.com/SPS/types";

	private String url;
	private String authenticationToken;
	private String billerAccountId;

	public static WebServiceHelper createFromSettings(List<Setting> settings) {
		WebServiceHelper helper = new WebServiceHelper();
		for (Setting setting : settings) {
			if ("ProPayURL".equals(setting.getKey()))
				helper.url = setting.getValue();
			else if ("ProPayAuthenticationToken".equals(setting.getKey()))
				helper.authenticationToken = setting.getValue();
			else if ("ProPayBillerAccountId".equals(setting.getKey()))
				helper.billerAccountId = setting.getValue();
		}
		return helper;
	}

	/**
	 * Posts the CreatePaymentMethod request for the card and returns the reply, or null when the
	 * gateway could not be reached or answered with an error status.
	 */
	public String sendSoapMessage(Card card, String payerId) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.setRequestProperty("SOAPAction", CONTRACTS + "/SPSService/CreatePaymentMethod");
				OutputStream out = connection.getOutputStream();
				out.write(envelope(card, payerId).getBytes("UTF-8"));
				out.close();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "Gateway answered HTTP " + connection.getResponseCode());
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					reply.write(buffer, 0, n);
				in.close();
				return reply.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "sendSoapMessage", e);
			return null;
		}
	}

	/**
	 * Reads the PaymentMethodId of a CreatePaymentMethod reply; a reply without one (a refused
	 * card) gives an empty id.
	 */
	public RequestResult parseResponse(String response) throws XmlPullParserException, IOException {
		if (response == null)
			throw new IOException("No reply from the card gateway");
		RequestResult result = new RequestResult();
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(response));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "PaymentMethodId".equals(parser.getName()))
				result.paymentMethodId = parser.nextText();
		}
		return result;
	}

	private String envelope(Card card, String payerId) {
		Address address = card.Address_2 != null ? card.Address_2 : new Address();
		String month = card.ExpirationMonth == null ? "" : card.ExpirationMonth;
		String year = card.ExpirationYear == null ? "" : card.ExpirationYear;
		if (year.length() > 2)
			year = year.substring(year.length() - 2);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:con=\"" + CONTRACTS + "\" xmlns:typ=\"" + TYPES + "\"><soapenv:Body>"
				+ "<con:CreatePaymentMethod><con:id>"
				+ element("typ:AuthenticationToken", authenticationToken)
				+ element("typ:BillerAccountId", billerAccountId)
				+ "</con:id><con:pmAdd>"
				+ element("typ:AccountName", card.CardName)
				+ element("typ:AccountNumber", card.Number)
				+ "<typ:BillingInformation>"
				+ element("typ:Address1", address.Address1)
				+ element("typ:Address2", address.Address2)
				+ element("typ:City", address.City)
				+ element("typ:Country", address.Country)
				+ element("typ:Email", card.Email)
				+ element("typ:State", address.State)
				+ element("typ:ZipCode", address.Zip)
				+ "</typ:BillingInformation>"
				+ element("typ:ExpirationDate", month + year)
				+ element("typ:PayerAccountId", payerId)
				+ element("typ:PaymentMethodType", card.Trademark)
				+ "</con:pmAdd></con:CreatePaymentMethod></soapenv:Body></soapenv:Envelope>";
	}

	private static String element(String name, String value) {
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}
}
