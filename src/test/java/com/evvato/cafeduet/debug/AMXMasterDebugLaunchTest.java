package com.evvato.cafeduet.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.junit.Test;

/**
 * The debug launch on a Master, its port check, its failure reports and its cancel.
 */
public class AMXMasterDebugLaunchTest extends AMXMasterDebugTestCase {

	private static String rebootOnPort23(String port) throws Exception {
		return "port 23: reboot debug " + InetAddress.getLocalHost().getHostAddress() + " " + port; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void debugLaunchAttachesToTheRebootedMaster() throws Exception {
		startMaster();
		List<String> lines = launch(line -> false, HOST, "8000"); //$NON-NLS-1$
		assertEquals(List.of("port 23: ", rebootOnPort23("8000")), received()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(lines.toString(), lines.contains("subtask: Awaiting AMX Master handshake after reboot, 145 seconds to timeout (127.0.0.1). Please be patient.")); //$NON-NLS-1$
		assertEquals("subtask: Launch complete", lines.get(lines.size() - 2)); //$NON-NLS-1$
		assertTrue(last(lines), last(lines).matches("debug target: .* \\[127\\.0\\.0\\.1:8000\\] \\(live\\)")); //$NON-NLS-1$
	}

	@Test
	public void portThatIsNoNumberGivesTheDefaultPort() throws Exception {
		startMaster();
		launch(line -> line.endsWith("Rebooting AMX Master for debug"), HOST, "80x"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(rebootOnPort23("8000"), last(received())); //$NON-NLS-1$
	}

	@Test
	public void portOutsideItsLimitsGivesTheDefaultPort() throws Exception {
		startMaster();
		String[][] ports = { { "1023", "8000" }, { "1024", "1024" }, { "65535", "65535" }, { "65536", "8000" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		for (String[] port : ports) {
			assertEquals("status 124: User cancelled", last(launch(line -> line.endsWith("Rebooting AMX Master for debug"), HOST, port[0]))); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(rebootOnPort23(port[1]), last(received()));
		}
	}

	@Test
	public void failuresReportTheirStatusCodes() throws Exception {
		assertEquals("status 109: Hostname unspecified for remote connection", last(launch(line -> false, "-", "8000"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("status 111: Port unspecified for remote connection", last(launch(line -> false, HOST, "-"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("status 119: AMX Master connector not specified", last(launch(line -> false, HOST, "8000", "no.such.connector"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// no Master answers on its port
		assertEquals("status 120: Failed to connect to Master IP", last(launch(line -> false, HOST, "8000"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void noHandshakeWithinTheTimeoutFailsToConnect() throws Exception {
		startMaster("handshake=9132"); //$NON-NLS-1$
		// a timeout below the 5 second slice waits one slice
		for (String timeout : new String[] { "MASTER_TIMEOUT=5", "MASTER_TIMEOUT=3" }) { //$NON-NLS-1$ //$NON-NLS-2$
			List<String> lines = launch(line -> false, HOST, "8000", timeout); //$NON-NLS-1$
			assertTrue(lines.toString(), lines.contains("subtask: Handshake timed out")); //$NON-NLS-1$
			assertEquals("status 120: Failed to connect to remote VM", last(lines)); //$NON-NLS-1$
		}
		// the handshake port is taken
		try (DatagramSocket taken = new DatagramSocket(9131)) {
			assertEquals("status 120: Failed to connect to remote VM", last(launch(line -> false, HOST, "8000"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void cancelWhileAwaitingTheHandshakeEndsTheLaunch() throws Exception {
		startMaster();
		assertEquals("status 124: User cancelled", last(launch(line -> line.endsWith("Please be patient."), HOST, "8000"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
