/*
 * Bundles the consumer, order, payment and custom data list submitted for one order, with plain
 * accessors that store and return references. Fields carry @Expose and share their names with
 * their types, so Gson writes the keys "Consumer", "Order", "Payment" and "CustomData".
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Payment;

import java.util.ArrayList;
import java.util.List;

public class SubmitOrder {

    @Expose
    private Consumer Consumer;
    @Expose
    private Order Order;
    @Expose
    private Payment Payment;
    /**
     * Starts as an empty list rather than null, so items can be added through getCustomData before
     * any setter call. setCustomData replaces the list itself, after which the caller's list is
     * the one held.
     */
    @Expose
    private List<com.nordenia.networkbuilder.core.common.entity.CustomData> CustomData = new ArrayList<com.nordenia.networkbuilder.core.common.entity.CustomData>();

    /**
     *
     * @return
     * The Consumer
     */
    public Consumer getConsumer() {
        return Consumer;
    }

    /**
     *
     * @param Consumer
     * The Consumer
     */
    public void setConsumer(Consumer Consumer) {
        this.Consumer = Consumer;
    }

    /**
     *
     * @return
     * The Order
     */
    public Order getOrder() {
        return Order;
    }

    /**
     *
     * @param Order
     * The Order
     */
    public void setOrder(Order Order) {
        this.Order = Order;
    }

    /**
     *
     * @return
     * The Payment
     */
    public Payment getPayment() {
        return Payment;
    }

    /**
     *
     * @param Payment
     * The Payment
     */
    public void setPayment(Payment Payment) {
        this.Payment = Payment;
    }

    /**
     *
     * @return
     * The CustomData
     */
    public List<com.nordenia.networkbuilder.core.common.entity.CustomData> getCustomData() {
        return CustomData;
    }

    /**
     *
     * @param CustomData
     * The CustomData
     */
    public void setCustomData(List<com.nordenia.networkbuilder.core.common.entity.CustomData> CustomData) {
        this.CustomData = CustomData;
    }

}
