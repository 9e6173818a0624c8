/*
 * Stand-in for the PayPal SDK's payment confirmation (billing, not rebuilt). The stand-in
 * PaymentActivity never makes one; a test may. a() is the proof of payment, whose p() is its JSON;
 * b() is the whole confirmation's JSON.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {
	public static class Proof {
		private final JSONObject json;

		Proof(JSONObject json) {
			this.json = json;
		}

		public JSONObject p() {
			return json;
		}
	}

	private final JSONObject json;

	public PaymentConfirmation(JSONObject json) {
		this.json = json;
	}

	public Proof a() {
		JSONObject response = json.optJSONObject("response");
		return new Proof(response == null ? new JSONObject() : response);
	}

	public JSONObject b() {
		return json;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json.toString());
	}

	public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel in) {
			try {
				return new PaymentConfirmation(new JSONObject(in.readString()));
			} catch (JSONException e) {
				return null;
			}
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
