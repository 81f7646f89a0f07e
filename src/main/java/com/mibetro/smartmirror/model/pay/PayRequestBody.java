/*
 * Carries the order number and app type sent with a payment request.
 */
package com.mibetro.smartmirror.model.pay;

/**
 * The order to pay for (orderWxpay, orderAlipay).
 */
public class PayRequestBody {
    private String orderNo;
    /**
     * Primitive int, so an unset app type is sent as 0.
     */
    private int appType;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }
}
