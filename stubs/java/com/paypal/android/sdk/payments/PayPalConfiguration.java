/*
 * Stand-in for the PayPal SDK's configuration (billing, not rebuilt), with the members the app
 * calls under their obfuscated names: a(environment), b(clientId), a(acceptCreditCards).
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {
	String environment;
	String clientId;
	boolean acceptCreditCards = true;

	public PayPalConfiguration a(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration b(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public PayPalConfiguration a(boolean acceptCreditCards) {
		this.acceptCreditCards = acceptCreditCards;
		return this;
	}
}
