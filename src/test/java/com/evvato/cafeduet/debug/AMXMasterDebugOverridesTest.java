package com.evvato.cafeduet.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The environment overrides of a launch.
 */
public class AMXMasterDebugOverridesTest extends AMXMasterDebugTestCase {

	@Test
	public void environmentLimitsKeepTheValuesOutsideThem() throws Exception {
		// DUET_PDDD_PORT takes 1024..65534: the handshake is heard only on the port the delegate listens on
		String[][] ports = { { "1023", "9131" }, { "65535", "9131" }, { "1024", "1024" }, { "65534", "65534" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		for (String[] port : ports) {
			startMaster("handshake=" + port[1]); //$NON-NLS-1$
			List<String> lines = launch(line -> line.contains("Handshake successful"), HOST, "8000", "MASTER_TIMEOUT=10", "DUET_PDDD_PORT=" + port[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals(port[0] + lines, "status 124: User cancelled", last(lines)); //$NON-NLS-1$
			stopMaster();
		}
		// DUET_TIMESLICE takes 1000..10000 msec: a slice without a handshake counts the timeout down by it
		String[][] slices = { { "999", "15" }, { "10001", "15" }, { "10000", "10" }, { "1000", "19" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		for (String[] slice : slices) {
			startMaster("handshake=9"); //$NON-NLS-1$
			List<String> lines = launch(line -> line.endsWith("(127.0.0.1)"), HOST, "8000", "MASTER_TIMEOUT=20", "DUET_TIMESLICE=" + slice[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(slice[0] + lines, lines.contains("subtask: Awaiting AMX Master handshake after reboot, " + slice[1] + " seconds to timeout (127.0.0.1)")); //$NON-NLS-1$ //$NON-NLS-2$
			stopMaster();
		}
		// MASTER_TIMEOUT takes seconds: a non-number keeps the 145 seconds
		startMaster();
		List<String> lines = launch(line -> line.endsWith("Please be patient."), HOST, "8000", "MASTER_TIMEOUT=abc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(lines.toString(), lines.contains("subtask: Awaiting AMX Master handshake after reboot, 145 seconds to timeout (127.0.0.1). Please be patient.")); //$NON-NLS-1$
	}

	@Test
	public void environmentOverridesReachTheMaster() throws Exception {
		startMaster("ports=22,23", "handshake=9200"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> lines = launch(line -> false, HOST, "8000", "MASTER_TIMEOUT=20", "DUET_USERNAME=admin", "DUET_PC_IP=localhost", "DUET_PDDD_PORT=9200", "DUET_TIMESLICE=1000"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(List.of("port 22: ", "port 22: reboot debug localhost 8000"), received()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(lines.toString(), lines.contains("subtask: DUET_PC_IP override: localhost")); //$NON-NLS-1$
		assertTrue(lines.toString(), lines.contains("subtask: Awaiting AMX Master handshake after reboot, 20 seconds to timeout (127.0.0.1). Please be patient.")); //$NON-NLS-1$
		assertTrue(last(lines), last(lines).matches("debug target: .* \\[127\\.0\\.0\\.1:8000\\] \\(live\\)")); //$NON-NLS-1$
		// the next launch without them is back on the telnet port
		launch(line -> line.endsWith("Rebooting AMX Master for debug"), HOST, "8000"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(received().toString(), last(received()).startsWith("port 23: reboot debug ")); //$NON-NLS-1$
	}

	@Test
	public void environmentPortGivesWayToTheSystemProperty() throws Exception {
		startMaster("handshake=9300"); //$NON-NLS-1$
		System.setProperty("DUET_PDDD_PORT", "9300"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			List<String> lines = launch(line -> line.contains("Handshake successful"), HOST, "8000", "MASTER_TIMEOUT=10", "DUET_PDDD_PORT=9200"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals(lines.toString(), "status 124: User cancelled", last(lines)); //$NON-NLS-1$
		} finally {
			System.clearProperty("DUET_PDDD_PORT"); //$NON-NLS-1$
		}
	}
}
