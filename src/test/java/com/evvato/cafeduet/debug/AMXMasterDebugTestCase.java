package com.evvato.cafeduet.debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;

/**
 * Runs the AMX Master stand-in from stubs/ as a process and launches configurations through the
 * start's own code, inside the Eclipse platform.
 */
public abstract class AMXMasterDebugTestCase {

	/**
	 * The host of the AMX Master stand-in, given as the connect map's hostname.
	 */
	protected static final String HOST = "127.0.0.1"; //$NON-NLS-1$

	private Process master;
	private final List<String> received = new CopyOnWriteArrayList<>();

	/**
	 * Starts the stand-in with the given settings (name=value) and waits until it listens.
	 */
	protected void startMaster(String... settings) throws Exception {
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"))); //$NON-NLS-1$
		for (String setting : settings) {
			command.add("-D" + setting); //$NON-NLS-1$
		}
		command.add("stubs/AMXMasterStandIn.java"); //$NON-NLS-1$
		master = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(master.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) { //$NON-NLS-1$
			throw new IllegalStateException("AMX Master stand-in: " + line); //$NON-NLS-1$
		}
		new Thread(() -> out.lines().filter(l -> l.startsWith("port ")).forEach(received::add)).start(); //$NON-NLS-1$
	}

	/**
	 * Stops the stand-in and with it its program's JVM.
	 */
	@After
	public void stopMaster() throws InterruptedException {
		if (master != null) {
			master.destroy();
			master.waitFor();
			master = null;
		}
		received.clear();
	}

	/**
	 * Returns the lines that the stand-in received, each with the port it came on.
	 */
	protected List<String> received() {
		return received;
	}

	/**
	 * Launches a configuration and returns the lines the start reports; the launch is cancelled
	 * once a line passes cancel.
	 */
	protected List<String> launch(Predicate<String> cancel, String... args) throws Exception {
		List<String> lines = new ArrayList<>();
		AMXMasterDebugStart.launcher().apply(args, line -> lines.add(line) && cancel.test(line));
		return lines;
	}

	/**
	 * Returns the last of the lines.
	 */
	protected static String last(List<String> lines) {
		return lines.get(lines.size() - 1);
	}
}
