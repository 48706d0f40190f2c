package dravetro.context;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.tools.ToolRun;

class LDIContextTest {

	static LDIContext sampleContext() {
		LDIContext ctx = new LDIContext();
		ctx.addSource(new LDICPDir(ToolRun.UNOFFICIAL, LDrawPartOrigin.UNOFFICIAL));
		ctx.addSource(new LDICPDir(ToolRun.LIBRARY, LDrawPartOrigin.OFFICIAL));
		return ctx;
	}

	@Test
	void findsPartsInSubFilesThenSourcesInOrderIgnoringCaseAndSlash(@TempDir Path dir) throws Exception {
		// a source listed first wins over later ones
		Files.createDirectories(dir.resolve("parts"));
		Files.writeString(dir.resolve("parts/3003.dat"), "0 Own Brick 2 x 2\n");
		LDIContext ctx = new LDIContext();
		LDICPDir own = new LDICPDir(dir.toString(), LDrawPartOrigin.UNOFFICIAL);
		ctx.addSource(own);
		ctx.addSource(new LDICPDir(ToolRun.LIBRARY, LDrawPartOrigin.OFFICIAL));
		ctx.addSource(new LDICPDir(ToolRun.UNOFFICIAL, LDrawPartOrigin.UNOFFICIAL));

		LDrawPart model = LDrawFiles.parseDef("m.mpd", new BufferedReader(new StringReader(
				"0 FILE m.ldr\n0 FILE 3001.DAT\n0 Own brick\n")), LDrawPartOrigin.SELF, null);
		assertSame(model.subParts.get(0), ctx.getPart(model, "3001.dat", null));
		assertEquals("Brick 2 x 4", ctx.getPart(null, "3001.dat", null).description);
		assertEquals("Own Brick 2 x 2", ctx.getPart(model, "3003.DAT", null).description);
		ctx.removeSource(own);
		assertEquals("Brick 2 x 2", ctx.getPart(model, "3003.DAT", null).description);
		assertEquals(LDrawPartOrigin.OFFICIAL, ctx.getPart(null, "S/3001S01.dat", null).origin);
		assertEquals("Box 4", ctx.getPart(null, "48/box4.dat", null).description);
		assertEquals(LDrawPartOrigin.UNOFFICIAL, ctx.getPart(null, "u9001.dat", null).origin);
		ArrayList<String> log = new ArrayList<>();
		assertNull(ctx.getPart(model, "9999.dat", log::add));
		assertEquals(List.of("part not found: 9999.dat"), log);

		assertEquals("Brick 2 x 4", ctx.getMoveCleanedPart(ctx.getPart(null, "3001a.dat", null)).description);
	}

	@Test
	void readsPartsFromZipUnderTopFolder(@TempDir Path dir) throws Exception {
		Path zip = dir.resolve("lib.zip");
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String f: new String[] { "parts/3001.dat", "parts/s/3001s01.dat", "p/box.dat" }) {
				z.putNextEntry(new ZipEntry("ldraw/" + f));
				z.write(Files.readAllBytes(Path.of(ToolRun.LIBRARY, f)));
			}
		}
		LDICPDir src = new LDICPDir(zip.toString(), LDrawPartOrigin.OFFICIAL);
		assertEquals("~Brick 2 x 4 Studs", src.getPart("s\\3001s01.dat", null).description);
		assertEquals(6, src.getPart("box.dat", null).content.stream().filter(l -> l.source.startsWith("4 ")).count());
		ArrayList<LDrawPart> headers = new ArrayList<>();
		src.addAllPartHeaders(headers, null);
		assertEquals(2, headers.size());
	}

	@Test
	void savesAndLoadsSettings(@TempDir Path home) {
		ToolRun.home(home, false);
		assertNull(LDIContext.loadDefaultContextFile());
		LDIContext ctx = sampleContext();
		ctx.setDefaultAuthor("Jane Doe");
		ctx.setMaxThreads(3);
		assertTrue(ctx.saveDefaultContextFile(null, null));

		LDIContext read = LDIContext.load(LDIContext.loadDefaultContextFile(), null);
		assertEquals("Jane Doe", read.getDefaultAuthor());
		assertEquals(3, read.getMaxThreads());
		assertEquals(2, read.getSources().size());
		assertEquals(LDrawPartOrigin.OFFICIAL, read.getSources().get(1).origin);
		assertEquals(ToolRun.LIBRARY, read.getSources().get(1).getDest());
		assertEquals("Red", read.getColorById(4).name);
		ArrayList<String> log = new ArrayList<>();
		assertFalse(ctx.saveDefaultContextFile(home.resolve(".dravetro/context.ldr/x").toFile(), log::add));
		assertEquals(1, log.size());
	}

	@Test
	void resolvesColours() {
		LDIContext ctx = new LDIContext();
		ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
		LDICColor red = ctx.getColorById(4);
		assertEquals(0xFFC91A09, red.argbFace);
		assertEquals("BLID: 5", LDICColorHint.hintsToString(red.hints).lines().filter(l -> l.startsWith("BLID")).findFirst().get());
		assertEquals(red.argbFace, ctx.getARgbColorByIds(16, 4));
		assertEquals(red.argbEdge, ctx.getARgbColorByIds(24, 4));
		assertEquals(red.argbFace, ctx.getARgbColorByIds(4, 1));
		assertEquals(0xFF123456, ctx.getARgbColorByIds(0x2123456, 4));
		assertEquals(0xFF123456, ctx.getARgbColorByIds(16, 0x2123456));
		assertEquals(0xFF7F7F7F, ctx.getARgbColorByIds(9999, 4));
		assertNull(ctx.getColorById(9999));
		assertEquals(0x80, ctx.getColorById(36).argbFace >>> 24);
	}
}
