package com.mibetro.smartmirror.model.pay;

/**
 * A payment the SIM web page asks for: paymentType 1 Alipay, 2 WeChat Pay.
 */
public class PaymentToMidrive {
    private int paymentType;
    private String orderId;

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
