/*
 * Used in @BeforeAll by the web client and GUI test classes, which destroy the returned process in
 * @AfterAll.
 */
package dravetro.ext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

/**
 * Starts stubs/WebStub.java on a free port and points the three base-URL properties at it.
 */
public class WebStubRun {
	public static Process start() throws IOException {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed again so the stub
		// can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Runs the stub with the same JDK in single-file source mode, on a path relative to the
		// working directory, with its error output sent to the test console.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/WebStub.java", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Blocks until the stub prints a line containing "listening", so no request is sent before
		// it accepts connections.
		while ((line = out.readLine()) != null && !line.contains("listening")) {
		}
		if (line == null) {
			throw new IOException("WebStub did not start");
		}
		for (String key: new String[] {"rebrickable.url", "bricklink.url", "ldraw.url"}) {
			System.setProperty(key, "http://127.0.0.1:" + port);
		}
		return p;
	}
}
