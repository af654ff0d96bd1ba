// Stands in for Capacitor's runtime: the activity that creates the registered plugins, and the web page's side of
// the bridge, which calls a plugin's methods by name and listens to its events.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
	private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
	private final Map<String, Plugin> plugins = new HashMap<>();

	public void registerPlugin(Class<? extends Plugin> pluginClass) {
		pluginClasses.add(pluginClass);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (Class<? extends Plugin> c : pluginClasses) {
			try {
				Plugin plugin = c.getDeclaredConstructor().newInstance();
				plugin.context = this;
				plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	protected void onDestroy() {
		for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
		super.onDestroy();
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	/** Calls a @PluginMethod with JSON options and waits: returns the resolved data, or throws the reject message. */
	public JSObject call(String pluginName, String methodName, String options) throws Exception {
		Plugin plugin = plugins.get(pluginName);
		java.lang.reflect.Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
		if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
		PluginCall call = new PluginCall(new JSONObject(options));
		method.invoke(plugin, call);
		try {
			return call.result.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
		plugins.get(pluginName).addListener(eventName, listener);
	}
}
