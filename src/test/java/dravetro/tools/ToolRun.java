package dravetro.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import dravetro.context.LDICPDir;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * Runs a tool's main with standard input and output redirected, and a user.home of its own.
 */
public class ToolRun {
	public static final String LIBRARY = Path.of("src/test/resources/ldraw").toAbsolutePath().toString();
	public static final String UNOFFICIAL = Path.of("src/test/resources/ldraw-unofficial").toAbsolutePath().toString();
	public static final String MODELS = Path.of("src/test/resources/models").toAbsolutePath().toString();

	/** Points user.home at the folder and, unless it is empty, writes a context of the sample libraries. */
	public static void home(Path dir, boolean withLibrary) {
		System.setProperty("user.home", dir.toString());
		if (withLibrary) {
			LDIContext ctx = new LDIContext();
			ctx.addSource(new LDICPDir(LIBRARY, LDrawPartOrigin.OFFICIAL));
			ctx.addSource(new LDICPDir(UNOFFICIAL, LDrawPartOrigin.UNOFFICIAL));
			ctx.saveDefaultContextFile(null, null);
		}
	}

	public static String run(String stdin, Runnable main) {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
			main.run();
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
