/*
 * Stand-in for the Alipay SDK's pay screen, under the name the app starts (billing, not
 * rebuilt): no payment can be made here, so it closes at once as cancelled.
 */
package com.alipay.sdk.g;

import android.app.Activity;
import android.os.Bundle;

public class a_2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
