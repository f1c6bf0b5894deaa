package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.Profile;

import java.util.List;

/**
 * The local profiles, each with its settings, extensions, accounts and PIN hashes.
 */
public interface ProfileDAO {

	public int getNumProfiles() throws DataAccessException;

	public Profile find(String subscriberId) throws DataAccessException;

	/**
	 * @param email the stored (composed) e-mail, e.g. "name@host#ACCOUNT"
	 */
	public Profile findByEmail(String email) throws DataAccessException;

	public Profile findFirstProfile() throws DataAccessException;

	public List<Profile> findAll() throws DataAccessException;

	public void save(Profile profile) throws DataAccessException;

	public void remove(String subscriberId) throws DataAccessException;

	public void removeAll() throws DataAccessException;

	public void drop() throws DataAccessException;

	public void create() throws DataAccessException;
}
