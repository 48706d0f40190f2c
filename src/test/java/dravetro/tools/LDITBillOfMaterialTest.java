package dravetro.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LDITBillOfMaterialTest {
	static final String WALL = ToolRun.MODELS + "/wall.mpd";

	@Test
	void listsStepsTotalAndSubFiles(@TempDir Path home) {
		ToolRun.home(home, true);
		String out = ToolRun.run("", () -> LDITBillOfMaterial.main(new String[] { "missing.ldr", WALL }));
		assertEquals(String.join("\n",
				"###---###---### missing.ldr",
				"could not read file missing.ldr: java.nio.file.NoSuchFileException: missing.ldr",
				"###---###---### " + WALL,
				"###---### Step 1",
				"4;3001;2;Red;Brick 2 x 4",
				"###---### Step 2",
				"1;3003;1;Blue;Brick 2 x 2",
				"14;u9001;1;Yellow;Plate 2 x 2 Special",
				"16;3004;1;Main_Colour;Brick 1 x 2",
				"###---### Step 3",
				"14;u9001;1;Yellow;Plate 2 x 2 Special",
				"15;3004;1;White;Brick 1 x 2",
				"###---### all",
				"1;3003;1;Blue;Brick 2 x 2",
				"4;3001;2;Red;Brick 2 x 4",
				"14;u9001;2;Yellow;Plate 2 x 2 Special",
				"15;3004;1;White;Brick 1 x 2",
				"16;3004;1;Main_Colour;Brick 1 x 2",
				"###---###---### " + WALL + " / top.ldr (used 2x)",
				"###---### Step 1",
				"14;u9001;1;Yellow;Plate 2 x 2 Special",
				"16;3004;1;Main_Colour;Brick 1 x 2",
				"###---### sub-all",
				"14;u9001;1;Yellow;Plate 2 x 2 Special",
				"16;3004;1;Main_Colour;Brick 1 x 2", ""), out);
	}

	@Test
	void shortOutputUsesPredefinedColoursWithoutContext(@TempDir Path home) throws Exception {
		ToolRun.home(home, false);
		// a plain .ldr file's reference to another .ldr file is not counted
		Path main = Files.writeString(home.resolve("main.ldr"), "1 4 0 0 0 1 0 0 0 1 0 0 0 1 sub.ldr\n1 1 0 0 0 1 0 0 0 1 0 0 0 1 3003.dat\n");
		String out = ToolRun.run("", () -> LDITBillOfMaterial.main(new String[] { "-S", main.toString(), WALL }));
		assertTrue(out.startsWith("###---###---### " + main + "\n1;3003;1;Blue;\n"), out);
		assertTrue(out.endsWith("\n4;3001;2;Red;\n14;u9001;2;Yellow;\n15;3004;1;White;\n16;3004;1;Main_Colour;\n"), out);
		assertTrue(ToolRun.run("", () -> LDITBillOfMaterial.main(new String[] { "-s" })).contains("please specify file(s)"));
	}
}
