/*
 * Builds an order summary in the background. It queries product prices and merges them with the
 * order JSON held by MyOrderNavegationManager. It then sends a CalculateOrder message through the
 * messaging module and parses the reply. Products with a quantity below one are dropped, and the
 * rest are attached to the response's items. A LeapException from the send becomes a response
 * whose ResponseStatus carries the error message. onStartLoading forces a fresh load every time
 * the loader starts.
 */
package com.nordenia.networkbuilder.ui.myorder.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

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
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrder;
import com.nordenia.networkbuilder.shaklee.core.myorder.entity.CalculateOrderPOJO;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.OrderResponse;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryLoader extends AsyncTaskLoader<CalculateOrderResponse> {

    private final String sortOrder;
    private final String selection;
    private final String[] selectionArgs;
    protected final Gson gson = new Gson();
    /**
     * Summary products keyed by SKU; entries persist between loads of the same loader instance
     * unless removed for a quantity below one.
     */
    private Hashtable<String, Product> items = new Hashtable<>();
    private Totals mTotals = new Totals();


    private final MessagingModuleManager messagingModuleManager;
    private final MobileLibraryManager mobileLibraryManager;

    public SummaryLoader(Context context, String selection, String[] selectionArgs, String sortOrder,MessagingModuleManager messagingModuleManager,
                         MobileLibraryManager mobileLibraryManager) {
        super(context);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.messagingModuleManager = messagingModuleManager;
        this.mobileLibraryManager = mobileLibraryManager;
    }

    @Override
    public CalculateOrderResponse loadInBackground() {

        StencilContentUri content = new StencilContentUri(getContext());

        // The cursor is read only inside this method and is closed before the server call, so it
        // is never handed to the caller.
        Cursor cursor = getContext().getContentResolver().query(content.getProductPriceUri(), Product.ProductsQuery.PROJECTION, selection, selectionArgs, sortOrder);

        String sku;
        Order order;
        List<OrderItem> orderItems;
        JSONObject jsonObj = null;
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getContext());
        try {
            jsonObj = new JSONObject(enm.getJsonData());

        } catch (Exception e) {
            // Without readable order JSON the merge is skipped, but calculateOrder still runs.
            jsonObj = null;
        }
        if (jsonObj != null) {

            try {

                if (jsonObj.has("TOTALS")) {
                    mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                }

                order = gson.fromJson(jsonObj.get("Order").toString(), Order.class);
                orderItems = order.getOrderItems();

                // Scanning ends at the last row or once every order item has been matched and
                // removed by createItem, so rows after the last match are not turned into
                // products.
                if (cursor.moveToFirst()) {
                    do {
                        sku = cursor.getString(5);

                        createItem(sku, cursor, orderItems);
                    } while (cursor.moveToNext() && orderItems.size() > 0);
                }
            } catch (NullPointerException | JsonSyntaxException | JSONException e) {
            }

        }

        if (cursor != null) {
            cursor.close();
        }

        CalculateOrderResponse response;
        try {
            response = calculateOrder();

        }
        catch(LeapException e){
            // The LeapException message is wrapped in a ResponseStatus with error code
            // "LeapException", so the caller can tell a failed send from a server reply.
            response = new CalculateOrderResponse();
            OrderResponse ro = new OrderResponse();
            ResponseStatus re = new ResponseStatus();
            re.ErrorCode = "LeapException";
            re.Message = e.getMessage().toString();
            ro.setResponseStatus(re);
            response.setOrder(ro);

        }

        // Items are copied from the map after the server call, so they are attached to a server
        // reply and to the LeapException fallback alike.
        response.items = new ArrayList<>(items.values());


        return response;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // An AsyncTaskLoader does not begin work on its own, so forceLoad here runs the query and
        // the server call on each start.
        forceLoad();
    }


    private Product createItem(String sku, Cursor cursor, List<OrderItem> orderItems) {
        Product item;

        if (items.containsKey(sku)) {
            item = items.get(sku);
        } else {
            item = new Product(cursor, false);
            items.put(sku, item);
        }
        for (com.nordenia.networkbuilder.core.common.entity.OrderItem oderItem : orderItems) {
            if (item.Sku.equals(oderItem.Sku)) {
                item.Qty = oderItem.Qty;
                orderItems.remove(oderItem);
                break;
            }
        }
        // products without a quantity are left out of the summary
        if(item.Qty < 1) {
            items.remove(item.Sku);
        }
        return item;
    }

    public Totals getTotals(){
        return mTotals;
    }

    private CalculateOrderResponse calculateOrder() throws LeapException {
        String jsonData;
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getContext());
        jsonData =  enm.getJsonData();
        CalculateOrderResponse response;
        try {
            CalculateOrderPOJO calculateOrder = gson.fromJson(jsonData, CalculateOrderPOJO.class);
            // Stored JSON that is empty or has no order yields an empty OrderResponse and no
            // message is sent.
            if (calculateOrder == null || calculateOrder.getOrder() == null) {
                response = new CalculateOrderResponse();
                response.setOrder(new OrderResponse());
                return response;
            }


            CalculateOrder orderFromJson = calculateOrder.getOrder();

            // Only items, shipping address and ship method are copied; the sponsor id comes from
            // the current profile, not from the stored JSON.
            CalculateOrder order = new CalculateOrder();

            order.orderItems = orderFromJson.orderItems;
            order.shippingAddress = orderFromJson.shippingAddress;
            order.shipMethod = orderFromJson.shipMethod;
            order.sponsorID = getCurrentMemberId();

            CalculateOrderPOJO calculateOrder1 = new CalculateOrderPOJO();
            calculateOrder1.setOrder(order);


            // Converting through JSONObject is what can raise the JSONException handled below, in
            // which case null is returned.
            JSONObject jsonObj = new JSONObject(gson.toJson(calculateOrder1));
            jsonData = jsonObj.toString();

            // The modulo keeps the low 32 bits of the millisecond clock, a value from 0 to
            // 4294967295, which seeds the message id.
            long time = System.currentTimeMillis() % 0x100000000L;
            String id = new GUID(time).toString();
            SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
            calculateEnrollVO.setId(id);
            calculateEnrollVO.setMessageType("CalculateOrder");
            calculateEnrollVO.setTtl(0);
            calculateEnrollVO.setMessageEncoding("json");
            calculateEnrollVO.setContent(jsonData);
            calculateEnrollVO.setPostedAt(new Date());

            MessagingServiceImpl messagingService = (MessagingServiceImpl)
                    messagingModuleManager.getMessagingService();
            // The send returns its StagedMessageVO directly, and that result's message text is
            // parsed as the CalculateOrderResponse.
            StagedMessageVO result = messagingService.sendMessage(calculateEnrollVO);

            String msg = result.getMessage();
            response = gson.fromJson(msg, CalculateOrderResponse.class);
        }
        catch (JSONException j){
            j.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Walks the current profile's subscribed accounts and returns the corporate id of the first
     * one whose account code equals the app's ACCOUNT_CODE string. With no match, or on a
     * LeapException, the initial empty id is returned.
     */
    private String getCurrentMemberId() {
        String memberId = "";
        try {
            ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            List<SubscribedAccount> suscribedAccountVOList = (List<SubscribedAccount>) profile.getSubscribedAccounts();
            SubscribedAccountVO suscribedAccountVO;
            for (int i = 0; i < suscribedAccountVOList.size(); i++) {
                suscribedAccountVO = (SubscribedAccountVO) suscribedAccountVOList.get(i);
                if (suscribedAccountVO.getAccountCode().equals(getContext().getString(R.string.ACCOUNT_CODE))) {
                    memberId = suscribedAccountVO.getCorporateId();
                    break;
                }
            }
        } catch (LeapException e) {
        }
        return memberId;
    }


}
