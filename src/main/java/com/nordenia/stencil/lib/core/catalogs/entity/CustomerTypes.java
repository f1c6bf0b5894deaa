/*
 * Keeps two static tables that give each customer type key a numeric id and map that id to the
 * key's first character. New keys get the next id, and the whole key-to-id table is saved through
 * Utils in Hashtable.toString form. It is parsed back lazily the first time the in-memory table is
 * empty. A drawable lookup registers the key, finds its id in the stored string, and maps ids 0 to
 * 9 to icons. A separate helper fills a layout with one BuyerTypeView per pipe-separated type.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import android.content.Context;
import android.widget.LinearLayout;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.catalogs.widget.BuyerTypeView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.Utils;

import java.util.Hashtable;

public class CustomerTypes {

	private static final Hashtable<String, Integer> CUSTOMER_TYPES = new Hashtable<String, Integer>();
	private static final Hashtable<Integer, String> CUSTOMER_CHARS = new Hashtable<Integer, String>();

	private CustomerTypes() {
	}

	private static void addCustomerType(Context ctx, String key) {
		// Restores saved ids on the first call in a process, so ids stay stable across restarts.
		if (CUSTOMER_TYPES.isEmpty()) {
			loadCustomerTypes(ctx);
		}
		// add if do not exist
		if (CUSTOMER_TYPES.containsKey(key)) {
			return;
		}
		// Keys of one character or fewer are never registered.
		if (key.length() > 1) {
			
			// Ids start at 1 and follow the table size, so with two types stored the next key gets
			// id 3.
			Integer currentId = CUSTOMER_TYPES.size() + 1;
			CUSTOMER_TYPES.put(key, currentId);
			CUSTOMER_CHARS.put(currentId, key.substring(0, 1));
			// Saves the whole table as text shaped like "{a=1, b=2}", which loadCustomerTypes
			// reads back.
			Utils.setCustomerTypes(ctx, CUSTOMER_TYPES.toString());
		}
	}

	private static void loadCustomerTypes(Context ctx) {
		String stored = Utils.getCustomerTypes(ctx);
		if (stored == null) {
			return;
		}
		// Braces are stripped, entries are split on commas and trimmed, and any entry without
		// exactly one "=" or with an empty key is skipped.
		for (String pair : stored.replace("{", "").replace("}", "").split(",")) {
			String[] values = pair.trim().split("=");
			if (values.length == 2 && values[0].length() > 0) {
				Integer id = Integer.valueOf(values[1].trim());
				CUSTOMER_TYPES.put(values[0], id);
				CUSTOMER_CHARS.put(id, values[0].substring(0, 1));
			}
		}
	}

	private static int getResourceIdForCustomerType(int type) {
		int resourceId;
		switch (type) {
		case 0:
			resourceId = R.drawable.check_product_client_type_0;
			break;
		case 1:
			resourceId = R.drawable.check_product_client_type_1;
			break;
		case 2:
			resourceId = R.drawable.check_product_client_type_2;
			break;
		case 3:
			resourceId = R.drawable.check_product_client_type_3;
			break;
		case 4:
			resourceId = R.drawable.check_product_client_type_4;
			break;
		case 5:
			resourceId = R.drawable.check_product_client_type_5;
			break;
		case 6:
			resourceId = R.drawable.check_product_client_type_6;
			break;
		case 7:
			resourceId = R.drawable.check_product_client_type_7;
			break;
		case 8:
			resourceId = R.drawable.check_product_client_type_8;
			break;
		case 9:
			resourceId = R.drawable.check_product_client_type_9;
			break;
		// Ids above 9 and the not-found value -1 both fall back to the type 0 icon.
		default:
			resourceId = R.drawable.check_product_client_type_0;
			break;
		}
		return resourceId;
	}

	public static int getResourceIdForCustomerType(Context ctx, String key) {
		addCustomerType(ctx, key);
		// The id is read from the stored string, not the in-memory table.
		String[] typeList = Utils.getCustomerTypes(ctx).replace("{", "").replace("}", "").split(",");
		// Stays -1 when the key is not found, for example for a single-character key, and the
		// default icon follows.
		int type = -1;
		for (int i = 0; i < typeList.length; i++) {
			String[] values = typeList[i].trim().split("=");
			if (values[0].equals(key)) {
				type = Integer.parseInt(values[1]);
				break;
			}
		}
		return getResourceIdForCustomerType(type);
	}

	public static void fillBuyerTypeLinearlayout(LinearLayout fillContainer, String customerTypes) {
		fillContainer.removeAllViews();
		if (customerTypes != null) {
			// split takes a regex, so "[|]" matches a literal pipe, and "Retail|X|Wholesale" adds
			// two views because "X" is too short.
			String[] list = customerTypes.split("[|]");
			for (String each : list) {
				if (each.length() > 1) {
				    BuyerTypeView btview = new BuyerTypeView(fillContainer.getContext());
				    btview.setBuyerType(each);
                    fillContainer.addView(btview);
				}
			}
		}
	}
}
