/*
 * Stand-in for the WeChat SDK's factory (billing, not rebuilt). Its API reports a pay-capable
 * WeChat and takes the pay request, but no WeChat app is here to pay it: the order stays unpaid.
 * The last request sent is kept for tests to read.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	public static PayReq lastReq;

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public int getWXAppSupportAPI() {
				return 570425345;
			}

			public boolean sendReq(PayReq req) {
				lastReq = req;
				return true;
			}
		};
	}
}
