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
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaState;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.States;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatesFeedLFDK extends LFDKListenerDelegates {
	private Context context;
	private List<MalasyaState> states;
	
	public StatesFeedLFDK(Context context) {
		this.context=context;
		states = new ArrayList<MalasyaState>();	
	}

	@Override
	public void virtualTablesDidReceiveChange(FeedEntryVTablesVO entry, FeedVO feedVO) {
		String feedId= feedVO.getIdFeed();		
		if (isMalaysiaStatesFeed(feedId)) {
			notifyChangeDataMalaysiaStates(entry);
		}
	}

	private void notifyChangeDataMalaysiaStates(FeedEntryVTablesVO entryVO) {
		TableContentVO tableContentVO= (TableContentVO) entryVO.getTableContent();
		RowChangesVOList changesList = tableContentVO.getRowChanges();
		RowChangesVO changeVO;
		Gson gson = new Gson();
		SharedStates sharedState;
		int action;
		boolean loaded = false;
		
		for (Iterator<RowChangesVO> iterator = changesList.iterator(); iterator.hasNext();) {
			changeVO = iterator.next();
			
			String rId=changeVO.getRowId();
			String sName="",sCode="",cCode="";
			
			MalasyaState obj= new MalasyaState();
			RowContentItemVOList content = changeVO.getContent();
			action = changeVO.getAction();
			
			
			
			// Only codes 0, 1, 2 and 4 are handled. Any other action leaves the list unchanged.
			switch(action)
			{
			
			case 0: //A P P E N D
				RowContentItemVO rvo;
				for (Iterator<RowContentItemVO> iterator2 = content.iterator(); iterator2.hasNext();) {
					rvo = iterator2.next();
					String contentName = rvo.getColumnName();
					if (contentName.equals("Country_Code")) {
						cCode = rvo.stringValue();
						obj.setCountryCode(cCode);
					} else if (contentName.equals("State_Code")) {
						sCode = rvo.stringValue();
						obj.setStateCode(sCode);
					} else if (contentName.equals("State_Name")) {
						sName = rvo.stringValue();
						obj.setStateName(sName);
					} 
				}
				
				// Saved states are loaded only while the in-memory list is empty and this batch has
				// not yet loaded or cleared it. If the stored text has no "States" key or fails to
				// parse, the list stays as it was.
				if (states.isEmpty() && !loaded) {
					sharedState=new SharedStates(context);
					try {
						
						JSONObject myObject = new JSONObject(sharedState.getJsonStates());
						if (myObject.has("States")) {
							States sts = gson.fromJson(myObject.toString(),States.class);
							states=sts.getStates();
						}
						
					} catch (Exception e) {
					}
				}
				loaded = true;
				boolean existMB=false;
				
				obj.setRowId(rId);
				// The row id acts as the key. An append whose id is already listed is dropped, not
				// merged.
				for (int i = 0; i < states.size(); i++) {
					
					if (states.get(i).getRowId().equals(obj.getRowId())) {
						// Setting i to the size ends the loop at the first match.
						i=states.size();
						existMB=true;
					}
				}
				if (!existMB) {
					states.add(obj);
				}
								
			break;
			case 1: //U P D A T E
				
				RowContentItemVO rvo2;
				for (Iterator<RowContentItemVO> iterator2 = content.iterator(); iterator2.hasNext();) {
					rvo2 = iterator2.next();
					String contentName = rvo2.getColumnName();
					if (contentName.equals("Country_Code")) {
						cCode = rvo2.stringValue();
						obj.setCountryCode(cCode);
					} else if (contentName.equals("State_Code")) {
						sCode = rvo2.stringValue();
						obj.setStateCode(sCode);
					} else if (contentName.equals("State_Name")) {
						sName = rvo2.stringValue();
						obj.setStateName(sName);
					} 
				}
				obj.setRowId(rId);
				sharedState=new SharedStates(context);
				// Update reloads the saved list first, replacing whatever is in memory, unless this
				// batch has already loaded or cleared it.
				try {
					
					JSONObject myObject = new JSONObject(loaded ? "{}" : sharedState.getJsonStates());
					loaded = true;
					if (myObject.has("States")) {
						States sts = gson.fromJson(myObject.toString(),States.class);
						states=sts.getStates();
					}
					for (int i = 0; i < states.size(); i++) {
						if (states.get(i).getRowId().equals(obj.getRowId())) {
							// The match is replaced by a new object, so columns absent from this
							// change are not carried over. An unknown row id changes nothing.
							states.set(i,obj);
							i=states.size();
						}
					}
				} catch (Exception e) {
				}

			break;
			case 2: //D E L E T E
				sharedState=new SharedStates(context);
				try {
					
					// Delete also reloads the saved list first unless this batch has already loaded or
					// cleared it. Only the first entry with this row id is removed, and no match
					// leaves the list unchanged.
					JSONObject myObject = new JSONObject(loaded ? "{}" : sharedState.getJsonStates());
					loaded = true;
					if (myObject.has("States")) {
						States sts = gson.fromJson(myObject.toString(),States.class);
						states=sts.getStates();
					}
					for (int i = 0; i < states.size(); i++) {
						if (rId.equals(states.get(i).getRowId())) {
							states.remove(i);
							i=states.size();
						}
					}
				} catch (Exception e) {
				}
			
			break;
			
			case 4: //C L E A R  A L L
				// This clears the list only in memory. Storage is overwritten with the empty list
				// after the loop.
				states = new ArrayList<MalasyaState>();
				loaded = true;
			break;
			
			
			}
			
			
		}
		
		// The list is written once, after every change in the batch. It is stored as {"States":
		// [...]}, the shape read back into States above. A JSON error here skips the write, so the
		// previous saved value remains.
		String json = gson.toJson(states);
		JSONObject jsonObjecto = null;
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
			jsonObjecto = new JSONObject();
			jsonObjecto.put("States", jsonArray);
			sharedState= new SharedStates(context);
			sharedState.setJsonStates(jsonObjecto.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * Checks if the feed Id corresponds to the Malaysia States feed.
	 * 
	 * @param feedId
	 * @return true if the feed Id corresponds to the Malaysia States feed.
	 */
	private boolean isMalaysiaStatesFeed(String feedId) {
		
		String feedPrefix = context.getApplicationContext().getString(R.string.FEED_PREFIX);
		// The id comes from the FEED_PREFIX resource plus "_States". Changing either part stops
		// this listener matching its feed.
		String feedStateId = FeedUtil.name2Id(feedPrefix+"_States");		
		return feedId.equals(feedStateId);
	}
	
}
