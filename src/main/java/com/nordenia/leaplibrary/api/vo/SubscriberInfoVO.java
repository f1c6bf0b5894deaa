/*
 * Holds one subscriber's email, anonymous id and account code, plus an int type code taken from
 * the constants below.
 */
package com.nordenia.leaplibrary.api.vo;

public class SubscriberInfoVO {
	
	/**
	 * Six codes: system-wide, account and app-specific scope, each named or anonymous.
	 * subscriberType is 0, SYSTEM_WIDE_NAMED, until it is set, and setSubscriberType accepts any
	 * int.
	 */
	public static final int SYSTEM_WIDE_NAMED = 0;
	public static final int ACCOUNT_NAMED = 1;
	public static final int APP_SPECIFIC_NAMED = 2;
	public static final int SYSTEM_WIDE_ANONYMOUS = 3;
	public static final int ACCOUNT_ANONYMOUS = 4;
	public static final int APP_SPECIFIC_ANONYMOUS = 5;
		
	private String email;
	private String anonymousId;
	private String accountCode;
	private int	subscriberType;
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAccountCode() {
		return accountCode;
	}
	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}
	public String getAnonymousId() {
		return anonymousId;
	}
	public void setAnonymousId(String anonymousId) {
		this.anonymousId = anonymousId;
	}
	public int getSubscriberType() {
		return subscriberType;
	}
	public void setSubscriberType(int subscriberType) {
		this.subscriberType = subscriberType;
	}
}
