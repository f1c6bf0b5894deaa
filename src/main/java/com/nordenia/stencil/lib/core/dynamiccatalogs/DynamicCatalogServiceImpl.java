/*
 * Builds and sends order emails for carts and edits stored cart lines, as a module registered with
 * the director service. sendCartInfo turns each cart and its items into a JSON request plus a list
 * of mail key/value pairs, logs usage events per item and per cart through the TTA helper, and
 * posts the request as a subscriber message. deleteCartItem and updateCartItem change cart_items
 * rows through the content resolver, then rewrite the cart's total, either from the passed product
 * list or from the string arithmetic in mult, rest and sum. Those helpers parse decimal strings
 * with '.' as separator and return two-decimal strings.
 */
package com.nordenia.stencil.lib.core.dynamiccatalogs;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicCatalogServiceImpl extends Module implements DynamicCatalogService {

	/**
	 * Suffix of the message type; the configured account code is put in front of it in
	 * sendCartInfo.
	 */
	public static final String PLACE_ORDER_MESSAGE_TYPE = "PlaceOrderRequest";
	private static final int PRIORITY = 1;
	/**
	 * Read once from the ACCOUNT_CODE string resource in the constructor.
	 */
	private final String configAccountCode;
	@Inject
	private MessagingModuleManager messagingModuleManager;
	@Inject
	private TTAHelper ttaService;
	/**
	 * Base context of the application, used to build the content URIs and reach the content
	 * resolver for the cart tables.
	 */
	private Context mContext;

	@Inject
	public DynamicCatalogServiceImpl(final DirectorService director,final Application application) {
		super(PRIORITY);
		director.addModule(this);
		this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		mContext=application.getBaseContext();
	}

	@Override
	public void prepare() {

	}

	@Override
	public void executePoissonPill(String query) {

	}

	@Override
	public void notifyLogin(String userId) {
	}
	
	@Override
	public void sendCartInfo(List<Cart> carts, EMail email, boolean fromCatalogs) throws JSONException, LeapException  {

		// The millisecond clock is positive, so the remainder modulo 2^32 lies in 0..4294967295
		// and seeds the GUID used as the message id.
		long unsignedIntToLong = System.currentTimeMillis() % 4294967296L;
		
		String id = new GUID(unsignedIntToLong).toString();
		
		final JSONObject jsonRequestObject = new JSONObject();
		final JSONArray jsonValuesObject = new JSONArray();
		final JSONArray jsonOrdersItemsObject = new JSONArray();

		String skus;
		String qtys;
		for (Cart order : carts) {

			JSONArray jsonOrderItemsObject = new JSONArray();
			JSONObject jsonOrderObject = new JSONObject();

			jsonOrderObject.put("orderId", order.id);
			// The Android org.json writer escapes both the backslash and the slash here; the
			// replace before sending collapses that back, so the receiver reads the string
			// /Date(millis)/.
			jsonOrderObject.put("creationDate", "\\/Date("+order.creationDate+")\\/");
			jsonOrderObject.put("buyer", order.name);
			jsonOrderObject.put("buyerType","Customer");

			List<CartItem> orderLines = order.items;
			// Reset per cart, so the per-cart log lists only this cart's SKUs; each entry keeps a
			// trailing comma, e.g. SKUs A and B with quantities 2 and 1 give "A,B," and "2,1,".
			skus="";
			qtys="";
			for (CartItem cartItem : orderLines) {
				JSONObject jsonOrderItemObject = new JSONObject();
				jsonOrderItemObject.put("sku", cartItem.sku); 
				jsonOrderItemObject.put("qty", cartItem.quantity);
				jsonOrderItemObject.put("price", cartItem.basePrice);
				jsonOrderItemObject.put("uom", cartItem.uom);
				jsonOrderItemObject.put("catId", cartItem.catalogId);
				jsonOrderItemObject.put("catPage", cartItem.catalogPage);

				// A single custom entry carries the item description under the key
				// itemDescription.
				JSONArray customs 				= new JSONArray();
				JSONObject custom 				= new JSONObject();
				custom.put("key", "itemDescription");
				custom.put("value", cartItem.description);
				customs.put(custom);
				jsonOrderItemObject.put("customs",customs);

				jsonOrderItemsObject.put(jsonOrderItemObject);
				
				skus+=cartItem.sku+",";
				qtys+=cartItem.quantity+",";
				
				String detailActionParams;
				detailActionParams = ";action=sentSKU;items="+cartItem.quantity+";";
				/* Type: 	 UseFeature
				 * Value:    List
				 * Action:	 Metadata - action=sentSKU;items=nr;
				 */
				ttaService.sendLog("UseFeature", 
									"List", 
									cartItem.sku, 
									detailActionParams, 
									"", 
									"");

			}
			String detailActionParams;
			detailActionParams = ";action=sendFromOrders;sku="+skus+";items="+qtys+";";
			// fromCatalogs only changes the action name in the per-cart log; the JSON request is
			// built the same way either way.
			if(fromCatalogs) {
				detailActionParams = ";action=sendFromCatalog;sku="+skus+";items="+qtys+";";
			}
			/* Type: 	 UseFeature
			 * Value:    List
			 * Action:	 Metadata - action=sendFromOrders|sendFromCatalog;sku=skusent;items=nrs;
			 */
			ttaService.sendLog("UseFeature", 
					"List", 
				    "", 
					detailActionParams, 
					"", 
					"");

			jsonOrderObject.put("items", jsonOrderItemsObject);

			jsonOrdersItemsObject.put(jsonOrderObject);
		}

		jsonRequestObject.put("orders", jsonOrdersItemsObject);

		JSONObject jsonValueObject 					= null;

		jsonValueObject 							= new JSONObject();
		// ToMail and SubscriberEmail both carry the profile email, while CCMail takes the
		// destination.
		jsonValueObject.put("key", "ToMail");
		jsonValueObject.put("value", email.profEmail);
		jsonValuesObject.put(jsonValueObject);

		jsonValueObject 							= new JSONObject();
		jsonValueObject.put("key", "CCMail");
		jsonValueObject.put("value", email.destination);
		jsonValuesObject.put(jsonValueObject);

		jsonValueObject 							= new JSONObject();
		jsonValueObject.put("key", "BCCMail");
		// Only the BCC address is replaced by an empty string when null; for the other fields a
		// null value makes put leave out the value key of that entry.
		jsonValueObject.put("value", email.destBCopy == null ? "" : email.destBCopy);
		jsonValuesObject.put(jsonValueObject);

		jsonValueObject 							= new JSONObject();
		jsonValueObject.put("key", "PartyName");
		jsonValueObject.put("value", email.name);
		jsonValuesObject.put(jsonValueObject);

		jsonValueObject 							= new JSONObject();
		jsonValueObject.put("key", "Notes");
		jsonValueObject.put("value", email.notes);
		jsonValuesObject.put(jsonValueObject);

		jsonValueObject 							= new JSONObject();
		jsonValueObject.put("key", "FirstName");
		jsonValueObject.put("value", email.profFirstName);
		jsonValuesObject.put(jsonValueObject);

		jsonValueObject 							= new JSONObject();
		jsonValueObject.put("key", "LastName");
		jsonValueObject.put("value", email.profLastName);
		jsonValuesObject.put(jsonValueObject);

		jsonValueObject 							= new JSONObject();
		jsonValueObject.put("key", "SubscriberEmail");
		jsonValueObject.put("value", email.profEmail);
		jsonValuesObject.put(jsonValueObject);

		jsonRequestObject.put("values", jsonValuesObject);

		SubscriberMessageVO subscriberMessageVO 	= new SubscriberMessageVO();
		subscriberMessageVO.setId(id);
		subscriberMessageVO.setMessageType(configAccountCode + PLACE_ORDER_MESSAGE_TYPE);
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		// Replaces the triple-escaped backslash-slash sequence with a single escaped slash; other
		// escaped slashes in the content stay as they are.
		subscriberMessageVO.setContent(jsonRequestObject.toString().replace("\\\\\\/", "\\/"));
		subscriberMessageVO.setPostedAt(new Date());

		// The cast requires the manager to hand back MessagingServiceImpl; any other
		// implementation throws ClassCastException.
		MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
		StagedMessageVO result = messagingService.sendMessage(subscriberMessageVO);
		System.out.println(result.getMessage());

	}

	
	@Override
	public String deleteCartItem(String cartId, String sku, String price, String qty, String total, List<ProductItem> sentListProduct) {
		StencilContentUri uri 													= new StencilContentUri(mContext);
		ContentResolver cr=mContext.getContentResolver();
		String selection="cart_id=? AND sku=?";
		cr.delete(uri.getCartItemsUri(), selection, new String[]{cartId, sku});
		
		String res=rest(total, mult(qty, price));
		
		double sumTotalProduct=0;
		
		// With a list, the stored total is recomputed from the remaining products; an empty list
		// stores "0.0" because the sum stays 0. A non-numeric price or qty throws
		// NumberFormatException after the row is already deleted.
		if(sentListProduct!=null&&sentListProduct.size()>0){
			// sum all the products except the deleted one
			for (ProductItem productItemtTemp : sentListProduct) {
				// Every product carrying the deleted SKU is skipped, duplicates included.
				if(!productItemtTemp.sku.equals(sku)) {
					sumTotalProduct+=(Double.parseDouble(productItemtTemp.price)* Integer.parseInt(productItemtTemp.qty));
				}
			}
		}
		
		
		selection="cart_id=?";
		ContentValues valuesnew=new ContentValues();
		// Without a list the computed res is stored; with one, String.valueOf on the double gives
		// forms such as "7.5", not two decimals.
		valuesnew.put("total", sentListProduct!=null?String.valueOf(sumTotalProduct):res);
		cr.update(uri.getCartsUri(), valuesnew, selection, new String[]{cartId});
		
		return res;
	}

	@Override
	public String updateCartItem(String cartId, String sku, String price, String qty, String total, List<ProductItem> sentListProduct) {
		StencilContentUri uri 													= new StencilContentUri(mContext);
		ContentResolver cr=mContext.getContentResolver();
		
		String selection="cart_id=? AND sku=?";
		ContentValues valuesQty=new ContentValues();
		valuesQty.put("quantity", qty.replace("-", ""));
		cr.update(uri.getCartItemsUri(), valuesQty, selection, new String[]{cartId, sku});
		
		String res=sum(total, mult(qty, price));
		
		double sumTotalProduct=0;
		
		// The sum uses the price and qty held in each list entry, not the qty argument.
		if(sentListProduct!=null&&sentListProduct.size()>0){
			// sum all the products
			for (ProductItem productItemtTemp : sentListProduct) {
				sumTotalProduct+=(Double.parseDouble(productItemtTemp.price)* Integer.parseInt(productItemtTemp.qty));
			}
		}
		
		selection="cart_id=?";
		ContentValues valuesnew=new ContentValues();
		valuesnew.put("total", sentListProduct!=null?String.valueOf(sumTotalProduct):res);
		cr.update(uri.getCartsUri(), valuesnew, selection, new String[]{cartId});
		
		return res;
	}
	
	/**
	 * multiplication of two numbers
	 * 
	 * @param valueA
	 *            is a number
	 * @param valueB
	 *            is a number
	 * @return the result of valueA multiplied valueB, formatted with two decimals
	 */
	private String mult(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols 	= new DecimalFormatSymbols(Locale.getDefault());
		String res 							= "";
		otherSymbols.setDecimalSeparator('.');
		// Pattern "0.#" with '.' as decimal separator; parse reads the leading number and ignores
		// trailing text, and throws ParseException only when none is found.
		DecimalFormat df 					= new DecimalFormat("0.#", otherSymbols);
		double parseA 						= 0;
		double parseB 						= 0;
		int index;
		try {
			// If valueA fails to parse, valueB is never read, so both operands stay 0; if only
			// valueB fails, parseA keeps its value and parseB stays 0.
			parseA 							= df.parse(valueA).doubleValue();
			parseB 							= df.parse(valueB).doubleValue();
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		// Formats with '.' as the decimal separator, matching the parsing in rest and sum.
		res 								= String.format(Locale.US, "%.2f", parseA * parseB);
		// management comma and dots
		if(this.countDecimal(res) > 1) {
			index 						= res.indexOf(",");
			if(index > 0) res 			= res.substring(0, index+2);
		}
		return res;
	}
	
	/**
	 * Counts the comma characters in res.
	 */
	private int countDecimal(String res) {
		int counter=0;
		for(int i=0;i<res.length();i++) {
			if(res.charAt(i) == ',') {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Same parsing as mult; returns valueA minus valueB with two decimals, formatted by
	 * String.format in the default locale.
	 */
	private String rest(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		String res = "";
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double parseA = 0;
		double parseB = 0;
		try {
			parseA = df.parse(valueA).doubleValue();
			parseB = df.parse(valueB).doubleValue();
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		res = String.format("%.2f", parseA - parseB);
		return res;
	}


	/**
	 * Same parsing as rest; returns valueA plus valueB with two decimals, e.g. "10.00" and "-3.00"
	 * give "7.00".
	 */
	private String sum(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		String res = "";
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double parseA = 0;
		double parseB = 0;
		try {
			parseA = df.parse(valueA).doubleValue();
			parseB = df.parse(valueB).doubleValue();
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		res = String.format("%.2f", parseA + parseB);
		return res;
	}


}
