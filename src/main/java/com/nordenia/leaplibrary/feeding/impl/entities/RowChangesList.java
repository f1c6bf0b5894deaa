/*
 * List of row changes for a table. It is loaded from a JSON array of objects, with each RowChanges
 * parsed against a shared HeaderList, and is converted either to RowChangesVOs or to RowActionVOs,
 * one per element in list order.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.RowActionVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVOList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class RowChangesList extends ArrayList<RowChanges> {

	private static final long serialVersionUID = -6724052389697045956L;

	public RowChangesList() {
		super();
	}
	
	public RowChangesVOList toVO() {
		RowChangesVOList rowChanges = new RowChangesVOList();
		int i = 0, s = this.size();
		
		while(i < s) {
			RowChanges e = this.get(i);
			RowChangesVO eVO = e.toVO();
			rowChanges.add(eVO);
			i++;
		}
		
		return rowChanges;
		
	}
	
	public RowActionVOList toActionsVOList() {
		RowActionVOList rowChanges = new RowActionVOList();
		int i = 0, s = this.size();
		
		while(i < s) {
			RowChanges e = this.get(i);
			RowActionVO eVO = e.toActionsVO();
			rowChanges.add(eVO);
			i++;
		}
		
		return rowChanges;
	}
	
	/**
	 * Clears existing items first. The same header list is passed to every row so that column
	 * positions line up. A JSONException on any element stops loading, and the rows already added
	 * stay in the list.
	 */
	public void fromJSON(HeaderList h, JSONArray json) throws JSONException {
		this.removeAll(this);
		
		int i = 0,s = json.length();
		while(i < s) {
			RowChanges r = new RowChanges();
			r.fromJSON(h,json.getJSONObject(i));
			this.add(r);
			i++;
			
		}
		
	}
	
	@Override
	public String toString() {
		
		String saida = "";
		Iterator<RowChanges> i = this.iterator();
		while(i.hasNext()) {
			RowChanges e = i.next();
			// Each entry prints as content[action]; getContent must be non-null for every element.
			saida += e.getContent().toString()+"["+e.getAction()+"];";
		}
		
		return saida;
	}
	
}
