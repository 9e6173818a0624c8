package cn.jiguang.gp.pay.model;

/**
 * The plan being paid for. adjust is 1 when the plan's discount applies, and then
 * adjustedPrice is what is paid instead of price. currency and rate come from the PayPal order.
 */
public class PayOrder {
    public int planType;
    public int id;
    public String name;
    public String price;
    public String adjustedPrice;
    public int adjust;
    public String currency;
    public float rate = 1;
}
