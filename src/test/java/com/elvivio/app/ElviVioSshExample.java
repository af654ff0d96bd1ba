/*
 * Runs one SSH session through MainActivity's bridge the way the web page would: connect, a
 * one-off exec, then an interactive shell whose output is printed as it arrives, then close and
 * disconnect. Each call prints either its result or the reject message, so a failed step does not
 * stop the steps after it.
 */
package com.elvivio.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity makes the web page's calls against the SSH server that -Dssh.* name (see README). */
@RunWith(RobolectricTestRunner.class)
public class ElviVioSshExample {
	private MainActivity activity;

	private void call(String method, Object options) {
		try {
			System.out.println(method + " -> " + activity.call("ElviVioSsh", method, options.toString()));
		} catch (Exception e) {
			System.out.println(method + " rejected: " + e.getMessage());
		}
	}

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String command = System.getProperty("ssh.command", "uname -a");
		call("connect", new JSONObject().put("host", System.getProperty("ssh.host"))
				.put("port", Integer.getInteger("ssh.port", 22)).put("username", System.getProperty("ssh.username"))
				.put("password", System.getProperty("ssh.password")));
		call("exec", new JSONObject().put("command", command));
		activity.addListener("ElviVioSsh", "vpsmedicssh:data", event -> System.out.print(event.optString("data")));
		call("openShell", "{cols:80, rows:24}");
		call("shellWrite", new JSONObject().put("data", command + "\n"));
		// Shell output arrives only as events, so this pause gives the echoed command's output
		// time to print before the resize and close.
		Thread.sleep(2000);
		call("shellResize", "{cols:120, rows:40}");
		call("closeShell", "{}");
		call("disconnect", "{}");
	}
}
