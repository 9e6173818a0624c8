/*
 * Stand-in for the JS bridge chrome client library (not served): it exposes the public static
 * methods of a class to the page's JavaScript as window[name].method(args...). The page's calls
 * come back through prompt(), are run by reflection, and the return value is the call's result.
 * A method whose first parameter is a WebView gets the calling WebView there.
 */
package cn.pedant.SafeWebViewBridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class InjectedChromeClient extends WebChromeClient {
	private static final String PREFIX = "hostcall:";
	private final String name;
	private final Class<?> scope;

	public InjectedChromeClient(String name, Class<?> scope) {
		this.name = name;
		this.scope = scope;
	}

	String injectScript() {
		StringBuilder js = new StringBuilder("javascript:(function(){var o=window['" + name + "']={};");
		for (Method m : scope.getMethods()) {
			if (Modifier.isStatic(m.getModifiers())) {
				js.append("o['").append(m.getName()).append("']=function(){return prompt('").append(PREFIX)
						.append("'+JSON.stringify({m:'").append(m.getName())
						.append("',a:Array.prototype.slice.call(arguments)}));};");
			}
		}
		return js.append("})()").toString();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress >= 25) {
			view.loadUrl(injectScript());
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if (message == null || !message.startsWith(PREFIX)) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		result.confirm(String.valueOf(call(view, message.substring(PREFIX.length()))));
		return true;
	}

	/** Runs {"m":method,"a":[args]} on the scope class; returns its result, or null. */
	Object call(WebView view, String json) {
		try {
			JSONObject call = new JSONObject(json);
			JSONArray args = call.optJSONArray("a");
			int n = args == null ? 0 : args.length();
			for (Method m : scope.getMethods()) {
				Class<?>[] types = m.getParameterTypes();
				int skip = types.length > 0 && types[0] == WebView.class ? 1 : 0;
				if (!m.getName().equals(call.getString("m")) || types.length - skip != n
						|| !Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				Object[] values = new Object[types.length];
				if (skip == 1) {
					values[0] = view;
				}
				for (int i = 0; i < n; i++) {
					Class<?> t = types[i + skip];
					Object v = args.get(i);
					if (t == int.class || t == Integer.class) v = ((Number) v).intValue();
					else if (t == long.class || t == Long.class) v = ((Number) v).longValue();
					else if (t == double.class || t == Double.class) v = ((Number) v).doubleValue();
					else if (t == String.class) v = String.valueOf(v);
					values[i + skip] = v;
				}
				return m.invoke(null, values);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
