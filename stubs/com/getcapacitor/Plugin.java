// Stands in for Capacitor's runtime: a plugin's base, which hands its events to the web page's listeners.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
	private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();
	Context context;

	public Context getContext() {
		return context;
	}

	protected void notifyListeners(String eventName, JSObject data) {
		for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) listener.accept(data);
	}

	void addListener(String eventName, Consumer<JSObject> listener) {
		listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	protected void handleOnDestroy() {
	}
}
