/*
 * Runs the stub server as a child JVM from its source file and keeps one such process for the
 * whole test run. fresh() keeps the instance and its port but kills the process, recopies the
 * shipped data and launches it again, so the server's in-memory logins and earlier account edits
 * are gone. writeAccount edits the copied data while the server runs. waitFor lets tests poll for
 * background results while pumping Robolectric's main looper.
 */
package com.tordenix.connectionmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * Runs stubs/server/StubServer.java on a free port with a copy of its data, and points the app at
 * it through T's setting (read once, when T is loaded, so one server serves the whole run).
 */
public final class StubServerProcess {
	private static StubServerProcess instance;

	private final int port;
	private final Path data;
	private Process process;

	private StubServerProcess() throws IOException {
		// Binding port 0 lets the system choose a free port; the socket is closed so the server
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		data = Files.createTempDirectory("stub-data");
		// Set only once, in the constructor, before T is loaded, so the address stays right for
		// every later restart on the same port.
		System.setProperty("connectionmanager.server", "http://127.0.0.1:" + port);
		// Kills the child process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
	}

	/** The server, started afresh: nobody logged in, the data as shipped. */
	public static synchronized StubServerProcess fresh() throws Exception {
		if (instance == null) {
			instance = new StubServerProcess();
		}
		// Stopping first empties the server's set of logged-in phones and keeps it from reading
		// files while they are recopied.
		instance.stop();
		// The path is relative to the working directory; if the folder is missing, listFiles gives
		// null and the loop throws NullPointerException.
		for (File file : new File("stubs/server/data").listFiles()) {
			Files.copy(file.toPath(), instance.data.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		instance.start();
		return instance;
	}

	public void start() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Output and errors go together into one log under target.
		process = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(port), data.toString())
				.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		// The server counts as ready once a TCP connection to its port succeeds, within waitFor's
		// 30 seconds.
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	/**
	 * Waiting for the process to exit frees the port before a relaunch. Clearing the field makes a
	 * second call, such as from the shutdown hook, do nothing.
	 */
	public void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}

	/** Rewrites the account file; the server reads it anew for each request. */
	public void writeAccount(String login, String password, String interval) throws IOException {
		// The interval argument is raw property lines, such as "days=1\nhours=2", appended after
		// login, password and the fixed no-account message.
		Files.write(data.resolve("account.properties"), ("login=" + login + "\npassword=" + password
				+ "\nmessage=No account for this phone.\n" + interval + "\n").getBytes("UTF-8"));
	}

	/** Runs the main looper until the condition holds, for up to 30 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// The looper is idled only when called on the main thread; the 20 ms sleep lets
			// background threads go on.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(20);
		}
		// A last idle runs work posted just before the condition became true.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
