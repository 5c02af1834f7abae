/*
 * Stand-in for the AMX Master, a device that these machines lack; it is not a rebuild of it.
 * It listens on the Master's telnet ports and prints each line it receives with its port. On
 * "reboot debug <ip> <port>" it stops the program it runs, if any, starts the Master's program
 * as a JVM of its own that a debugger can attach to at <port>, and once that JVM listens sends
 * the UDP handshake datagram to <ip> once a second while the program runs, for 30 seconds at the
 * most. It stops its program when it stops itself.
 *
 * Settings: -Dhost=127.0.0.1 -Dports=23 (a comma-separated list) -Dhandshake=9131 (UDP port)
 * Run: java [-Dsetting=value ...] stubs/AMXMasterStandIn.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class AMXMasterStandIn {

	static final String HOST = System.getProperty("host", "127.0.0.1");
	static final String PORTS = System.getProperty("ports", "23");
	static final int HANDSHAKE_PORT = Integer.getInteger("handshake", 9131);
	static Process program;

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			// the Master's program, in the JVM that the debugger attaches to
			Thread.sleep(Long.MAX_VALUE);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(AMXMasterStandIn::stopProgram));
		for (String port : PORTS.split(",")) {
			ServerSocket server = new ServerSocket(Integer.parseInt(port.trim()), 50, InetAddress.getByName(HOST));
			new Thread(() -> serve(server)).start();
		}
		System.out.println("AMX Master stand-in listening on " + HOST + " ports " + PORTS);
	}

	static void serve(ServerSocket server) {
		while (true) {
			try (Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					System.out.println("port " + server.getLocalPort() + ": " + line);
					String[] words = line.trim().split(" +");
					if (words.length == 4 && words[0].equals("reboot") && words[1].equals("debug")) {
						reboot(words[2], words[3]);
					}
				}
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}

	static synchronized void reboot(String ip, String port) throws IOException {
		stopProgram();
		String source = ProcessHandle.current().info().arguments().stream().flatMap(Arrays::stream)
				.filter(arg -> arg.endsWith(".java")).findFirst().orElseThrow();
		program = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + HOST + ":" + port, source, "program")
				.redirectErrorStream(true).start();
		Process started = program;
		new Thread(() -> handshake(started, ip)).start();
	}

	static void handshake(Process started, String ip) {
		try (BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream()));
				DatagramSocket socket = new DatagramSocket()) {
			String line = out.readLine();
			for (; line != null && !line.startsWith("Listening"); line = out.readLine()) {
				System.out.println("program: " + line);
			}
			if (line == null) {
				return;
			}
			System.out.println("program: " + line);
			System.out.println("handshake to " + ip + " port " + HANDSHAKE_PORT);
			byte[] data = "OK".getBytes();
			for (int i = 0; i < 30 && started.isAlive(); i++) {
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), HANDSHAKE_PORT));
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			System.out.println(e);
		}
	}

	static synchronized void stopProgram() {
		if (program != null) {
			program.destroy();
			try {
				program.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}
}
