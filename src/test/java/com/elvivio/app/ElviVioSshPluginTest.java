/*
 * Tests the ElviVioSsh plugin end to end against an in-process SSH server on a loopback port. The
 * server takes any user with the password "secret" and runs exec commands and shells as local
 * processes. Each test gets a fresh MainActivity and drives the plugin through the bridge's call,
 * which returns the resolved data or throws the reject message.
 */
package com.elvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ElviVioSshPluginTest {
	private SshServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the OS choose a free port, and connect reads it back after start.
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
		server.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop(true);
	}

	private JSObject call(String method, String json) throws Exception {
		return activity.call("ElviVioSsh", method, json);
	}

	private String rejection(String method) {
		return assertThrows(Exception.class, () -> call(method, "{}")).getMessage();
	}

	private JSObject connect(String password) throws Exception {
		return call("connect", "{host:'127.0.0.1', port:" + server.getPort() + ", username:'u', password:'" + password + "'}");
	}

	@Test
	public void startRegistersThePluginUnderItsName() {
		assertTrue(activity.getPlugin("ElviVioSsh") instanceof ElviVioSshPlugin);
	}

	@Test
	public void connectResolvesTheBannerOrTheError() throws Exception {
		// A wrong password does not reject the call: it resolves with ok false and an error.
		JSObject wrong = connect("wrong");
		assertFalse(wrong.getBoolean("ok"));
		assertTrue(wrong.has("error"));
		JSObject ok = connect("secret");
		assertTrue(ok.getBoolean("ok"));
		assertTrue(ok.getString("banner").startsWith("SSH-2.0-"));
		// Swapping in a newly generated host key means the server no longer presents the key seen
		// before, and the assertion below requires the connect to fail even with the right
		// password.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		assertFalse(connect("secret").getBoolean("ok"));
	}

	@Test
	public void execReturnsOutputAndCodeOnlyWhenConnected() throws Exception {
		assertEquals("not_connected", rejection("exec"));
		connect("secret");
		// The command writes one line to each stream and exits with 3, so stdout, stderr and the
		// exit code are each checked.
		JSObject ret = call("exec", "{command:'echo out; echo err >&2; exit 3'}");
		assertEquals("out\n", ret.getString("stdout"));
		assertEquals("err\n", ret.getString("stderr"));
		assertEquals(3, ret.getInt("code"));
	}

	@Test
	public void shellSendsOutputAsEvents() throws Exception {
		assertEquals("not_connected", rejection("openShell"));
		LinkedBlockingQueue<String> data = new LinkedBlockingQueue<>();
		activity.addListener("ElviVioSsh", "vpsmedicssh:data", event -> data.add(event.optString("data")));
		connect("secret");
		call("openShell", "{cols:100, rows:30}");
		// The echoed input shows only the expression, so the text 42 can come only from the shell
		// running it.
		call("shellWrite", "{data:'echo $((6*7))\\n'}");
		String seen = "";
		// Output may be split over several events, so chunks are joined until 42 appears, or until
		// no event comes for 10 seconds, which fails the assertion.
		for (String d; !seen.contains("42") && (d = data.poll(10, TimeUnit.SECONDS)) != null; ) seen += d;
		assertTrue(seen, seen.contains("42"));
		call("shellResize", "{cols:120, rows:40}");
		call("closeShell", "{}");
	}

	@Test
	public void disconnectAndDestroyEndTheSession() throws Exception {
		connect("secret");
		call("disconnect", "{}");
		assertEquals("not_connected", rejection("exec"));
		connect("secret");
		// Destroying the activity reaches the plugin through handleOnDestroy, which must end the
		// session just as disconnect does.
		controller.destroy();
		assertEquals("not_connected", rejection("exec"));
	}
}
