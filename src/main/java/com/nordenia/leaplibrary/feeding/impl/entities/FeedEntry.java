/*
 * Feed entry built from one of four sources: a websocket LFFResponse, an LCFeedEntryVO, a
 * SnapshotVTVO or a JSON object. Each loader parses the entry's Content string into a TableContent
 * when feedType is "Table" and into an AssetContent otherwise. toVO copies the entry into a
 * FeedEntryVO and converts whichever content is present. readObject and writeObject store a fixed
 * sequence of fields followed by asset content only; readObject always rebuilds an AssetContent
 * and leaves tableContent null.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.commons.utils.Serializable;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.SnapshotVTVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedEntryVO;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.websocket.lfprotocol.LFFResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntry implements Serializable {

	private String idFeedEntry;
	private String feedId;
	private String feedType;
	private Date postedAt;
	private Date expiresAt;
	private String sequenceNumber;
	private String acl;
	private String clearances;
	private TableContent tableContent;
	private AssetContent assetContent;

	public String getAcl() {
		return acl;
	}

	public void setAcl(String acl) {
		this.acl = acl;
	}

	public String getClearances() {
		return clearances;
	}

	public void setClearances(String clearances) {
		this.clearances = clearances;
	}

	public String getIdFeedEntry() {
		return idFeedEntry;
	}

	public void setIdFeedEntry(String idFeedEntry) {
		this.idFeedEntry = idFeedEntry;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getFeedType() {
		return feedType;
	}

	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	public Date getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public TableContent getTableContent() {
		return tableContent;
	}

	public void setTableContent(TableContent tableContent) {
		this.tableContent = tableContent;
	}

	public AssetContent getAssetContent() {
		return assetContent;
	}

	public void setAssetContent(AssetContent documentContent) {
		this.assetContent = documentContent;
	}

	/**
	 * The response carries no dates, so postedAt and expiresAt are set to the epoch. Unlike the
	 * other loaders, parse failures here are logged and then rethrown as IllegalArgumentException.
	 */
	public void fromLFFResponse(LFFResponse response) {
		this.feedType = response.getContentType();
		this.postedAt = new Date(0);
		this.expiresAt = new Date(0);
		String content = response.getContent();

		if (this.feedType.equals("Table")) {
			try {
				JSONObject entryJson = new JSONObject(content);
				this.feedId = entryJson.getString("FId");
				// For table entries the sequence number also serves as the entry id.
				this.idFeedEntry = entryJson.getString("SqN");
				this.sequenceNumber = entryJson.getString("SqN");
				this.tableContent = new TableContent();
				this.tableContent.fromJSON(entryJson);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
				throw new IllegalArgumentException(e.toString(), e);
			}
		} else {

			try {
				JSONObject entryJson = new JSONObject(content);
				this.feedId = entryJson.getString("FId");
				// Asset entries carry their own entry id under FEntryId, separate from SqN.
				this.idFeedEntry = entryJson.getString("FEntryId");
				this.sequenceNumber = entryJson.getString("SqN");
				this.assetContent = new AssetContent();
				this.assetContent.fromJSON(entryJson);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
				throw new IllegalArgumentException(e.toString(), e);
			}
		}
	}

	/**
	 * Metadata comes straight from the VO. A content parse failure is only logged, so the method
	 * returns normally with the content object missing or incomplete.
	 */
	public void fromLCVO(LCFeedEntryVO item) {
		this.idFeedEntry = item.getId();
		this.feedId = item.getFeedId();
		this.feedType = item.getFeedType();
		this.postedAt = item.getPostedAt();
		this.expiresAt = item.getExpiresAt();
		this.sequenceNumber = item.getSequenceNumber();
		String content = item.getContent();

		if (this.feedType.equals("Table")) {
			try {
				JSONObject entryJson = new JSONObject(content);
				this.tableContent = new TableContent();
				this.tableContent.fromJSON(entryJson);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} else {
			try {
				JSONObject entryJson = new JSONObject(content);
				this.assetContent = new AssetContent();
				this.assetContent.fromJSON(entryJson);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Snapshots are always treated as table entries. postedAt and expiresAt are not set here and
	 * keep their earlier values.
	 */
	public void fromLCVO(SnapshotVTVO item) {
		// For an id like "s_F1" the feed id becomes "F1". With no underscore, indexOf gives -1, so
		// substring(0) keeps the whole id.
		this.idFeedEntry = item.getId();
		// The feed id follows the first "_" of the snapshot id
		this.feedId = item.getId().substring((item.getId().indexOf("_") + 1));
		this.feedType = "Table";

		// Concatenating with an empty string turns the snapshot sequence into its text form.
		this.sequenceNumber = item.getSnapSeq() + "";
		String content = item.getContent();

		if (this.feedType.equals("Table")) {
			try {
				JSONObject entryJson = new JSONObject(content);
				this.tableContent = new TableContent();
				this.tableContent.fromJSON(entryJson);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}
	
	/**
	 * Both dates are parsed with IsoDate.stringToDate using argument 3. A missing key throws
	 * JSONException to the caller, while content parse errors are only logged.
	 */
	public void fromJson(JSONObject item) throws JSONException {
		
		this.idFeedEntry = item.getString("Id");
		this.feedId = item.getString("FeedId");
		this.feedType = item.getString("FeedType");
		this.postedAt = IsoDate.stringToDate(item.getString("PostedAt"), 3);
		this.expiresAt = IsoDate.stringToDate(item.getString("ExpiresAt"), 3);
		this.sequenceNumber = item.getString("Sequence");
		String content = item.getString("Content");

		if (this.feedType.equals("Table")) {
			try {
				JSONObject entryJson = new JSONObject(content);
				this.tableContent = new TableContent();
				this.tableContent.fromJSON(entryJson);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} else {
			try {
				JSONObject entryJson = new JSONObject(content);
				this.assetContent = new AssetContent();
				this.assetContent.fromJSON(entryJson);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}

		}
	}

	/**
	 * acl and clearances are not carried into the VO; each content is converted with its own toVO,
	 * or left null when absent.
	 */
	public FeedEntryVO toVO() {
		FeedEntryVO retVal = new FeedEntryVO();
		retVal.setIdFeedEntry(this.idFeedEntry);
		retVal.setFeedId(this.feedId);
		retVal.setFeedType(feedType);
		retVal.setPostedAt(postedAt);
		retVal.setExpiresAt(expiresAt);
		retVal.setSequenceNumber(sequenceNumber);

		if (this.tableContent == null) {
			retVal.setTableContent(null);
		} else {
			retVal.setTableContent(this.tableContent.toVO());
		}

		if (this.assetContent == null) {
			retVal.setAssetContent(null);

		} else {
			retVal.setAssetContent(this.assetContent.toVO());
		}

		return retVal;
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		// Reads fields in exactly the order writeObject writes them, so a change to one method
		// must be mirrored in the other.
		this.idFeedEntry = in.readUTF();
		this.feedId = in.readUTF();
		this.feedType = in.readUTF();
		this.postedAt = new Date(in.readLong());
		this.expiresAt = new Date(in.readLong());
		this.sequenceNumber = in.readUTF();
		this.acl = in.readUTF();
		this.clearances = in.readUTF();
		
		// The stream holds only asset content, so tableContent is cleared and a fresh AssetContent
		// is read from the remaining bytes.
		this.tableContent = null;
		this.assetContent = new AssetContent();
		this.assetContent.readObject(in);

	}

	@Override
	public void writeObject(DataOutputStream out) throws IOException {

		// writeUTF cannot take null, so a missing acl or clearances is written as an empty string;
		// this also changes the field on this object.
		if (this.acl == null) {
			this.acl = "";
		}
		
		if (this.clearances == null) {
			this.clearances = "";
		}

		out.writeUTF(this.idFeedEntry);
		out.writeUTF(this.feedId);
		out.writeUTF(this.feedType);
		// Dates are written as epoch milliseconds. postedAt, expiresAt and assetContent must be
		// non-null at this point.
		out.writeLong(this.postedAt.getTime());
		out.writeLong(this.expiresAt.getTime());
		out.writeUTF(this.sequenceNumber);
		out.writeUTF(this.acl);
		out.writeUTF(this.clearances);

		this.assetContent.writeObject(out);
	}
}
