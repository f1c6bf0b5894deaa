package com.nordenia.networkbuilder.shaklee.core.feeds;

import android.content.Context;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaZip;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.Zips;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipsFeedLFDK extends LFDKListenerDelegates {
	private Context context;
	private List<MalasyaZip> zips;

	public ZipsFeedLFDK(Context context) {
		this.context = context;
		zips = new ArrayList<MalasyaZip>();
	}

	@Override
	public void virtualTablesDidReceiveChange(FeedEntryVTablesVO entry,
			FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();
		if (isMalaysiaZipsFeed(feedId)) {
			notifyChangeDataMalaysiaZips(entry);
		}
	}

	private void notifyChangeDataMalaysiaZips(FeedEntryVTablesVO entryVO) {
		TableContentVO tableContentVO = (TableContentVO) entryVO
				.getTableContent();
		RowChangesVOList changesList = tableContentVO.getRowChanges();
		RowChangesVO changeVO;
		Gson gson = new Gson();
		SharedZips sharedZip;
		int action;
		boolean loaded = false;

		for (Iterator<RowChangesVO> iterator = changesList.iterator(); iterator
				.hasNext();) {
			changeVO = iterator.next();

			String rId = changeVO.getRowId();
			String cName = "", pCode = "";

			MalasyaZip obj = new MalasyaZip();
			RowContentItemVOList content = changeVO.getContent();
			action = changeVO.getAction();

			// Only codes 0, 1, 2 and 4 are handled. Any other action leaves the list unchanged.
			switch (action) {

			case 0:
				// A P P E N D
				RowContentItemVO rvo;
				for (Iterator<RowContentItemVO> iterator2 = content.iterator(); iterator2
						.hasNext();) {
					rvo = iterator2.next();
					String contentName = rvo.getColumnName();
					if (contentName.equals("Postal_Code")) {
						pCode = rvo.stringValue();
						obj.setPostalCode(pCode);
					} else if (contentName.equals("City_Name")) {
						cName = rvo.stringValue();
						obj.setCityName(cName);
					}
				}

				// Saved zips are loaded only while the in-memory list is empty and this batch has
				// not yet loaded or cleared it. A missing "Zips" key or a parse failure leaves the
				// list as it was.
				if (zips.isEmpty() && !loaded) {
					sharedZip= new SharedZips(context);
					try {

						JSONObject myObject = new JSONObject(sharedZip
								.getJsonZips());
						if (myObject.has("Zips")) {
							Zips lms = gson.fromJson(myObject.toString(),
									Zips.class);
							zips = lms.getZips();
						}

					} catch (Exception e) {
					}
				}
				loaded = true;
				boolean existMB = false;

				obj.setRowId(rId);

				// The row id acts as the key, so a repeated append for the same id is ignored.
				for (int i = 0; i < zips.size(); i++) {
					if (zips.get(i).getRowId().equals(obj.getRowId())) {
						i = zips.size();
						existMB = true;
					}
				}
				if (!existMB) {
					zips.add(obj);
				}

				break;
			case 1: // U P D A T E

				RowContentItemVO rvo2;
				for (Iterator<RowContentItemVO> iterator2 = content.iterator(); iterator2
						.hasNext();) {
					rvo2 = iterator2.next();
					String contentName = rvo2.getColumnName();
					if (contentName.equals("Postal_Code")) {
						pCode = rvo2.stringValue();
						obj.setPostalCode(pCode);
					} else if (contentName.equals("City_Name")) {
						cName = rvo2.stringValue();
						obj.setCityName(cName);
					}
				}
				obj.setRowId(rId);
				// Update reloads the saved list first, replacing the in-memory one, unless this
				// batch has already loaded or cleared it.
				sharedZip = new SharedZips(context);
				try {

					JSONObject myObject = new JSONObject(
							loaded ? "{}" : sharedZip.getJsonZips());
					loaded = true;
					if (myObject.has("Zips")) {
						Zips lms = gson.fromJson(myObject.toString(),
								Zips.class);
						zips = lms.getZips();
					}
					for (int i = 0; i < zips.size(); i++) {
						if (zips.get(i).getRowId().equals(obj.getRowId())) {
							// A fresh object replaces the match, so columns missing from this
							// change are not kept. Only the first match is replaced, and an
							// unknown id changes nothing.
							zips.set(i, obj);
							i = zips.size();
						}
					}
				} catch (Exception e) {
				}

				break;
			case 2: // D E L E T E
				// Delete reloads the saved list unless this batch has already loaded or cleared
				// it, then removes only the first entry with this row id.
				sharedZip = new SharedZips(context);
				try {

					JSONObject myObject = new JSONObject(
							loaded ? "{}" : sharedZip.getJsonZips());
					loaded = true;
					if (myObject.has("Zips")) {
						Zips lms = gson.fromJson(myObject.toString(),
								Zips.class);
						zips = lms.getZips();
					}
					for (int i = 0; i < zips.size(); i++) {
						if (rId.equals(zips.get(i).getRowId())) {
							zips.remove(i);
							i=zips.size();
						}
					}
				} catch (Exception e) {
				}

				break;

			case 4: // C L E A R A L L
				// This clears the list in memory only. The empty list is saved after the loop.
				zips = new ArrayList<MalasyaZip>();
				loaded = true;
				break;
			}
		}

		// Everything is saved once per batch as {"Zips": [...]}, the shape parsed back into Zips.
		// On a JSON error the old saved value is kept.
		String json = gson.toJson(zips);
		JSONObject jsonObjecto = null;
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
			jsonObjecto = new JSONObject();
			jsonObjecto.put("Zips", jsonArray);
			sharedZip = new SharedZips(context);
			sharedZip.setJsonZips(jsonObjecto.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks if the feed Id corresponds to the MalaysiaZips feed.
	 * 
	 * @param feedId
	 * @return true if the feed Id corresponds to the MalaysiaZips feed.
	 */
	private boolean isMalaysiaZipsFeed(String feedId) {

		String feedPrefix = context.getApplicationContext().getString(
				R.string.FEED_PREFIX);
		// The id comes from the FEED_PREFIX resource plus "_ZIP". The suffix must match the feed
		// name exactly.
		String feedZipId = FeedUtil.name2Id(feedPrefix + "_ZIP");
		return feedId.equals(feedZipId);
	}

}
