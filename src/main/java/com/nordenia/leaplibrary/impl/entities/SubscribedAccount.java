/*
 * Holds one subscribed account's code, corporate id and active flag, and copies those three values
 * to and from the communication-layer LCSubscribedAccountVO and any other SubscribedAccountVO. In
 * the communication object the corporate id travels under the name alias.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscribedAccountVO;

public class SubscribedAccount implements SubscribedAccountVO {

	public String accountCode;
    public String corporateId;
    public boolean active;
    
    SubscribedAccount(){};
    
    /**
     * Copies the three field values from the given account, so later setter calls on either object
     * do not affect the other.
     */
    SubscribedAccount(SubscribedAccount account) {
    	accountCode = account.accountCode;
    	corporateId = account.corporateId;
    	active = account.active;
    }
    

	@Override
	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;		
	}

	@Override
	public String getAccountCode() {
		return accountCode;
	}

	@Override
	public void setCorporateId(String corporateId) {
		this.corporateId = corporateId;		
	}

	@Override
	public String getCorporateId() {
		return corporateId;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;	
	}

	@Override
	public boolean isActive() {
		return active;
	}
    
    //Conversions
	public void fromLCVO(LCSubscribedAccountVO vo)
	{
		accountCode = vo.getAccountCode();
		// The corporate id is read from the alias, and toLCVO writes it back to the alias, so a
		// round trip keeps all three values.
		corporateId = vo.getAlias();
		active = vo.isActive();
	}
	
	public LCSubscribedAccountVO toLCVO()
	{
		LCSubscribedAccountVO vo = new LCSubscribedAccountVO();
		vo.setAccountCode(accountCode);
		vo.setAlias(corporateId);
		vo.setActive(active);
		return vo;
	}
	
	public void fromVO(SubscribedAccountVO vo)
	{
		accountCode = vo.getAccountCode();
		corporateId = vo.getCorporateId();
		active = vo.isActive();
	}
	
	/**
	 * Returns this same object rather than a copy, so setters called through the result change
	 * this account.
	 */
	public SubscribedAccountVO toVO()
	{
		return this;
	}

}
