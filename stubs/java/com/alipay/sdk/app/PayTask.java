/*
 * Stand-in for the Alipay SDK's PayTask (billing, not rebuilt): pay() answers as the SDK does when
 * the user leaves the cashier without paying (status 6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}

	public String getVersion() {
		return "stub";
	}
}
