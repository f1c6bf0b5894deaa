/*
 * Holds the six parts of a parsed enroll submission result: consultant, initial order, autoship
 * order, payment, transaction status and warning, each with a plain getter and setter. Every field
 * carries @Expose and no @SerializedName, so with Gson each JSON key must match the capitalised
 * field name exactly, such as "InitialOrder". No method reads one field to set another, and none
 * checks for null, so a part absent from the JSON stays null and its getter returns null.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.TransactionStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class SubmitEnrollResponse {

    /**
     * Each field shares its name with its type. Inside a method the bare name means the field,
     * which is why the setters write through this. to tell it apart from the same-named parameter.
     */
    @Expose
    private Consultant Consultant;
    @Expose
    private InitialOrder InitialOrder;
    @Expose
    private AutoshipOrder AutoshipOrder;
    @Expose
    private Payment Payment;
    @Expose
    private TransactionStatus TransactionStatus;
    @Expose
    private Warning Warning;

    /**
     *
     * @return
     * The Consultant
     */
    public Consultant getConsultant() {
        return Consultant;
    }

    /**
     *
     * @param Consultant
     * The Consultant
     */
    public void setConsultant(Consultant Consultant) {
        this.Consultant = Consultant;
    }

    /**
     *
     * @return
     * The InitialOrder
     */
    public InitialOrder getInitialOrder() {
        return InitialOrder;
    }

    /**
     *
     * @param InitialOrder
     * The InitialOrder
     */
    public void setInitialOrder(InitialOrder InitialOrder) {
        this.InitialOrder = InitialOrder;
    }

    /**
     *
     * @return
     * The AutoshipOrder
     */
    public AutoshipOrder getAutoshipOrder() {
        return AutoshipOrder;
    }

    /**
     *
     * @param AutoshipOrder
     * The AutoshipOrder
     */
    public void setAutoshipOrder(AutoshipOrder AutoshipOrder) {
        this.AutoshipOrder = AutoshipOrder;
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
     * The TransactionStatus
     */
    public TransactionStatus getTransactionStatus() {
        return TransactionStatus;
    }

    /**
     *
     * @param TransactionStatus
     * The TransactionStatus
     */
    public void setTransactionStatus(TransactionStatus TransactionStatus) {
        this.TransactionStatus = TransactionStatus;
    }

    /**
     *
     * @return
     * The Warning
     */
    public Warning getWarning() {
        return Warning;
    }

    /**
     *
     * @param Warning
     * The Warning
     */
    public void setWarning(Warning Warning) {
        this.Warning = Warning;
    }

}
