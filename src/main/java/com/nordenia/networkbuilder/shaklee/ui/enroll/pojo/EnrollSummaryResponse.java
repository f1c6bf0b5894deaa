/*
 * Gson model for an enrollment order summary reply: status, a custom response string, specials,
 * priced line items, the order id, an OrderTotal breakdown and the order type. Fields are private
 * and filled by reflection under their capitalized names. Each field is reached through a getter
 * and setter pair.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.pojo;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Special;

import java.util.ArrayList;
import java.util.List;

public class EnrollSummaryResponse {

    @Expose
    private ResponseStatus ResponseStatus;
    @Expose
    private String CustomResponse;
    /**
     * Both lists start empty, so the getters return a list rather than null until a setter
     * replaces it.
     */
    @Expose
    private List<Special> Specials = new ArrayList<Special>();
    @Expose
    private List<ResponseOrderItem> OrderItems = new ArrayList<ResponseOrderItem>();
    @Expose
    private String OrderID;
    @Expose
    private OrderTotal OrderTotal;
    @Expose
    private String OrderType;

    /**
     * 
     * @return
     *     The ResponseStatus
     */
    public ResponseStatus getResponseStatus() {
        return ResponseStatus;
    }

    /**
     * 
     * @param ResponseStatus
     *     The ResponseStatus
     */
    public void setResponseStatus(ResponseStatus ResponseStatus) {
        this.ResponseStatus = ResponseStatus;
    }

    /**
     * 
     * @return
     *     The CustomResponse
     */
    public Object getCustomResponse() {
        // Returns the String field typed as Object, so callers must cast it or call toString to
        // use it as text.
        return CustomResponse;
    }

    /**
     * 
     * @param CustomResponse
     *     The CustomResponse
     */
    public void setCustomResponse(String CustomResponse) {
        this.CustomResponse = CustomResponse;
    }

    /**
     * 
     * @return
     *     The Specials
     */
    public List<Special> getSpecials() {
        return Specials;
    }

    /**
     * 
     * @param specials
     *     The Specials
     */
    public void setSpecials(List<Special> specials) {
        // Stores the given list reference itself, so later changes to that list show through
        // getSpecials.
        this.Specials = specials;
    }

    /**
     * 
     * @return
     *     The OrderItems
     */
    public List<ResponseOrderItem> getOrderItems() {
        return OrderItems;
    }

    /**
     * 
     * @param OrderItems
     *     The OrderItems
     */
    public void setOrderItems(List<ResponseOrderItem> OrderItems) {
        this.OrderItems = OrderItems;
    }

    /**
     * 
     * @return
     *     The OrderID
     */
    public Object getOrderID() {
        // Typed as Object like getCustomResponse, although the field holds a String.
        return OrderID;
    }

    /**
     * 
     * @param OrderID
     *     The OrderID
     */
    public void setOrderID(String OrderID) {
        this.OrderID = OrderID;
    }

    /**
     * 
     * @return
     *     The OrderTotal
     */
    public OrderTotal getOrderTotal() {
        return OrderTotal;
    }

    /**
     * 
     * @param OrderTotal
     *     The OrderTotal
     */
    public void setOrderTotal(OrderTotal OrderTotal) {
        this.OrderTotal = OrderTotal;
    }

    /**
     * 
     * @return
     *     The OrderType
     */
    public Object getOrderType() {
        // Also returns the String field as Object.
        return OrderType;
    }

    /**
     * 
     * @param OrderType
     *     The OrderType
     */
    public void setOrderType(String OrderType) {
        this.OrderType = OrderType;
    }

}
