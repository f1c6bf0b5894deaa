/*
 * Blocking JSON-RPC client for messaging over the injected proxy: each method builds the params,
 * calls one remote method and parses its "Result" value into value objects. Back end errors are
 * logged and rethrown as they are; JSON errors become a LeapException with code 0.
 */
package com.nordenia.leaplibrary.messaging.impl.communication;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVO;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to MessagingService, and UtilityService's messages to the user.
 */
public class LCMessagingServiceSync {

	private Proxy proxy;

	public LCMessagingServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}

	public StagedMessageVO sendMessage(SubscriberMessageVO subscriberMessageVO) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("message", subscriberMessageVO.toJSON());
			// Calls MessagingService.SendMessage with the message under "message"; a reply without
			// a "Result" object throws JSONException.
			JSONObject result = proxy.call("MessagingService.SendMessage", params);
			StagedMessageVO stagedMessageVO = new StagedMessageVO();
			stagedMessageVO.fromJSON(result.getJSONObject("Result"));
			return stagedMessageVO;
		} catch (LeapException e) {
			// Logged here, then thrown unchanged so its code reaches the service layer.
			Logger.log(1, this, e.toString());
			throw e;
		} catch (JSONException e) {
			throw jsonFailure(e);
		}
	}

	public MessageForUserVOList getMessagesToUser(String accountCode, String applicationCode) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("accountCode", accountCode);
			params.put("applicationCode", applicationCode);
			// The reply's "Result" must be an array; an empty one gives an empty list, and one bad
			// element fails the whole call.
			JSONArray result = proxy.call("UtilityService.GetMessagesToUser", params).getJSONArray("Result");
			MessageForUserVOList messages = new MessageForUserVOList();
			for (int i = 0; i < result.length(); i++) {
				MessageForUserVO message = new MessageForUserVO();
				message.fromJSON(result.getJSONObject(i));
				messages.add(message);
			}
			return messages;
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw e;
		} catch (JSONException e) {
			throw jsonFailure(e);
		}
	}

	/**
	 * Logs the wrapped error and returns it, so each catch block ends in its own throw statement.
	 */
	private LeapException jsonFailure(JSONException e) {
		LeapException leapException = new LeapException(0, "LeapMobileLibrary", e);
		Logger.log(1, this, leapException.toString());
		return leapException;
	}
}
