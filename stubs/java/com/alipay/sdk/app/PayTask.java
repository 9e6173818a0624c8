/*
 * Stand-in for the Alipay SDK's PayTask (billing, not rebuilt): pay() answers as the SDK does when
 * the user leaves the cashier without paying (status 6001). Only a test may set another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	static String status = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the status the next pay() answers. */
	public static void answerStatus(String resultStatus) {
		status = resultStatus;
	}

	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + status + "};memo={" + ("9000".equals(status) ? "" : "用户中途取消")
				+ "};result={" + ("9000".equals(status) ? orderInfo : "") + "}";
	}

	public String getVersion() {
		return "stub";
	}
}
