/*
 * Stand-in for the Alipay SDK's pay-result parser, under the name the app calls: it reads the
 * "key={value};" pairs of a pay() result. b() parses; a() is resultStatus.
 */
package com.alipay.sdk.g;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
	private final String raw;
	private final Map<String, String> values = new HashMap<>();

	public b_2(String raw) {
		this.raw = raw == null ? "" : raw;
	}

	public void b() {
		for (String part : raw.split(";")) {
			int eq = part.indexOf("={");
			if (eq > 0 && part.endsWith("}")) {
				values.put(part.substring(0, eq), part.substring(eq + 2, part.length() - 1));
			}
		}
	}

	public String a() {
		return values.get("resultStatus");
	}
}
