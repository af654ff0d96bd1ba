/*
 * Exposes an SSH client to a Capacitor web layer by wrapping JSch: connect opens one
 * password-authenticated session, exec runs single commands on it, and openShell starts an
 * interactive xterm whose output is pushed to the web side as events. Every method that needs the
 * session checks it first and rejects with "not_connected" when there is none. The session and the
 * one shell share plugin fields. Long work runs on a cached thread pool, so calls return before
 * the network finishes.
 */
package com.elvivio.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ElviVioSsh")
public class ElviVioSshPlugin extends Plugin {

	/**
	 * Volatile because pool threads replace and read it while plugin calls run on other threads.
	 */
	private volatile Session session;
	private ChannelShell shellChannel;
	private OutputStream shellOut;
	private Thread shellReader;

	/**
	 * Cached pool so a long exec or a slow connect does not block other calls.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();

	@PluginMethod
	public void connect(final PluginCall call) {
		final String host = call.getString("host");
		final int port = call.getInt("port", 22);
		final String username = call.getString("username", "root");
		final String password = call.getString("password", "");
		final int timeoutMs = call.getInt("timeoutMs", 15000);

		pool.execute(() -> {
			try {
				// Drops any previous session and shell before building a new one, so only one
				// session is held.
				disconnectQuiet();
				JSch jsch = new JSch();
				File knownHosts = new File(getContext().getFilesDir(), "known_hosts");
				knownHosts.createNewFile();
				jsch.setKnownHosts(knownHosts.getPath());
				// Matches the known_hosts entry format, so port 2222 on example.org is looked up
				// as "[example.org]:2222".
				String hostKeyName = port == 22 ? host : "[" + host + "]:" + port;
				Session s = jsch.getSession(username, host, port);
				s.setPassword(password);
				Properties cfg = new Properties();
				// Trust a host's key on first connect only; a changed key is refused
				cfg.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(hostKeyName, null).length > 0 ? "yes" : "no");
				cfg.put("PreferredAuthentications", "password,keyboard-interactive");
				s.setConfig(cfg);
				s.setServerAliveInterval(20_000);
				s.connect(timeoutMs);
				synchronized (this) {
					// Another connect may have finished while this one was connecting, so its
					// session is closed before this one takes the field.
					disconnectQuiet();
					session = s;
				}
				JSObject ret = new JSObject();
				ret.put("ok", true);
				ret.put("banner", s.getServerVersion());
				call.resolve(ret);
			} catch (Exception e) {
				// Connection failures resolve with ok=false and the message rather than rejecting,
				// unlike exec and openShell.
				JSObject ret = new JSObject();
				ret.put("ok", false);
				ret.put("error", e.getMessage());
				call.resolve(ret);
			}
		});
	}

	@PluginMethod
	public void exec(final PluginCall call) {
		final String command = call.getString("command", "");
		final int timeoutMs = call.getInt("timeoutMs", 120000);

		pool.execute(() -> {
			if (session == null || !session.isConnected()) {
				call.reject("not_connected");
				return;
			}
			ChannelExec ch = null;
			try {
				ch = (ChannelExec) session.openChannel("exec");
				ch.setCommand(command);
				ch.setPty(false);
				ByteArrayOutputStream err = new ByteArrayOutputStream();
				ch.setErrStream(err);
				InputStream in = ch.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ch.connect(timeoutMs);
				byte[] buf = new byte[8192];
				// The deadline is counted from after the channel connects, so the total wait can
				// exceed timeoutMs by the connect time.
				long deadline = System.currentTimeMillis() + timeoutMs;
				// Drain output until the channel closes or the deadline passes
				while (true) {
					if (in.available() > 0) {
						int n = in.read(buf, 0, buf.length);
						if (n >= 0) {
							out.write(buf, 0, n);
							continue;
						}
					}
					// After the channel closes, the loop keeps reading until buffered output is
					// empty. Otherwise it polls every 40 ms until the deadline.
					if (ch.isClosed()) {
						if (in.available() <= 0) break;
					} else {
						if (System.currentTimeMillis() > deadline) break;
						try {
							Thread.sleep(40L);
						} catch (InterruptedException ignored) {
						}
					}
				}
				JSObject ret = new JSObject();
				// JSch reports -1 here when the loop stopped at the deadline before the remote
				// exit status arrived.
				ret.put("code", ch.getExitStatus());
				ret.put("stdout", out.toString("UTF-8"));
				ret.put("stderr", err.toString("UTF-8"));
				call.resolve(ret);
			} catch (Exception e) {
				call.reject(e.getMessage());
			} finally {
				if (ch != null) ch.disconnect();
			}
		});
	}

	@PluginMethod
	public void openShell(final PluginCall call) {
		final int cols = call.getInt("cols", 80);
		final int rows = call.getInt("rows", 24);
		pool.execute(() -> {
			if (session == null || !session.isConnected()) {
				call.reject("not_connected");
				return;
			}
			try {
				closeShellQuiet();
				shellChannel = (ChannelShell) session.openChannel("shell");
				shellChannel.setPtyType("xterm");
				// Pixel size assumes 8x16 character cells, so 80x24 gives 640x384.
				shellChannel.setPtySize(cols, rows, cols * 8, rows * 16);
				final Reader in = new InputStreamReader(shellChannel.getInputStream(), StandardCharsets.UTF_8);
				shellOut = shellChannel.getOutputStream();
				shellChannel.connect(10_000);
				// Streams shell output to listeners in chunks of up to 4096 chars. It ends at end
				// of stream or on any read error, for example when closeShellQuiet disconnects the
				// channel.
				shellReader = new Thread(() -> {
					char[] b = new char[4096];
					try {
						for (; ; ) {
							int len = in.read(b);
							if (len < 0) break;
							if (len == 0) continue;
							JSObject chunk = new JSObject();
							chunk.put("data", new String(b, 0, len));
							notifyListeners("vpsmedicssh:data", chunk);
						}
					} catch (Exception ignored) {
					}
				});
				shellReader.setDaemon(true);
				shellReader.start();
				call.resolve();
			} catch (Exception e) {
				call.reject(e.getMessage());
			}
		});
	}

	@PluginMethod
	public void shellWrite(final PluginCall call) {
		final String data = call.getString("data", "");
		// Runs on the caller's thread. With no open shell, the data is dropped and the call still
		// resolves.
		try {
			if (shellOut != null) {
				shellOut.write(data.getBytes(StandardCharsets.UTF_8));
				shellOut.flush();
			}
			call.resolve();
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void shellResize(final PluginCall call) {
		int cols = call.getInt("cols", 80);
		int rows = call.getInt("rows", 24);
		try {
			// Resize errors are ignored, and the call always resolves.
			if (shellChannel != null) shellChannel.setPtySize(cols, rows, cols * 8, rows * 16);
		} catch (Exception ignored) {
		}
		call.resolve();
	}

	@PluginMethod
	public void closeShell(final PluginCall call) {
		closeShellQuiet();
		call.resolve();
	}

	@PluginMethod
	public void disconnect(final PluginCall call) {
		disconnectQuiet();
		call.resolve();
	}

	/**
	 * Interrupts the reader and disconnects the channel, which ends its stream, then clears the
	 * fields so shellWrite and shellResize do nothing.
	 */
	private void closeShellQuiet() {
		try {
			if (shellReader != null) shellReader.interrupt();
		} catch (Exception ignored) {
		}
		try {
			if (shellChannel != null) shellChannel.disconnect();
		} catch (Exception ignored) {
		}
		shellChannel = null;
		shellOut = null;
		shellReader = null;
	}

	private void disconnectQuiet() {
		// The shell is closed first because its channel runs over the session.
		closeShellQuiet();
		try {
			if (session != null) session.disconnect();
		} catch (Exception ignored) {
		}
		session = null;
	}

	@Override
	protected void handleOnDestroy() {
		// Closes the session and shell when the plugin is destroyed.
		disconnectQuiet();
		super.handleOnDestroy();
	}
}
