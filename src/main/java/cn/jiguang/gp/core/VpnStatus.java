package cn.jiguang.gp.core;

import android.content.Context;

import cn.jiguang.gp.R;

import java.util.concurrent.CopyOnWriteArrayList;

/** The VPN's connection state and log, and the listeners told of each change. */
public class VpnStatus {
	public enum ConnectionLevel {
		LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
		LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, UNKNOWN_LEVEL
	}

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level);
	}

	public interface LogListener {
		void onLogEntry(LogItem item);
	}

	public static class LogItem {
		private final int resId;

		public LogItem(int resId) {
			this.resId = resId;
		}

		public String getString(Context context) {
			return context.getString(resId);
		}
	}

	private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
	private static final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<LogListener>();
	private static String lastState = "NOPROCESS";
	private static String lastMessage = "";
	private static int lastResId = R.string.vpn_state_disconnected;
	private static ConnectionLevel lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED;

	/** Adds the listener once and tells it the current state at once. */
	public static void addStateListener(StateListener listener) {
		if (stateListeners.addIfAbsent(listener)) {
			listener.updateState(lastState, lastMessage, lastResId, lastLevel);
		}
	}

	public static void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	public static void addLogListener(LogListener listener) {
		logListeners.addIfAbsent(listener);
	}

	public static void removeLogListener(LogListener listener) {
		logListeners.remove(listener);
	}

	public static synchronized void updateStateString(String state, String message, int resId, ConnectionLevel level) {
		lastState = state;
		lastMessage = message;
		lastResId = resId;
		lastLevel = level;
		for (StateListener l : stateListeners) {
			l.updateState(state, message, resId, level);
		}
	}

	public static void logError(int resId) {
		for (LogListener l : logListeners) {
			l.onLogEntry(new LogItem(resId));
		}
	}

	public static ConnectionLevel getConnectionLevel() {
		return lastLevel;
	}

	/** Whether a VPN is up or on its way up. */
	public boolean isVpnRunning(Context context) {
		return lastLevel != ConnectionLevel.LEVEL_NOTCONNECTED && lastLevel != ConnectionLevel.LEVEL_AUTH_FAILED
				&& lastLevel != ConnectionLevel.UNKNOWN_LEVEL;
	}
}
