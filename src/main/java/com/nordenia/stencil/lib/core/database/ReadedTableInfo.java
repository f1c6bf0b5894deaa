package com.nordenia.stencil.lib.core.database;

/**
 * The "read marks" tables, one per kind of entity. Each holds (entity id, subscriber id) pairs.
 * The table names are also path segments of the content provider's URIs.
 */
public enum ReadedTableInfo {
	CATALOG("catalogs_readed"),
	MESSAGE("messages_readed"),
	POLL("polls_readed"),
	DOCUMENT("documents_readed"),
	VIDEO("videos_readed"),
	DOCUMENT_AND_VIDEO("documents_videos_readed");

	private final String tableName;

	ReadedTableInfo(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getEntityIdAttribute() {
		return "entityid";
	}

	public String getSubscriberIdAttribute() {
		return "subscriberid";
	}
}
