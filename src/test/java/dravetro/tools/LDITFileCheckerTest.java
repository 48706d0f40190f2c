package dravetro.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LDITFileCheckerTest {
	static final String FAULTS = ToolRun.MODELS + "/1000 - faults.mpd";

	@Test
	void reportsEveryCheckOfEachReadableFile(@TempDir Path home) {
		ToolRun.home(home, true);
		String out = ToolRun.run("", () -> LDITFileChecker.main(new String[] { "missing.ldr", FAULTS }));
		assertEquals(String.join("\n",
				"could not read file missing.ldr: java.nio.file.NoSuchFileException: missing.ldr",
				"  ok : filetypes valid",
				" warn: contains moved parts",
				"error: contains unresolvable references",
				"error: at least one author missing",
				"error: at least one license missing or wrong",
				"error: at least one file name is used more than once",
				" warn: at least one sub-part is not used",
				"error: at least one (sub)part filename does not comply with OMR naming",
				"error: at least one (sub)part name does not match the corresponding filename",
				"  ok : all tires/hoses have rubber color",
				" warn: at least one .dat (sub)part is not BFC certified",
				"error: contains mirrored parts",
				" hint: contains dispensable meta lines",
				"error: at least one (sub)part has not all, invalid or out-of-order header lines",
				"  ok : all referenced parts are not in library",
				"=> done 15 checks, overall rating: error",
				"",
				"used part 3001a.dat in line 7 has description ~Moved to 3001",
				"part u9001.dat referenced in line 8 is marked as unofficial",
				"part 9999.dat referenced in line 10 could not be resolved",
				"part 1000 - sub.ldr starting in line 16 has no author",
				"part 1000 - sub.ldr starting in line 16 has no license",
				"part 1000 - SUB.ldr starting in line 21 has the name of the part starting in line 16",
				"sub-part 1000 - SUB.ldr starting in line 21 is not used",
				"sub-part spare.dat starting in line 27 is not used",
				"filename spare.dat does not start with parent OMR prefix \"1000 - \" (guess: \"1000 - spare.dat\")",
				"name \"faults.ldr\" should match filename \"1000 - faults.ldr\" for 1000 - faults.ldr",
				"part spare.dat starting in line 27 has no BFC CERTIFY",
				"part 3003.dat reference in 1000 - faults.ldr is mirrored in line 9",
				"part 1000 - faults.ldr has STEP after another step in line 12",
				"part 1000 - faults.ldr ends with STEP in line 14",
				"part spare.dat has obsolete PAUSE in line 32",
				"warn: 1000 - faults.ldr in line 4 has non-header line before header is complete",
				"warn: 1000 - sub.ldr in line 19 has non-header line before header is complete",
				"1000 - sub.ldr has not all description, name, author meta lines in header",
				"", ""), out);
	}

	@Test
	void usesPredefinedColoursWithoutContextAndPrintsUsageWithoutFile(@TempDir Path home) {
		ToolRun.home(home, false);
		String out = ToolRun.run("", () -> LDITFileChecker.main(new String[] { ToolRun.MODELS + "/wall.mpd" }));
		assertTrue(out.contains("part 3001.dat referenced in line 7 could not be resolved\n"), out);
		out = ToolRun.run("", () -> LDITFileChecker.main(new String[0]));
		assertTrue(out.startsWith("LDITFileChecker/") && out.contains(" version: ") && out.endsWith("please specify file(s) to check\n"), out);
	}
}
