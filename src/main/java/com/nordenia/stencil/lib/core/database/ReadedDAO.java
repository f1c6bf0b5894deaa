package com.nordenia.stencil.lib.core.database;

/**
 * Read marks of entities (catalogs, messages, polls, documents, videos) per subscriber.
 */
public interface ReadedDAO {

	long markAsReaded(ReadedTableInfo table, String entityId, String subscriberId);

	boolean isReaded(ReadedTableInfo table, String entityId, String subscriberId);

	int countReadedEntities(ReadedTableInfo table, String subscriberId);

	void removeEntity(ReadedTableInfo table, String entityId);

	void deleteByPoissonPill(ReadedTableInfo table, String subscriberId);
}
