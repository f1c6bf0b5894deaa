/*
 * Builds an order summary on a background thread by sending the stored order to a remote
 * CalculateOrder service and merging the reply with local product price rows and stored
 * quantities. loadInBackground first calls calculateOrder, which rebuilds the request from
 * MyOrderNavegationManager's JSON, fills CorporateID through getCurrentMemberId and sends it
 * through the messaging service. It then queries the product price URI, and for each row
 * createItem merges the stored quantity and the remote price, tax and stock fields into a Product
 * cached in items. Products whose quantity stays below 1 are dropped, and the rest become
 * response.items. onStartLoading triggers every load through forceLoad.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrder;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.shaklee.core.myorder.entity.CalculateOrderPOJO;
import com.nordenia.networkbuilder.shaklee.core.myorder.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.shaklee.core.myorder.entity.OrderResponse;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryLoader extends AsyncTaskLoader<CalculateOrderResponse> {

    protected final Gson gson = new Gson();
    private final String[] selectionArgs;
    private final String sortOrder;
    private final String selection;
    private final MessagingModuleManager messagingModuleManager;
    private final MobileLibraryManager mobileLibraryManager;
    private String memberType;
    /**
     * Products keyed by SKU, rebuilt from scratch on every load.
     */
    private Hashtable<String, Product> items;
    private Totals mTotals;

    public SummaryLoader(Context context, String selection, String[] selectionArgs, String sortOrder,
                         MessagingModuleManager messagingModuleManager, MobileLibraryManager mobileLibraryManager, String memberType) {
        super(context);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.messagingModuleManager = messagingModuleManager;
        this.mobileLibraryManager = mobileLibraryManager;
        items = new Hashtable<String, Product>();
        mTotals = new Totals();
        this.memberType = memberType;
    }

    @Override
    public CalculateOrderResponse loadInBackground() {
        CalculateOrderResponse response = null;
        // Clearing first means a result holds only the products matched during this run.
        items.clear();
        try {
            response = calculateOrder();
        } catch(LeapException e) {
            response = new CalculateOrderResponse();
            OrderResponse ro = new OrderResponse();
            ResponseStatus re = new ResponseStatus();
            re.ErrorCode = "LeapException";
            re.Message = e.getDescription();
            ro.setResponseStatus(re);
            response.setOrder(ro);
        }
        // calculateOrder returns null when the stored order is missing or a JSONException occurs,
        // and that case is reported as ErrorCode "JSONException". After both checks, response and
        // response.getOrder() are non-null.
        if (response == null) {
            response = new CalculateOrderResponse();
            OrderResponse ro = new OrderResponse();
            ResponseStatus re = new ResponseStatus();
            re.ErrorCode = "JSONException";
            ro.setResponseStatus(re);
            response.setOrder(ro);
        }
        StencilContentUri content = new StencilContentUri(getContext());
        Cursor cursor = getContext().getContentResolver().query(content.getProductPriceUri(),
                Product.ProductsQuery.PROJECTION, selection, selectionArgs, sortOrder);

        MyOrderNavegationManager enm = new MyOrderNavegationManager(this.getContext());
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }

        if (jsonObj != null) {
            try {
                Order order;
                if (jsonObj.has("TOTALS")) {
                    mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                }
                order = gson.fromJson(jsonObj.get("Order").toString(), Order.class);
                List<OrderItem> orderItems = order.getOrderItems();
                // As in the stored-order matching, the walk ends early once every stored order
                // item has been removed by createItem.
                if (cursor.moveToFirst()) {
                    do {
                        String sku = cursor.getString(5);
                        // The remote reply's items are passed along so prices and stock can be
                        // copied; when getItems returns null, createItem skips that merge.
                        createItem(sku, cursor, orderItems, response.getOrder().getItems());
                    } while (cursor.moveToNext() && orderItems.size() > 0);
                }
            } catch (NullPointerException e) {
            } catch (JsonSyntaxException e) {
            } catch (JSONException ex) {
            }
        }
        // With a null cursor, moveToFirst above throws a NullPointerException that the catch
        // absorbs, so only a real cursor reaches close.
        if (cursor != null) {
            cursor.close();
        }
        // The list follows Hashtable iteration order, not the cursor's sort order.
        response.items = new ArrayList<Product>(items.values());
        return response;
    }

    @Override protected void onStartLoading() {
        super.onStartLoading();
        // Forcing a load on every start reruns the remote calculation each time instead of
        // delivering an earlier result.
        forceLoad();
    }

    private Product createItem(String sku, Cursor cursor, List<OrderItem> orderItems, List<OrderItem> responseOrderItems) {
        Product item = null;
        if (items.containsKey(sku)) {
            item = items.get(sku);
        } else {
            // New products start at Qty 0, so a row without a matching stored order item keeps 0
            // and is removed at the end.
            item = new Product(cursor, true);
            item.Qty = 0;
            items.put(sku, item);
        }
        for (OrderItem oderItem : orderItems) {
            if (item.Sku.equals(oderItem.Sku)) {
                item.Qty = oderItem.Qty;
                orderItems.remove(oderItem);
                break;
            }
        }
        if (responseOrderItems != null) {
            Iterator<OrderItem> iterator = responseOrderItems.iterator();
            // Every remote item is scanned with no break, so if a SKU appears twice the last match
            // sets the price fields.
            while (iterator.hasNext()) {
                OrderItem remoteProduct = iterator.next();
                if (item.Sku.equals(remoteProduct.Sku)) {
                    item.Price = remoteProduct.Price;
                    item.PV = remoteProduct.PV;
                    item.UV = remoteProduct.UV;
                    item.availQty = remoteProduct.AvailQty;
                    item.bkOdrQty = remoteProduct.BkOdrQty;
                    item.tax = remoteProduct.Tax;
                    item.taxCode = remoteProduct.TaxCode;
                    // Conflict when stock cannot cover the quantity or there is neither stock nor
                    // backorder; availQty 3 with Qty 5 is flagged, and so is availQty 0 with
                    // bkOdrQty 0.
                    if (item.availQty < item.Qty || (item.availQty == 0 && item.bkOdrQty == 0)) {
                        item.hasConflict = true;
                    }
                }
            }
        }
        // Removal by item.Sku, which matches the map key only when the cursor's column 5 holds the
        // same SKU.
        if (item.Qty < 1) {
            items.remove(item.Sku);
        }
        return item;
    }

    public Totals getTotals() {
        return mTotals;
    }

    /**
     * Rebuilds the stored order as a CalculateOrder request, with CorporateID taken from the
     * current profile and PriceType from memberType. It sends the request through the messaging
     * service and parses the reply. Returns null if the stored order is missing or the JSON step
     * throws JSONException.
     */
    private CalculateOrderResponse calculateOrder() throws LeapException {
        CalculateOrderResponse responseORder;
        MyOrderNavegationManager enm = new MyOrderNavegationManager(this.getContext());
        String jsonData = enm.getJsonData();
        try {
            CalculateOrderPOJO calculateOrder = this.gson.fromJson(jsonData, CalculateOrderPOJO.class);
            if (calculateOrder == null || calculateOrder.getOrder() == null) {
                return null;
            }
            CalculateOrder orderFromJson = calculateOrder.getOrder();
            // Only these fields of the stored order reach the request, and CorporateID and
            // PriceType are replaced with the current member id and memberType.
            CalculateOrder calcOrder = new CalculateOrder();
            calcOrder.orderItems = orderFromJson.orderItems;
            calcOrder.shippingAddress = orderFromJson.shippingAddress;
            calcOrder.shipMethod = orderFromJson.shipMethod;
            calcOrder.CorporateID = getCurrentMemberId();
            calcOrder.FirstName = orderFromJson.FirstName;
            calcOrder.LastName = orderFromJson.LastName;
            calcOrder.PriceType = this.memberType;

            CalculateOrderPOJO calculateOrder1 = new CalculateOrderPOJO();
            calculateOrder1.setOrder(calcOrder);

            // The Gson output is parsed by org.json and serialized again; a JSONException here
            // makes the method return null.
            JSONObject jsonObj = new JSONObject(this.gson.toJson(calculateOrder1));
            jsonData = jsonObj.toString();

            // Keeps the low 32 bits of the current time in milliseconds as the GUID seed for the
            // message id.
            long ts = System.currentTimeMillis() % 0x100000000L;
            String id = new GUID(ts).toString();
            SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
            calculateEnrollVO.setId(id);
            calculateEnrollVO.setMessageType("CalculateOrder");
            calculateEnrollVO.setTtl(0);
            calculateEnrollVO.setMessageEncoding("json");
            calculateEnrollVO.setContent(jsonData);
            calculateEnrollVO.setPostedAt(new Date());
            Log.i("CalculateOrderRequest", calculateEnrollVO.getContent());

            // The cast requires the messaging service to be a MessagingServiceImpl; any other type
            // throws ClassCastException, which is not caught in this class.
            MessagingServiceImpl messagingService = (MessagingServiceImpl) this.messagingModuleManager.getMessagingService();
            StagedMessageVO result = messagingService.sendMessage(calculateEnrollVO);
            String msg = result.getMessage();
            Log.i("CalculateOrderResponse", msg);

            responseORder = this.gson.fromJson(msg, CalculateOrderResponse.class);
        } catch (JSONException e) {
            e.printStackTrace();
            responseORder = null;
        }
        return responseORder;
    }

    private String getCurrentMemberId() {
        // Returns an empty string when no subscribed account matches or the profile lookup throws
        // a LeapException.
        String memberId = "";

        try {
            ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();
            for (int index = 0; index < suscribedAccountVOList.size(); index++) {
                SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(index);
                // The first subscribed account whose code equals the ACCOUNT_CODE resource
                // supplies the corporate id.
                if (suscribedAccountVO.getAccountCode().equals(getContext().getString(R.string.ACCOUNT_CODE))) {
                    memberId = suscribedAccountVO.getCorporateId();
                    break;
                }
            }
        } catch(LeapException e) {
        }

        return memberId;
    }
}
