/*
 * Ordered list of column headers for table content. fromJSON replaces the contents with one Header
 * per string in a JSON array, toVO converts each Header to a HeaderVO in the same order, and
 * toString joins them as name[type];.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.HeaderVO;
import com.nordenia.leaplibrary.feeding.api.vo.HeaderVOList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class HeaderList extends ArrayList<Header> {

	private static final long serialVersionUID = 8722264101528026499L;

	public HeaderList() {
		super();
	}

	public HeaderVOList toVO() {
		HeaderVOList rowContent = new HeaderVOList();
		int i = 0, s = this.size();

		while (i < s) {
			Header e = this.get(i);
			HeaderVO eVO = e.toVO();
			rowContent.add(eVO);
			i++;
		}

		return rowContent;
	}

	public void fromJSON(JSONArray json) throws JSONException {
		// removeAll(this) empties the list before loading, so calling this again does not pile up
		// headers.
		this.removeAll(this);

		int i = 0, s = json.length();

		while (i < s) {
			Header e = new Header(json.getString(i));
			this.add(e);
			i++;

		}
	}

	@Override
	public String toString() {

		String saida = "";
		Iterator<Header> i = this.iterator();
		while (i.hasNext()) {
			Header e = i.next();
			saida += e.getName() + "[" + e.getType() + "];";
		}

		return saida;
	}

}
