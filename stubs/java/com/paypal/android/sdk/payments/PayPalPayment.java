/* Stand-in for the PayPal SDK's payment (billing, not rebuilt); a(custom) sets the custom field. */
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {
	final BigDecimal amount;
	final String currency;
	final String description;
	final String intent;
	String custom;

	public PayPalPayment(BigDecimal amount, String currency, String description, String intent) {
		this.amount = amount;
		this.currency = currency;
		this.description = description;
		this.intent = intent;
	}

	public PayPalPayment a(String custom) {
		this.custom = custom;
		return this;
	}
}
