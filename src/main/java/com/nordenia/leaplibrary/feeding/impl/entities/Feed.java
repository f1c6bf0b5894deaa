/*
 * Mutable feed record that also acts as its own FeedVO. fromLCVO copies fields from a
 * communication-layer LCFeedVO, fromJson reads them from a JSON object, and toVO returns this same
 * instance, so changes made through the VO reach the entity. Neither loader sets accountCode,
 * subscriberId, sequenceNumber, download, show or the two dates; those keep whatever the setters
 * gave them. toString shows either the plain name or the name with type and management tags in
 * front.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVO;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Feed implements FeedVO {
	public String idFeed; // ID
	public String name; // Nome
	public String description; // Descrição
	public boolean isManaged; // isManaged
	public String accountCode; // CodCli
	public String subscriberId; // IDSubs
	public String type; // Tipo
	public String sequenceNumber;
	public boolean download;
	public boolean onDemand; // se eh para ser baixar
	public boolean onlyWifi; // tipo de conexao a usar
	public boolean optimized; // Indica se o arquivo esta otimizado
	public boolean show;
	public Date updateAt;
	public Date lastSynchedAt;
	
	@Override
	public String getIdFeed() {
		return idFeed;
	}

	@Override
	public void setIdFeed(String idFeed) {
		this.idFeed = idFeed;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean isManaged() {
		return isManaged;
	}

	@Override
	public void setManaged(boolean isManaged) {
		this.isManaged = isManaged;
	}

	public String getAccountCode() {
		return accountCode;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Overwrites only the eight descriptive and flag fields; every other field keeps its earlier
	 * value.
	 */
	public void fromLCVO(LCFeedVO feedVO) {
		this.idFeed = feedVO.getId();
		this.name = feedVO.getName();
		this.description = feedVO.getDescription();
		this.isManaged = feedVO.isManaged();
		this.type = feedVO.getFeedType();
		this.onDemand = feedVO.isDownloadOnlyOnDemmand();
		this.onlyWifi = feedVO.isDownloadOnlyOnWiFi();
		this.optimized = feedVO.isOptimized();
	}

	/**
	 * getString and getBoolean throw JSONException when a key is missing or has the wrong type;
	 * fields assigned before that point stay changed when the exception reaches the caller.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		this.idFeed = json.getString("Id");
		this.name = json.getString("Name");
		this.description = json.getString("Description");
		// Feeds loaded from JSON are always marked managed and optimized, whatever the input
		// holds.
		this.isManaged = true;
		this.type = json.getString("FeedType");
		this.onDemand = json.getBoolean("DownloadOnlyOnDemmand");
		this.onlyWifi = json.getBoolean("DownloadOnlyOnWiFi");
		this.optimized = true;
	}

	public FeedVO toVO() {
		return this;
	}

	@Override
	public boolean isOnDemand() {
		return onDemand;
	}

	@Override
	public void setOnDemand(boolean onDemand) {
		this.onDemand = onDemand;
	}

	@Override
	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	@Override
	public boolean isOnlyWifi() {
		return onlyWifi;
	}

	@Override
	public void setOnlyWifi(boolean onlyWifi) {
		this.onlyWifi = onlyWifi;
	}

	@Override
	public boolean isOptimized() {
		return optimized;
	}

	@Override
	public void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	@Override
	public Date getUpdateAt() {
		return updateAt;
	}

	@Override
	public void setUpdateAt(Date updateAt) {
		this.updateAt = updateAt;
	}

	@Override
	public String getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public boolean isShow() {
		return show;
	}

	@Override
	public void setShow(boolean show) {
		this.show = show;
	}
	
	@Override
	public Date getLastSynchedAt() {
		return lastSynchedAt;
	}
	
	@Override
	public void setLastSynchedAt(Date lastSynchedAt) {
		this.lastSynchedAt = lastSynchedAt;
	}

	@Override
	public String toString() {
		String retVal;

		// When show is set the label is just the name. Otherwise it gets a type tag and a
		// management tag: a managed Document feed named Sales, not shown, becomes (D)(M)Sales.
		if (show) {
			retVal = this.name;
		} else {
			retVal = "";
			
			// Any type other than exactly "Document" is tagged (T); type must be non-null on this
			// path.
			if (type.equals("Document")) {
				retVal += "(D)";
			} else {
				retVal += "(T)";
			}

			if (isManaged) {
				retVal += "(M)";
			} else {
				retVal += "(U)";
			}

			retVal += this.name;
		}
		return retVal;
	}
}
