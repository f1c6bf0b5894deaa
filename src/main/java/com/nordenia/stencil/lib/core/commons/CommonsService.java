/*
 * Contract for the commons module: terms text for a language, the settings list, a reconciliation
 * step that may throw LeapException, and adding or removing java.util.Observer feed watchers.
 */
package com.nordenia.stencil.lib.core.commons;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.util.List;
import java.util.Observer;

public interface CommonsService
{
  public String getEnrollTermsConditions(String lang);

  public List<Setting> getSettings();

  public void reconciliate() throws LeapException;

  public void registerFeedsObserver(Observer observer);

  public void unregisterFeedsObserver(Observer observer);
}
