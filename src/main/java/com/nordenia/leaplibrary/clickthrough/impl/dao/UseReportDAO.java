/*
 * Storage contract for the report queue. Rows go in one at a time and come back in batches,
 * limited by an int and filtered by account and subscriber, or by subscriber alone. Rows leave
 * either as a given list or all at once for an account and subscriber, and several counts are
 * offered. Each operation signals a storage failure with DataAccessException.
 */
package com.nordenia.leaplibrary.clickthrough.impl.dao;

import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReport;
import com.nordenia.leaplibrary.clickthrough.impl.entities.UseReportList;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;

import java.util.Hashtable;

/**
 * The queue of use reports waiting to be sent (table UseReports).
 */
public interface UseReportDAO {

	public void create() throws DataAccessException;

	public void drop() throws DataAccessException;

	public void saveUseReport(UseReport useReport) throws DataAccessException;

	public UseReportList getUseReport(int records, String accountCode, String subscriberCode) throws DataAccessException;

	public UseReportList getUseReportAccounts(int records, String subscriberCode) throws DataAccessException;

	public int getUseReportSize(String accountCode, String subscriberCode) throws DataAccessException;

	/**
	 * Takes no filter arguments, unlike getUseReportSize.
	 */
	public int getUseReportFullSize() throws DataAccessException;

	public void cleanUseReport(UseReportList useReportList) throws DataAccessException;

	public void cleanUseReport(String account, String susbcriberId) throws DataAccessException;

	public Hashtable<String, Integer> countRecordsGroupByAccount(String subscriberCode) throws DataAccessException;
}
