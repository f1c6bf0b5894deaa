/*
 * Holds the values of one table row, typed from their string form. fromJSON pairs each JSON array
 * element with the header at the same index, converts the string by the header's type and stores
 * it as a RowContentItem. toVO and toString walk the items in order.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.commons.utils.JsonDateDecoder;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class RowContentItemList extends ArrayList<RowContentItem> {

	private static final long serialVersionUID = 7920122456075619617L;

	public RowContentItemList() {
		super();
	}
	
	public RowContentItemVOList toVO() {
		RowContentItemVOList rowContent = new RowContentItemVOList();
		int i = 0,s = this.size();
		
		while(i < s) {
			RowContentItem e = this.get(i);
			RowContentItemVO eVO = e.toVO();
			rowContent.add(eVO);
			i++;
		}
		
		return rowContent;
		
	}
	
	@Override
	public String toString() {
		
		String saida = "";
		
		int i = 0,s = this.size();
		
		while(i < s){
			RowContentItem e = this.get(i);
			saida += e.getValue() +";";
			i++;
		}
		
		return saida;
	}
	
	/**
	 * Elements are matched to headers by position, so headers needs at least as many entries as
	 * the array, or get throws IndexOutOfBoundsException.
	 */
	public void fromJSON(HeaderList headers, JSONArray json) throws JSONException {
		
		this.removeAll(this);
		
		Object value = null;
		
		int i=0,s = json.length();

		while(i < s) {
			RowContentItem e = new RowContentItem();
			value = null;
			String columN = headers.get(i).getName();
			// A header with no name drops that column entirely, so later items no longer sit at
			// their array index.
			if(columN == null){
				i++;
				continue;
			}
			
			e.setColumnName(headers.get(i).getName());
			String columT = headers.get(i).getType();
			e.setType(columT);
			String v = json.getString(i);
			
			// An empty string means no value for any type and is stored as null.
			if(v.equals("")){
				value = null;
			}
			else{ 
				
				
			// columT must be non-null whenever the value is non-empty, since equalsIgnoreCase is
			// called on it.
			if(columT.equalsIgnoreCase("String")){
				value = v;
			}
			else if(columT.equalsIgnoreCase("Int16")){
				try{
					value = Integer.valueOf(v);
				} catch(Exception ex) {
					value = 0;
				}
			}
			else if(columT.equalsIgnoreCase("Int32")){
				
					try{
						value = Integer.valueOf(v);
					} catch(Exception ex) {
						value = 0;
					}
				
			}
			else if(columT.equalsIgnoreCase("Int64")){
				
					try{
						value = Long.valueOf(v);
					} catch(Exception ex) {
						value = 0;
					}
				
			}
			else if(columT.equalsIgnoreCase("DateTime")){
				
				// ISO format first, then the JSON date format, else the epoch
				try{
					value = IsoDate.stringToDate(v,3);
				}
				catch(Exception e1){
					try {
						value = JsonDateDecoder.formatDate(v);
					} catch (Exception e12) {
						value = new Date(0);
					}
				}
			}
			else if(columT.equalsIgnoreCase("Float")){
				
					try{
						value = Float.valueOf(v);
					} catch(Exception ex) {
						value = Float.valueOf(0);
					}
				
			}
			else if(columT.equalsIgnoreCase("Double")){
				
					try{
						value = Double.valueOf(v);
					} catch(Exception ex) {
						value = Double.valueOf(0);
					}
				
			}
			else{
				value = v;
			}
				
		  }
			
			e.setValue(value);
			this.add(e);
			i++;
			
		}
		
	}
}
