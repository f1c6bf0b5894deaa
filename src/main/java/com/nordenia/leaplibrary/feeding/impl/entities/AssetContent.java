/*
 * Parses an asset from its JSON with fromJSON and serves itself as the value object. It also
 * writes and reads a binary form through writeObject and readObject, which must handle the same
 * fields in the same order. Texts are written as a byte length plus UTF-8 bytes, dates as a
 * presence flag plus milliseconds, and arrays as a count followed by their texts. accessible and
 * contentPath are not read from JSON; they keep their defaults or setter values, yet they are
 * written and read with the rest.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.commons.utils.Serializable;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The asset a document entry carries (its Content JSON, keys as in fromJSON), and the asset as it
 * is stored. It is its own value object. A remote file is fetched from remoteUrl and checked
 * against checksum; otherwise content holds the file in base64.
 */
public class AssetContent implements AssetContentVO, Serializable {

	public String assetId;
	public String name;
	public String description;
	public long fileLength;
	public String autor;
	public String source;
	public Date creationDate;
	public Date updateAt;
	public String version;
	public String tags;
	public boolean confidential;
	public boolean otd;
	public String category;
	public boolean remoteFile;
	public int ttl;
	public String remoteUrl;
	public String fEntryId;
	/**
	 * Starts true. fromJSON leaves it alone, so only setAccessible and readObject change it.
	 */
	public boolean accessible = true;
	public boolean downloadOnlyOnDemmand;
	public boolean downloadOnlyOnWifi;
	/**
	 * Never read from JSON; it is set through setContentPath and survives a write and read.
	 */
	public String contentPath;
	/**
	 * Starts empty, and texts returns an empty array for a missing key, so writeObject can take
	 * its length directly.
	 */
	public String[] acl = new String[0];
	public String[] clearances = new String[0];
	public int action;
	/**
	 * Starts as "" and becomes "" when the key is missing in JSON.
	 */
	public String checksum = "";
	public String content = "";
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;
	public String custom11;
	public String custom12;
	public String custom13;

	public void fromJSON(JSONObject json) throws JSONException {
		// text gives null both for a missing key and for an explicit JSON null.
		this.assetId = text(json, "AssetId");
		this.name = text(json, "Name");
		this.description = text(json, "Description");
		// Missing numbers and booleans read as 0 or false.
		this.fileLength = json.optLong("FileLength");
		this.autor = text(json, "Author");
		this.source = text(json, "Source");
		this.creationDate = IsoDate.stringToDate(text(json, "CreationDate"), 3);
		this.updateAt = IsoDate.stringToDate(text(json, "UpdateAt"), 3);
		this.version = text(json, "Version");
		this.tags = text(json, "Tags");
		this.confidential = json.optBoolean("Confidential");
		this.otd = json.optBoolean("OTD");
		this.category = text(json, "Category");
		this.remoteFile = json.optBoolean("RemoteFile");
		this.ttl = json.optInt("TTL");
		this.remoteUrl = text(json, "RemoteUrl");
		this.fEntryId = text(json, "FEntryId");
		this.downloadOnlyOnDemmand = json.optBoolean("DownloadOnlyOnDemmand");
		this.downloadOnlyOnWifi = json.optBoolean("DownloadOnlyOnWiFi");
		// A missing or non-array ACL gives an empty array.
		this.acl = texts(json.optJSONArray("ACL"));
		this.clearances = texts(json.optJSONArray("Clearances"));
		this.action = json.optInt("Action");
		// A JSON null checksum reads as "null", which the download manager takes as none.
		this.checksum = json.optString("Checksum", "");
		this.content = json.optString("Content", "");
		this.custom1 = text(json, "Custom1");
		this.custom2 = text(json, "Custom2");
		this.custom3 = text(json, "Custom3");
		this.custom4 = text(json, "Custom4");
		this.custom5 = text(json, "Custom5");
		this.custom6 = text(json, "Custom6");
		this.custom7 = text(json, "Custom7");
		this.custom8 = text(json, "Custom8");
		this.custom9 = text(json, "Custom9");
		this.custom10 = text(json, "Custom10");
		this.custom11 = text(json, "Custom11");
		this.custom12 = text(json, "Custom12");
		this.custom13 = text(json, "Custom13");
	}

	private static String text(JSONObject json, String key) {
		// isNull is true for a missing key as well as for JSONObject.NULL. For example, {"Name":
		// null} and {} both give null, and {"Name": 5} gives "5".
		return json.isNull(key) ? null : json.optString(key);
	}

	private static String[] texts(JSONArray array) throws JSONException {
		// A null array gives length 0, so the loop does not run.
		String[] texts = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = array.getString(i);
		}
		return texts;
	}

	/**
	 * Returns this object, not a copy.
	 */
	public AssetContentVO toVO() {
		// Because this object itself is returned, later setter calls are seen by whoever holds the
		// value object.
		return this;
	}

	/**
	 * Must read exactly what writeObject writes.
	 */
	@Override
	public void readObject(DataInputStream in) throws IOException {
		// The field order must match writeObject exactly. The stream carries no field names or
		// version, so adding a field means adding it at the same position in both methods.
		this.assetId = readText(in);
		this.name = readText(in);
		this.description = readText(in);
		this.fileLength = in.readLong();
		this.autor = readText(in);
		this.source = readText(in);
		this.creationDate = readDate(in);
		this.updateAt = readDate(in);
		this.version = readText(in);
		this.tags = readText(in);
		this.confidential = in.readBoolean();
		this.otd = in.readBoolean();
		this.category = readText(in);
		this.remoteFile = in.readBoolean();
		this.ttl = in.readInt();
		this.remoteUrl = readText(in);
		this.fEntryId = readText(in);
		this.accessible = in.readBoolean();
		this.downloadOnlyOnDemmand = in.readBoolean();
		this.downloadOnlyOnWifi = in.readBoolean();
		this.contentPath = readText(in);
		// The count is read first, then that many texts.
		this.acl = new String[in.readInt()];
		for (int i = 0; i < this.acl.length; i++) {
			this.acl[i] = readText(in);
		}
		this.clearances = new String[in.readInt()];
		for (int i = 0; i < this.clearances.length; i++) {
			this.clearances[i] = readText(in);
		}
		this.action = in.readInt();
		this.checksum = readText(in);
		this.content = readText(in);
		this.custom1 = readText(in);
		this.custom2 = readText(in);
		this.custom3 = readText(in);
		this.custom4 = readText(in);
		this.custom5 = readText(in);
		this.custom6 = readText(in);
		this.custom7 = readText(in);
		this.custom8 = readText(in);
		this.custom9 = readText(in);
		this.custom10 = readText(in);
		this.custom11 = readText(in);
		this.custom12 = readText(in);
		this.custom13 = readText(in);
	}

	@Override
	public void writeObject(DataOutputStream out) throws IOException {
		// Every text goes through writeText, so null and "" stay distinct after a write and read.
		writeText(out, assetId);
		writeText(out, name);
		writeText(out, description);
		out.writeLong(fileLength);
		writeText(out, autor);
		writeText(out, source);
		writeDate(out, creationDate);
		writeDate(out, updateAt);
		writeText(out, version);
		writeText(out, tags);
		out.writeBoolean(confidential);
		out.writeBoolean(otd);
		writeText(out, category);
		out.writeBoolean(remoteFile);
		out.writeInt(ttl);
		writeText(out, remoteUrl);
		writeText(out, fEntryId);
		out.writeBoolean(accessible);
		out.writeBoolean(downloadOnlyOnDemmand);
		out.writeBoolean(downloadOnlyOnWifi);
		writeText(out, contentPath);
		// The array count is written before its elements so readObject can size the array first.
		out.writeInt(acl.length);
		for (int i = 0; i < acl.length; i++) {
			writeText(out, acl[i]);
		}
		out.writeInt(clearances.length);
		for (int i = 0; i < clearances.length; i++) {
			writeText(out, clearances[i]);
		}
		out.writeInt(action);
		writeText(out, checksum);
		writeText(out, content);
		writeText(out, custom1);
		writeText(out, custom2);
		writeText(out, custom3);
		writeText(out, custom4);
		writeText(out, custom5);
		writeText(out, custom6);
		writeText(out, custom7);
		writeText(out, custom8);
		writeText(out, custom9);
		writeText(out, custom10);
		writeText(out, custom11);
		writeText(out, custom12);
		writeText(out, custom13);
	}

	/**
	 * A text as its UTF-8 length (-1 for null) and bytes, so texts longer than writeUTF allows
	 * (a base64 content) pass too.
	 */
	private static void writeText(DataOutputStream out, String text) throws IOException {
		// -1 marks null, while 0 is an empty string.
		if (text == null) {
			out.writeInt(-1);
		} else {
			// The length counts bytes, not characters. For example, "é" writes the length 2
			// followed by 2 bytes.
			byte[] bytes = text.getBytes("UTF-8");
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	private static String readText(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Any negative length reads back as null, matching the -1 that writeText writes for null.
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		// readFully waits for all the bytes and throws EOFException if the stream ends first.
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	private static void writeDate(DataOutputStream out, Date date) throws IOException {
		// A null date costs only the false flag; otherwise the flag is followed by its getTime
		// milliseconds.
		out.writeBoolean(date != null);
		if (date != null) {
			out.writeLong(date.getTime());
		}
	}

	private static Date readDate(DataInputStream in) throws IOException {
		// The flag is read before the milliseconds, in the same order writeDate uses.
		return in.readBoolean() ? new Date(in.readLong()) : null;
	}

	@Override
	public String getAssetId() {
		return assetId;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Only name, accessible and contentPath have setters; every other field is public and is
	 * assigned directly.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public long getFileLength() {
		return fileLength;
	}

	@Override
	public String getAutor() {
		return autor;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public Date getUpdateAt() {
		return updateAt;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getTags() {
		return tags;
	}

	@Override
	public boolean isConfidential() {
		return confidential;
	}

	@Override
	public boolean isOtd() {
		return otd;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public boolean isRemoteFile() {
		return remoteFile;
	}

	@Override
	public int getTtl() {
		return ttl;
	}

	@Override
	public String getRemoteUrl() {
		return remoteUrl;
	}

	@Override
	public String getfEntryId() {
		return fEntryId;
	}

	@Override
	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	@Override
	public boolean isDownloadOnlyOnDemmand() {
		return downloadOnlyOnDemmand;
	}

	@Override
	public boolean isDownloadOnlyOnWifi() {
		return downloadOnlyOnWifi;
	}

	@Override
	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	@Override
	public String[] getAcl() {
		return acl;
	}

	@Override
	public String[] getClearances() {
		return clearances;
	}

	@Override
	public int getAction() {
		return action;
	}

	@Override
	public String getChecksum() {
		return checksum;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String getCustom1() {
		return custom1;
	}

	@Override
	public String getCustom2() {
		return custom2;
	}

	@Override
	public String getCustom3() {
		return custom3;
	}

	@Override
	public String getCustom4() {
		return custom4;
	}

	@Override
	public String getCustom5() {
		return custom5;
	}

	@Override
	public String getCustom6() {
		return custom6;
	}

	@Override
	public String getCustom7() {
		return custom7;
	}

	@Override
	public String getCustom8() {
		return custom8;
	}

	@Override
	public String getCustom9() {
		return custom9;
	}

	@Override
	public String getCustom10() {
		return custom10;
	}

	@Override
	public String getCustom11() {
		return custom11;
	}

	@Override
	public String getCustom12() {
		return custom12;
	}

	@Override
	public String getCustom13() {
		return custom13;
	}
}
