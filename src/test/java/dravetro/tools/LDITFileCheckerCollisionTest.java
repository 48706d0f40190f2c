package dravetro.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dravetro.context.LDIContext;

class LDITFileCheckerCollisionTest {

	static String run(int threads) {
		LDIContext ctx = LDIContext.load(LDIContext.loadDefaultContextFile(), null);
		ctx.setMaxThreads(threads);
		ctx.saveDefaultContextFile(null, null);
		return ToolRun.run("", () -> LDITFileCheckerCollision.main(new String[] { ToolRun.MODELS + "/collide.ldr",
				ToolRun.LIBRARY + "/parts/3001.dat", ToolRun.MODELS + "/wall.mpd" })).replaceAll("\\d+ms", "ms");
	}

	@Test
	void reportsInterpenetratingPartsTheSameWithAnyThreadCount(@TempDir Path home) {
		ToolRun.home(home, true);
		String out = run(1);
		assertTrue(out.startsWith("error: contains colliding parts\n\n"
				+ "part 3003.dat in line 7 collides with part 3001.dat in line 6\n\nfound 1 collision in ms\n"
				+ " ign : file ends with .dat and is therefore not checked for colliding parts\n\n\n"
				+ "found no collision in ms\n"), out);
		assertTrue(out.contains("part 3004.dat in line 20<-13 collides with part 3001.dat in line 8\n"), out);
		assertEquals(out, run(3));
	}
}
