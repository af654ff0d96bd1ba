// Stands in for Capacitor's runtime: one call from the web page, its options and its promise.
package com.getcapacitor;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

public class PluginCall {
	private final JSONObject data;
	final CompletableFuture<JSObject> result = new CompletableFuture<>();

	PluginCall(JSONObject data) {
		this.data = data;
	}

	public String getString(String name) {
		return getString(name, null);
	}

	/**
	 * Here a number comes back as its text, while Capacitor gives the default instead.
	 */
	public String getString(String name, String defaultValue) {
		return data.optString(name, defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return data.optInt(name, defaultValue);
	}

	public void resolve() {
		resolve(new JSObject());
	}

	public void resolve(JSObject data) {
		result.complete(data);
	}

	public void reject(String message) {
		result.completeExceptionally(new Exception(message));
	}
}
