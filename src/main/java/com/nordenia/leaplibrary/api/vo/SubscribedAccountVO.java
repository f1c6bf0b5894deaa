package com.nordenia.leaplibrary.api.vo;

/**
 * An account the subscriber belongs to. The corporate id is the subscriber's member id there.
 */
public interface SubscribedAccountVO {

	public void setAccountCode(String accountCode);

	public String getAccountCode();

	public void setCorporateId(String corporateId);

	public String getCorporateId();

	public void setActive(boolean active);

	public boolean isActive();
}
