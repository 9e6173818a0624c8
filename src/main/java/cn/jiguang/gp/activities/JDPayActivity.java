package cn.jiguang.gp.activities;

/** JD pay: the same order-then-page flow as YohntlPayActivity, against its own order endpoint. */
public class JDPayActivity extends YohntlPayActivity {
    @Override
    protected String orderEndpoint() {
        return "createJDOrder";
    }
}
