package cn.jiguang.gp.activities;

/** QQ pay: the same order-then-page flow as YohntlPayActivity, against its own order endpoint. */
public class QQPayActivity extends YohntlPayActivity {
    @Override
    protected String orderEndpoint() {
        return "createQQOrder";
    }
}
