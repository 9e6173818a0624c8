/*
 * Base activity that listens for VPN state changes while it is in the foreground and sets the
 * toolbar background in response. onResume looks up the toolbar and registers with VpnStatus, and
 * onPause unregisters, so updates arrive only between those two calls. updateState turns each
 * change into a message for statusHandler, which writes to the toolbar. The static lastVpnState is
 * shared by every subclass instance.
 */
package cn.jiguang.gp.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import cn.jiguang.gp.R;
import cn.jiguang.gp.core.VpnStatus;

/**
 * 抽象的基类，封装了service的连接状态及toolbar的显示
 */
public abstract class VpnActivity extends SwipeBackActivity implements VpnStatus.StateListener {

    private final int msgConnected = 1;
    private final int msgNotConnected = 2;
    private final int msgNoNetwork = 3;

    private RelativeLayout toolbarLayout = null;
    /**
     * Set to RECONNECTING by updateState and reset to empty once a NONETWORK state follows.
     * Because it is static, a reconnect seen by one activity still counts in the next one.
     */
    private static String lastVpnState = "";

    /**
     * Created on the thread that builds the activity, so updates queued here reach toolbarLayout
     * on that thread.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgConnected:
                    toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
                    break;
                case msgNotConnected:
                    toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
                    break;
                case msgNoNetwork:
                    toolbarLayout.setBackgroundResource(R.color.vpn_main_color);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        VpnStatus.removeStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up on every resume, after the subclass's onCreate has set its layout, because
        // statusHandler writes to this view.
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        VpnStatus.addStateListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void updateState(String state, String msg, int resid, VpnStatus.ConnectionLevel level) {
        Message message = Message.obtain();

        // A NONETWORK state is acted on only after a RECONNECTING one. For example, RECONNECTING
        // then NONETWORK sends msgNoNetwork and empties lastVpnState, so a later NONETWORK on its
        // own sends nothing.
        if (state != null && state.equals("RECONNECTING")) {
            lastVpnState = "RECONNECTING";
        }
        if (state != null && !lastVpnState.equals("")) {
            if (state.equals("NONETWORK")) {
                lastVpnState = "";
                message.what = msgNoNetwork;
                statusHandler.sendMessage(message);
            }
        }
        // The connection level is checked separately from the state string; levels other than
        // these two send no message.
        if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            message.what = msgConnected;
            statusHandler.sendMessage(message);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED) {
            message.what = msgNotConnected;
            statusHandler.sendMessage(message);
        }
    }

}
