/*
 * Exports the sample wall.mpd, read through an official and an unofficial library folder, to a zip
 * with exportToZipTransitively, then checks the entry names and the main entry's text.
 */
package dravetro.ext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dravetro.context.LDICPDir;
import dravetro.context.LDIContext;
import dravetro.data.LDIDFile;
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.tools.ToolRun;

class LDIPartExportTest {

	@Test
	void zipsThePartAndEachLibraryPartItUsesOnce(@TempDir Path dir) throws Exception {
		LDIContext ctx = new LDIContext();
		ctx.addSource(new LDICPDir(ToolRun.LIBRARY, LDrawPartOrigin.OFFICIAL));
		ctx.addSource(new LDICPDir(ToolRun.UNOFFICIAL, LDrawPartOrigin.UNOFFICIAL));
		File dest = dir.resolve("wall.zip").toFile();
		LDIPartExport.exportToZipTransitively(new LDIDFile(ToolRun.MODELS + "/wall.mpd", null).getPart(ctx), dest, ctx, null);
		try (ZipFile zip = new ZipFile(dest)) {
			List<String> names = new ArrayList<>();
			zip.stream().forEach(e -> names.add(e.getName()));
			// The main file comes first under a .ldr name, then each library file the model needs,
			// once each, keeping a subfolder path such as s/3001s01.dat.
			assertEquals(List.of("wall.ldr", "3001.dat", "box.dat", "s/3001s01.dat", "3003.dat", "3004.dat", "u9001.dat"), names);
			ZipEntry e = zip.getEntry("wall.ldr");
			String wall = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
			// The submodels of the .mpd stay inside wall.ldr as FILE sections, and lines end with
			// CRLF.
			assertTrue(wall.startsWith("0 FILE wall.ldr\r\n") && wall.contains("\r\n0 FILE top.ldr\r\n"));
		}
	}
}
