package com.evvato.cafeduet.debug;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Reboots an AMX Master into debug mode and connects a remote debug session to it.
 */
public class AMXMasterDebugLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {

	protected int duration;
	/**
	 * The environment overrides write to these fields, and launch resets them to the
	 * constructor values first.
	 */
	protected int telnetPortNum;
	protected int AMX_PDDD_PORT;
	protected int TIMESLICE;

	public AMXMasterDebugLaunchConfigurationDelegate() {
		duration = 0; // duration of lifespan of process to connect before timeout
		telnetPortNum = TELNET_PORT_DEFAULT; // default telnet port number for connections to AMX Master
		AMX_PDDD_PORT = PDDD_PORT_DEFAULT; // default AMX debug port to listen for udp socket connections
		TIMESLICE = TIMESLICE_DEFAULT; // rebootDelay and handshakeMaster timeslice setting in milliseconds
	}
	
	/**
	 * 145 seconds covers the reboot and the handshake together.
	 */
	protected static final int HANDSHAKE_TIMEOUT_MS = 145000; // maximum timeout in msec for replies from AMX
	protected static final int PORT_MIN = 1024; 	// minimum port number accepted
	protected static final int PORT_MAX = 65535;    // maximum port number accepted
	protected static final String PORT_DEFAULT = AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_debug_port; // default port to assign
	protected static final int TELNET_PORT_DEFAULT = 23; // telnet port of the AMX Master
	protected static final int PDDD_PORT_DEFAULT = 9131; // udp port of the handshake
	protected static final int TIMESLICE_DEFAULT = 5000; // time slice in milliseconds

	/**
	 * Validates launch configuration attributes and requests debug connection to AMX Master
	 */
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// Eclipse may pass no monitor. The null object keeps the calls below unconditional.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// The 100 units split as 10 + 10 + 5 + 5 + 60 for the handshake + 10 at completion.
		monitor.beginTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Connecting_to_AMX_Master_for_remote_debug, 100);
		
		terminateDebugs(launch);
		if (monitor.isCanceled()) {
			return;
		}

		monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Verifying_AMX_Master_remote_connection_attributes);

		// determine which Connector to use
		String connectorId = getVMConnectorId(configuration);
		IVMConnector connector = null;
		if (connectorId == null) {
			connector = JavaRuntime.getDefaultVMConnector();
		} else {
			connector = JavaRuntime.getVMConnector(connectorId);
		}
		if (connector == null) {
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_AMX_Master_Connector_not_specified, null, 119);
		}

		// determine connection arguments
		Map<String, String> argMap = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map<String, String>) null);
		
		//// set timeout (milliseconds)
		int connectTimeout = HANDSHAKE_TIMEOUT_MS;
		// The connector receives this same value. The MASTER_TIMEOUT override below replaces it.
		argMap.put("timeout", Integer.toString(connectTimeout)); //$NON-NLS-1$

		// abort launch if User has clicked the Cancel button, typically the case if the ESC key is pressed
		if (monitor.isCanceled()) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_user_cancelled);
			pauseDisplay(3);
			monitor.done();
			return;
		}

		// Installing the default source locator sets up user source files for display in the Duet GUI
		monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Creating_source_locator);
		setDefaultSourceLocator(launch, configuration);

		//progress Monitor check
		if (monitor.isCanceled()) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_user_cancelled);
			pauseDisplay(3);
			monitor.done();
			return;
		}
		

		//// Seems safe to read and retrieve the port number, but use a default port value if it doesn't
		monitor.worked(10);
		String port = argMap.get(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_port);
		if (port == null) {
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Port_unspecified_for_remote_connection_2, null, 111);
		}
		try {
			// Ports from 1024 to 65535 inclusive are kept. Out-of-range or non-numeric text is
			// replaced by PORT_DEFAULT for the reboot command.
			int portnum = Integer.parseInt(port);
			// if input port number is outside valid range use default port number
			if ((portnum < PORT_MIN) || (portnum > PORT_MAX)) {
				port = PORT_DEFAULT;
			}
		} catch (NumberFormatException e) {
			port = PORT_DEFAULT;
		}

		//// Hostname unspecified if it doesn't create abort
		String host = argMap.get(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_hostname);
		if (host == null) {
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Hostname_unspecified_for_remote_connection_4, null, 109);
		}

		//// get setting values from Environment variables, if any are set
		//// these can be used to override username and or DUET_PC_IP address
		//// DUET_USERNAME=admin		selects port 22 instead of the telnet port
		//// DUET_PC_IP=192.168.1.1	uses specified IP address instead of getHostAddr of local machine
		//// MASTER_TIMEOUT=30		changes connection timeout accepted in seconds
		//// DUET_PDDD_PORT=9131	changes default port for udp socket connection
		//// DUET_TIMESLICE=5000	changes length subIntervals and monitor.worked() methods (in milli-seconds)
		String duetPcIpAddress = "";
		telnetPortNum = TELNET_PORT_DEFAULT;
		AMX_PDDD_PORT = PDDD_PORT_DEFAULT;
		TIMESLICE = TIMESLICE_DEFAULT;
		try {
			String[] envp = getEnvironment(configuration);
			String duetPdddPort = "";
			String duetTimeslice = "";
			// A launch with no environment settings leaves envp null. The NullPointerException
			// handler below then skips every override.
			for (int i = 0; i < envp.length; i++) {
				String envTemp = envp[i];

				// change time in seconds to accommodate Issue message delays
				if ((envTemp.toUpperCase().indexOf("MASTER_TIMEOUT")) >= 0) { //$NON-NLS-1$
					String masterTimeout = envTemp.substring(envTemp.indexOf("=") + 1, envTemp.length()); //$NON-NLS-1$
					if ((masterTimeout != "") && (masterTimeout.length() > 0)) { //$NON-NLS-1$
						// The value is in seconds, so 30 becomes 30000 msec. It replaces both the
						// connector timeout and the handshake budget. A non-number keeps the default.
						try {
							connectTimeout = Integer.parseInt(masterTimeout) * 1000;
							argMap.replace("timeout", Integer.toString(connectTimeout)); //$NON-NLS-1$
						} catch (NumberFormatException e) {
							// keep default timeout
						}
					}
				}
				// change telnet port to ssh by setting DUET_USERNAME to valid non-zero length value
				if ((envTemp.toUpperCase().indexOf(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_USERNAME_envvar)) >= 0) {
					String duetUsername = envTemp.substring(envTemp.indexOf("=") + 1, envTemp.length()); //$NON-NLS-1$
					// A value that itself starts with the variable name counts as unset. Any other
					// non-empty value switches the reboot connection from port 23 to 22.
					if (duetUsername.toUpperCase().startsWith(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_USERNAME_envvar) || (duetUsername == "") || (duetUsername.length() <= 0)) { //$NON-NLS-1$
						duetUsername = ""; //$NON-NLS-1$
					} else {
						telnetPortNum = 22; // ssh connection
					}
				}
				if ((envTemp.toUpperCase().indexOf(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_PC_IP_envvar)) >= 0) {
					duetPcIpAddress = envTemp.substring(envTemp.indexOf("=") + 1, envTemp.length()); //$NON-NLS-1$
					if (duetPcIpAddress.toUpperCase().startsWith(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_PC_IP_envvar) || (duetPcIpAddress == "") || (duetPcIpAddress.length() <= 0)) { //$NON-NLS-1$
						duetPcIpAddress = ""; // causes getPCIpAddress method to determine dynamically //$NON-NLS-1$
					} else {
						// report ip address override to monitor subtask
						monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_PC_IP_override + duetPcIpAddress);
						pauseDisplay(3);
					}
				}
				// DUET_PDDD_PORT override detected
				if ((envTemp.toUpperCase().indexOf(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_PDDD_PORT_envvar)) >= 0) {
					duetPdddPort = envTemp.substring(envTemp.indexOf("=") + 1, envTemp.length()); //$NON-NLS-1$
					if (duetPdddPort.toUpperCase().startsWith(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_PDDD_PORT_envvar) || (duetPdddPort == "") || (duetPdddPort.length() <= 0)) { //$NON-NLS-1$
						duetPdddPort = ""; //$NON-NLS-1$
					} else {
						try {
							// Only 1024 to 65534 is accepted. Any other number, or a non-number,
							// keeps AMX_PDDD_PORT at 9131.
							int pdddPortNum = Integer.parseInt(duetPdddPort);
							// AMX_PDDD_PORT min should be 1024 max 65535
							if ((pdddPortNum < PORT_MIN) || (pdddPortNum >= PORT_MAX)) {
								// fall back to default port #
							} else {
								// set AMX_PDDD_PORT to integer value of new port number
								AMX_PDDD_PORT = pdddPortNum;
							}
						} catch (NumberFormatException e) {
							// fall back to default port #
						}
					}
				}
				// DUET_TIMESLICE override detected
				if ((envTemp.toUpperCase().indexOf(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_TIMESLICE_envvar)) >= 0) {
					duetTimeslice = envTemp.substring(envTemp.indexOf("=") + 1, envTemp.length()); //$NON-NLS-1$
					if (duetTimeslice.toUpperCase().startsWith(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_TIMESLICE_envvar) || (duetTimeslice == "") || (duetTimeslice.length() <= 0)) { //$NON-NLS-1$
						duetTimeslice = ""; //$NON-NLS-1$
					} else {
						try {
							// Only 1000 to 10000 msec is accepted. Otherwise TIMESLICE stays at
							// 5000.
							int timesliceNum = Integer.parseInt(duetTimeslice);
							// TIMESLICE min should be 1000msec, max 10000msec
							if ((timesliceNum < 1000) || (timesliceNum > 10000)) {
								// keep default time slice
							} else {
								// set new time slice duration
								TIMESLICE = timesliceNum;
							}
						} catch (NumberFormatException e) {
							// keep default time slice
						}
					}
				}
			}
		} catch (NullPointerException e) {
			// Environment variables are not being used
		}
		// set the hostname for the reboot acknowledge
		AMXMasterRebootActionDelegate.setHostname(host);
		monitor.worked(10);
		monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Rebooting_AMX_Master_for_debug);
		String rebootDebugCmd;
		// Without DUET_PC_IP the local host address is sent. With it, the trimmed override is
		// used.
		if (duetPcIpAddress == "") {
			rebootDebugCmd = AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_reboot_debug + getPcIpAddress(monitor) + " " + port + AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_newline_esc; // reboot debug ipAddress port\r\n //$NON-NLS-1$
		} else {
			rebootDebugCmd = "reboot debug " + duetPcIpAddress.trim() + " " + port  + "\r\n"; // DUET_PC_IP used when provided as an environment variables
		}
		// The Master must first be told which PC and port to reach, and only then is the UDP
		// handshake awaited and the connector attached.
		if (!rebootMaster(monitor, host, rebootDebugCmd)) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Remote_debug_failure_to_launch);
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Failed_to_connect_to_Master_IP, null, 120);
			pauseDisplay(3);
			monitor.done();
			return;
		}
		monitor.worked(5);

		// give the monitor a 3 second display interval
		pauseDisplay(3);

		// allow cancel to abort further progress
		if (!cancelledCheck(monitor, host)) {
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_user_cancelled, null, 124);
			return;
		}

		// delay while rebooting
		monitor.worked(5);
		// Blocks for up to connectTimeout msec in TIMESLICE steps, and checks for Cancel between
		// steps.
		duration = handshakeMaster(monitor, host, connectTimeout);

		if (!cancelledCheck(monitor, host)) {
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_user_cancelled, null, 124);
			return;
		}
		// A timeout shows up only as duration reaching the budget. With the defaults, 29 missed
		// slices give 145000, which equals connectTimeout.
		if (duration >= connectTimeout) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Handshake_timed_out);
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Failed_to_connect_to_remote_VM_1, null, 120);
			pauseDisplay(3);
			monitor.done();
			return;
		}
		monitor.subTask(MessageFormat.format(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Remote_debug_handshake_completed_within_var_seconds, Integer.toString(duration / 1000)));
		System.out.println("time to handshake is " + duration / 1000 + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$

		// Make Duet Perspective the default Perspective
		DebugUITools.setLaunchPerspective(configuration.getType(), AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_perspective, IDebugUIConstants.PERSPECTIVE_DEFAULT);

		//// Complete the debug connection after facing all the setup-challenges..
		connector.connect(argMap, null, launch);

		// give the monitor a 3 second display interval
		pauseDisplay(3);

		// allow cancel to abort further progress
		if (!cancelledCheck(monitor, host)) {
			abort(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_user_cancelled, null, 124);
			return;
		}
		monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Launch_complete);
		monitor.worked(10);

		// give the monitor a 8 second display interval
		pauseDisplay(8);
		monitor.done();
	}

	/**
	 * Disconnects and terminates any existing debug targets.
	 */
	private void terminateDebugs(ILaunch launch) throws DebugException {
		// disconnect open debug targets
		IDebugTarget[] resetTargets = launch.getDebugTargets();
		// Only targets that can disconnect are disconnected and terminated. Other targets are left
		// running.
		for (int i = 0; i < resetTargets.length; i++) {
			IDebugTarget target = resetTargets[i];
			if (target.canDisconnect()) {
				target.disconnect();
				target.terminate();
			}
		}
	}

	/**
	 * Constructs and returns the IP address of this Eclipse PC.
	 * 
	 * @return String representation of the IP address of this Eclipse PC.
	 */
	private String getPcIpAddress(IProgressMonitor monitor) {
		String ipstr = null;

		try {
			// Returns null when the local address cannot be resolved, and the exception text is
			// shown on the monitor.
			ipstr = Inet4Address.getLocalHost().getHostAddress();
		} catch (Exception ex) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Exception_encountered + ex);
		}
		return ipstr;
	}

	/**
	 * Opens a telnet connection with the AMX Master and sends command to reboot it and wait.
	 * 
	 * @param monitor Progress Monitor for User feedback, can provide a response of 'Cancel'
	 * @param host host name of the AMX Master to connect to
	 * @param rebootCmd Debug command to tell AMX Master where to connect, default is this Eclipse PC's IP address
	 */
	private boolean rebootMaster(IProgressMonitor monitor, String host, String rebootCmd) {
		// To connect to Master with the specified host name and port number, an open port is required.
		try (Socket conxn = new Socket(host, telnetPortNum)) {
			OutputStream out = conxn.getOutputStream(); // get the Stream
			out.write("\r\n".getBytes()); // newline to clear unterminated garbage from buffer //$NON-NLS-1$
			out.write(rebootCmd.getBytes()); // reboot command
			pauseDisplay(1); // give Master a moment to register the reboot and attempt reconnect
			out.close(); // close stream
			conxn.close(); // close socket						
		} catch (IOException ex) {
			// Any failure to connect or write is reported on the monitor and returned as false
			// instead of being thrown.
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_io_ex + ex);
			return false;
		} catch (Exception ex) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_unknown_ex + ex);
			return false;
		}
		return true;
	}

	/**
	 * Delays monitor for specified timeout in TIMESLICE steps,
	 * listens for Cancel button to be pressed to allow monitor to complete in the middle of the delay.
	 */
	private void rebootDelay(IProgressMonitor monitor, String host, int timeout) {
		// Same progress arithmetic as handshakeMaster. The timeout must be at least TIMESLICE, or
		// countdown_left is zero.
		int countdown_left = timeout / TIMESLICE; // number of TIMESLICEs to wait
		int percent_work = 60 / countdown_left; // each cycle call percent of work in 60% progress array
		int leftover = 60 % countdown_left; // left over percent of work (will be achieved on first count)
		int duration = 0; // initialize total count
		int duration_left = timeout; // how many now remain

		monitor.subTask(MessageFormat.format(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Awaiting_AMX_Master_handshake_after_reboot_var0_seconds_to_timeout_var1_Please_be_patient, new String[] { Integer.toString(duration_left / 1000), host.trim() }));
		monitor.worked(leftover);
		while (true) {
			// Integer division truncates the pause, so a TIMESLICE of 2500 sleeps 2 seconds while
			// the counters advance by 2500.
			pauseDisplay(TIMESLICE / 1000); // display empty for TIMESLICE msec

			duration += TIMESLICE; // iterate total count
			duration_left -= TIMESLICE; // iterate time left count
			countdown_left--; // decrement counts left to wait for handshake
			monitor.worked(percent_work);

			if (duration_left <= 0) {
				monitor.subTask(MessageFormat.format(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Handshake_successful_within_var0_seconds_var1, new String[] { Integer.toString(duration / 1000), "" })); //$NON-NLS-1$
				break;
			}
			monitor.subTask(MessageFormat.format(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Awaiting_AMX_Master_handshake_after_reboot_var0_seconds_to_timeout_var1, new String[] { Integer.toString(duration_left / 1000), host.trim() }));

			// if monitor cancel button is pressed, close
			if (monitor.isCanceled()) {
				break;
			}
		}
	}

	/**
	 * Waits for the AMX Master's UDP handshake packet after the reboot; returns the elapsed time in msec.
	 */
	private int handshakeMaster(IProgressMonitor monitor, String host, int timeout) {
		DatagramSocket socket;
		DatagramPacket dp;
		byte[] inData = new byte[512]; // inbound udp packet data buffer
		int countdown_left = Math.max(1, timeout / TIMESLICE); // number of TIMESLICEs to wait
		// With the default 145000 msec timeout and 5000 msec TIMESLICE there are 29 slices, so
		// each timeout adds 60 / 29 = 2 and the leftover 60 % 29 = 2 is added up front, keeping
		// the total at 60. A timeout below TIMESLICE waits one slice.
		int percent_work = 60 / countdown_left; // each cycle call percent of work in 60% progress array
		int leftover = 60 % countdown_left; // left over percent of work (will be achieved on first count)
		int duration = 0; // initialize total count
		int duration_left = timeout; // how many now remain
		boolean connection = false; // loop flag
		String duetPdddPort;

		// A JVM system property of the same name as the DUET_PDDD_PORT variable overrides the
		// environment value. It is not range-checked.
		duetPdddPort = System.getProperty(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_PDDD_PORT_envvar, ""); //$NON-NLS-1$
		if ((duetPdddPort != AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_DUET_PC_IP_envvar) && (duetPdddPort != "") && (duetPdddPort.length() > 0)) { //$NON-NLS-1$
			try {
				AMX_PDDD_PORT = Integer.parseInt(duetPdddPort);
			} catch (NumberFormatException e) {
				// use default
			}
		}
		monitor.subTask(MessageFormat.format(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Awaiting_AMX_Master_handshake_after_reboot_var0_seconds_to_timeout_var1_Please_be_patient, new String[] { Integer.toString(duration_left / 1000), host.trim() }));
		monitor.worked(leftover);
		try {
			dp = new DatagramPacket(inData, inData.length); // packet to read data from socket
			// Binds the local UDP port that the Master's handshake packet is expected on.
			socket = new DatagramSocket(AMX_PDDD_PORT); // open socket to AMX_PDDD_PORT UDP
			do {
				try {
					// Set once on the first pass so that each receive blocks at most TIMESLICE
					// msec.
					if (socket.getSoTimeout() <= 0) {
						socket.setSoTimeout(TIMESLICE); // just in case this isn't set
					}
					socket.receive(dp); // wait up to TIMESLICE msec
					if (inData.length > 0) {
						System.out.println("inData=" + new String(inData, 0, 2)); //$NON-NLS-1$
					}
					// The first two bytes of the received packet are shown with the elapsed time.
					monitor.subTask(MessageFormat.format(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Handshake_successful_within_var0_seconds_var1, new String[] { Integer.toString(duration / 1000), new String(inData, 0, 2) }));
					connection = true; // if successful set flag
				} catch (InterruptedIOException e) { // catch timeout of TIMESLICE msec
					duration += TIMESLICE; // iterate total count
					duration_left -= TIMESLICE; // iterate time left count
					countdown_left--; // decrement counts left to wait for handshake
					monitor.worked(percent_work);

					if (duration_left <= 0) {
						break;
					}
					monitor.subTask(MessageFormat.format(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Awaiting_AMX_Master_handshake_after_reboot_var0_seconds_to_timeout_var1, new String[] { Integer.toString(duration_left / 1000), host.trim() }));
				} catch (IOException ioex) { // catch exceptions and exit
					// Setting duration to the full timeout makes the caller's duration >=
					// connectTimeout test treat this I/O error as a timeout.
					duration = timeout;
					duration_left = 0;
					monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_IO_Exception_debug_handshake_unsuccessful + ioex);
					break;
				}
			} // while loop for udp socket timeout intervals
			while (((monitor.isCanceled()) == false) && (connection == false)); // remain in TIMESLICE timeout segments
			if (connection == true) {
				// Adds the slices that were never waited out. For example, a packet in slice 10 of
				// 29 leaves 20 × 2 = 40 here, so the bar always reaches the full 60.
				monitor.worked(countdown_left * percent_work); // counts down by TIMESLICE until socket.receive(), then all progress is filled
			} // jump to 60%
			socket.close();
		} catch (IOException ex) {
			duration = timeout; // as above, the caller fails the launch as timed out
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Unable_to_setup_UDP_Listener_socket_debug_sequence_failed + ex);
		}
		if (duration_left <= 0) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_Debug_handshake_timed_out);
		}
		// Only whole timed-out slices are counted. A packet arriving 3 seconds into the fourth
		// 5000 msec slice reports 15000, not 18000.
		return duration;
	}

	/**
	 * 	checks for Cancel status, returns true if not cancelled
	 */
	public boolean cancelledCheck(IProgressMonitor monitor, String host) {
		// When cancelled, the message stays on screen for 3 seconds, the monitor is finished, and
		// false is returned.
		if (monitor.isCanceled()) {
			monitor.subTask(AMXMasterDebugMessages.AMXMasterDebugLaunchConfigurationDelegate_user_cancelled);
			pauseDisplay(3);
			monitor.done();
			return false;
		}
		return true;
	}

	/**
	 *  Pause between subtask screens in seconds (make sure to use a number of at least 1 because seconds are valid only) 
	 */
	public void pauseDisplay(int seconds) {
		try {
			// An interrupt ends the sleep early and is ignored. A value of 0 returns at once.
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
		}
	}
}
