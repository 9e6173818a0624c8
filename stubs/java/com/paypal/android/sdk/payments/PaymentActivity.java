/*
 * Stand-in for the PayPal SDK's payment screen (billing, not rebuilt): no payment can be made
 * here, so it closes at once as cancelled.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
