package dravetro.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateConfigurationTest {

	@Test
	void addsChecksRemovesAndSavesSources(@TempDir Path home) {
		ToolRun.home(home, false);
		String out = ToolRun.run(String.join("\n",
				"two", "2", "1", ToolRun.LIBRARY,
				"2", "2", "/no/such/dir", ToolRun.UNOFFICIAL,
				"2", "1", "",
				"2", "0",
				"4", "1", "") + "\n", () -> CreateConfiguration.main(new String[0]));
		assertTrue(out.contains("No standard configuration found"), out);
		assertTrue(out.contains("not a number: two"), out);
		assertTrue(out.contains("destination not found or not valid"), out);
		assertTrue(out.contains("official dir -> " + ToolRun.LIBRARY + "\n   contains 6 elements"), out);
		assertTrue(out.contains("unofficial dir -> " + ToolRun.UNOFFICIAL + "\n   contains 1 elements"), out);
		assertTrue(out.contains("--> Saved"), out);

		// the next start reads the saved file back; removing a source and ending without saving keeps it
		out = ToolRun.run("3\n1\n0\n", () -> CreateConfiguration.main(new String[0]));
		assertFalse(out.contains("No standard configuration found"), out);
		assertTrue(out.contains("  1: official dir -> " + ToolRun.LIBRARY + "\n  2: unofficial dir"), out);
		assertTrue(out.contains("removed source\nCurrent part library sources:\n  1: unofficial dir"), out);
		out = ToolRun.run("", () -> CreateConfiguration.main(new String[0]));
		assertTrue(out.contains("  2: unofficial dir"), out);
	}
}
