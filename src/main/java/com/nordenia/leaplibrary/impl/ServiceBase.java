/*
 * Turns codes and existing errors into LeapError and LeapException objects described by the
 * LocalizedString given at construction. The int overloads create a new object in that
 * LocalizedString's domain, while the object overloads keep the caller's code and domain, set the
 * description and return the same object.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

public class ServiceBase {

	private LocalizedString localizedString;
	
	public ServiceBase(LocalizedString localizedString){
		
		this.localizedString = localizedString;
		
	}
	
	public LeapError processError(int code){
		
		String domain = localizedString.getDomain();
		LeapError error = new LeapError(code, domain);
		error.setDescription(this.localizedString.valueForCode(code, domain));
		
		return error;
		
	}
	
	public LeapError processError(LeapError error){
		
		int code = error.getCode();
		String domain = error.getDomain();
		Exception exception = error.getException();
		
		// A code-0 error carrying an exception shows that exception's message; any other error,
		// including code 0 without one, gets the localized text for its code and domain.
		if(code == 0 && exception != null){//generic
			error.setDescription(exception.getMessage());
		}else{
			error.setDescription(this.localizedString.valueForCode(code, domain));
		}
		
		return error;
	}
	
	public LeapException processException(int code){
		
		String domain = localizedString.getDomain();
		LeapException exception = new LeapException(code, domain);
		exception.setDescription(this.localizedString.valueForCode(code, domain));
		
		return exception;
		
	}
	
	public LeapException processException(LeapException exception){
		
		int code = exception.getCode();
		String domain = exception.getDomain();
		Exception e = exception.getException();
		
		// Unlike processError, the generic case here also needs the domain "LeapCentral", so a
		// code-0 exception from another domain gets localized text instead. The domain must be
		// non-null, since equals is called on it.
		if(code == 0 && domain.equals("LeapCentral") && e != null){//generic
			exception.setDescription(e.getMessage());
		}else{
			exception.setDescription(this.localizedString.valueForCode(code, domain));
		}
		
		return exception;
	}

	/**
	 * Tells the service which event ("login", "setCurrentAccount", "conciliate",
	 * "subscribeToFeed") its next work comes from. The base keeps nothing.
	 */
	public void setEvent(String event){
	}
}
