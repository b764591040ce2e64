import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The second phone of the two-player tests, in a JVM of its own: it runs the commands it reads,
 * one a line, the first of which starts the game, and answers each with the game's state.
 */
public final class TwoPlayerPeer {
	private final Process process;
	private final BufferedReader out;

	/** Starts the emulated Bluetooth air in this JVM, on a free loopback port. */
	public static void startAir() throws Exception {
		// The port of a socket closed at once is handed on to the emulator's server.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String port = String.valueOf(probe.getLocalPort());
		probe.close();
		// RMI stubs then carry the loopback address, which the peer JVM can reach.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String host, int p) throws java.io.IOException {
				return new Socket(host, p);
			}

			public ServerSocket createServerSocket(int p) throws java.io.IOException {
				// Server sockets bind to loopback only, with a backlog of 50.
				return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
			}
		});
		com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", port });
		// These properties are read by BlueCove in this JVM. The peer is given the same values on
		// its command line.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
	}

	/** Starts a peer JVM on the air this JVM started. */
	public TwoPlayerPeer() throws Exception {
		// Same Java, same class path and the same registry port, so the peer reaches this JVM's
		// air.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
				"-cp", System.getProperty("java.class.path"), TwoPlayerPeer.class.getName()));
		// The peer's errors show in this process's output. Its standard output is kept for
		// answers.
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	/** Sends a command and returns the peer's answer. */
	public String send(String command) throws Exception {
		process.getOutputStream().write((command + "\n").getBytes());
		process.getOutputStream().flush();
		// Lines without the "= " prefix are the peer's other output and are skipped.
		for (String line; null != (line = out.readLine());)
			if (line.startsWith("= "))
				return line.substring(2);
		// End of stream means the peer process is gone.
		throw new AssertionError("the peer ended");
	}

	public void stop() {
		process.destroy();
	}

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; null != (line = in.readLine());) {
			String[] c = line.split(" ");
			String answer = "";
			try {
				if ("press".equals(c[0]))
					GameHarness.press(Integer.parseInt(c[1]));
				else if ("hold".equals(c[0]))
					GameHarness.hold(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
				else if ("join".equals(c[0]))
					TwoPlayerTest.openLinkScreen(1);
				else if ("wait".equals(c[0]))
					StoryGameTest.waitPhase(Integer.parseInt(c[1]));
				// Every command, including unknown ones, is answered with the game's state; "rows"
				// answers with the rows instead.
				answer = "rows".equals(c[0]) ? TwoPlayerTest.rows() : TwoPlayerTest.describe();
			} catch (Throwable t) {
				// A failure becomes the answer line, so send always gets a reply and does not
				// block.
				answer = "error " + t;
			}
			System.out.println("= " + answer);
		}
	}
}
