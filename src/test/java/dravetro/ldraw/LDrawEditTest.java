package dravetro.ldraw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

import dravetro.context.LDICPDir;
import dravetro.context.LDIContext;
import dravetro.tools.ToolRun;

class LDrawEditTest {
	static LDrawPart parse(String... lines) throws Exception {
		return LDrawFiles.parseDef("m.mpd", new BufferedReader(new StringReader(String.join("\n", lines))),
				LDrawPartOrigin.SELF, null);
	}

	static String text(LDrawPart p) {
		StringBuilder s = new StringBuilder();
		for (LDrawPart x: p.subParts == null ? List.of(p) : List.of(p, p.subParts.get(0)))
			for (LDrawLine l: x.content)
				s.append(l.lineNr + ":" + l.source + (l.headerKey == null ? "" : "#" + l.headerKey) + "\n");
		return s.toString();
	}

	@Test
	void headerEditsAddReplaceAndReorderLines() throws Exception {
		LDrawPart m = parse("0 FILE main.ldr", "0 Main", "0 Name: main.ldr", "0 Author: A", "0 Author: C",
				"0 FILE sub.ldr", "0 !LICENSE old", "0 Sub", "0 Author:", "0 Name: x", "0 Name: y");
		LDrawPart sub = m.subParts.get(0);
		assertEquals(0, LDrawEdit.setAuthor(m, "B", false, false, false));
		assertEquals(2, LDrawEdit.setAuthor(m, "B", true, false, true)); // duplicate gone, empty one filled
		assertEquals("B", sub.author);
		assertEquals(1, LDrawEdit.setLicense(m, "L", true, false, true)); // main gets one, sub keeps its own
		assertEquals(1, LDrawEdit.setLicense(sub, "L", false, true, false));
		assertEquals(2, LDrawEdit.syncName(m, true)); // sub: x replaced, y removed
		assertEquals("sub.ldr", sub.givenName);
		assertEquals(2, LDrawEdit.rewriteHeader(sub, true)); // description and name moved up
		assertEquals(0, LDrawEdit.rewriteHeader(sub, true));
		assertEquals(1, LDrawEdit.setDescription(sub, "Sub part"));
		assertEquals(1, LDrawEdit.setGivenName(sub, "n.ldr"));
		assertEquals("1:0 FILE main.ldr#FILE\n2:0 Main#DESCRIPTION\n3:0 Name: main.ldr#NAME\n4:0 Author: A#AUTHOR\n"
				+ "5:0 !LICENSE L\n6:0 FILE sub.ldr#FILE\n7:0 Sub part#DESCRIPTION\n8:0 Name: n.ldr#NAME\n"
				+ "9:0 Author: B#AUTHOR\n10:0 !LICENSE L\n", text(m));

		LDrawPart plain = parse("1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat");
		assertEquals(2, LDrawEdit.rewriteHeader(plain, true)); // description and name from the file name
		assertEquals(1, LDrawEdit.addGivenFilename(plain, "p.ldr"));
		assertEquals("1:0 FILE p.ldr#FILE\n2:0 m.mpd#DESCRIPTION\n3:0 Name: m.mpd#NAME\n"
				+ "4:1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n", text(plain));

		LDrawPart fresh = new LDrawPart();
		assertEquals(3, LDrawEdit.insertMainHeader(fresh));
		assertSame(fresh, fresh.owner);
		assertEquals("1:0 FILE main.ldr#FILE\n2:0 main.ldr#DESCRIPTION\n3:0 Name: main.ldr#NAME\n", text(fresh));
	}

	@Test
	void referenceEditsRewriteTypeOneLines() throws Exception {
		LDIContext ctx = new LDIContext();
		ctx.addSource(new LDICPDir(ToolRun.LIBRARY, LDrawPartOrigin.OFFICIAL));
		LDrawPart m = parse("0 FILE main.ldr", "1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001A.DAT", "2 4 0 0 0 1 1 1",
				"1 16 0 0 0 1 0 0 0 1 0 0 0 1 sub.ldr", "0 FILE sub.ldr", "1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001a.dat",
				"1 1 1 2 3 1 0 0 0 1 0 0 0 1 9999.dat");
		assertEquals(1, LDrawEdit.resolveMoved(m, ctx, false));
		assertEquals(1, LDrawEdit.resolveMoved(m, ctx, true) + LDrawEdit.removeUnresolvableRefs(m, ctx, false));
		assertEquals(1, LDrawEdit.removeUnresolvableRefs(m, ctx, true));
		assertEquals(3, LDrawEdit.exchangeColor(m, 4, 0x2FF0000, true));
		assertEquals(1, LDrawEdit.exchangePartRefAndColor(m, null, null, 16, 2, false));
		assertEquals(2, LDrawEdit.exchangePartRef(m, "3001.dat", "3003.dat", true));
		assertEquals(2, LDrawEdit.renamePart(m.subParts.get(0), "s2.ldr", true));
		assertEquals(1, LDrawEdit.removeRefs(m, List.of("S2.LDR"), true));
		assertEquals("1:0 FILE main.ldr#FILE\n2:1 0x2FF0000 0 0 0 1 0 0 0 1 0 0 0 1 3003.dat\n3:2 0x2FF0000 0 0 0 1 1 1\n"
				+ "4:0 FILE s2.ldr#FILE\n5:1 0x2FF0000 0 0 0 1 0 0 0 1 0 0 0 1 3003.dat\n", text(m));
	}

	@Test
	void embedAndRemoveSubParts() throws Exception {
		LDIContext ctx = new LDIContext();
		ctx.addSource(new LDICPDir(ToolRun.UNOFFICIAL, LDrawPartOrigin.UNOFFICIAL));
		LDrawPart m = parse("0 FILE main.ldr", "1 4 0 0 0 1 0 0 0 1 0 0 0 1 u9001.dat");
		LDrawPart u = ctx.getPart(null, "u9001.dat", null);
		assertEquals(11, LDrawEdit.embed(m, List.of(u), "p-", ctx)); // 10 lines and the reference
		assertEquals(0, LDrawEdit.embed(m, List.of(u), "p-", ctx));
		LDrawPart sub = m.subParts.get(0);
		assertEquals("1:0 FILE main.ldr#FILE\n2:1 4 0 0 0 1 0 0 0 1 0 0 0 1 p-u9001.dat\n3:0 FILE p-u9001.dat#FILE\n"
				+ "4:0 Plate 2 x 2 Special#DESCRIPTION\n5:0 Name: p-u9001.dat#NAME\n6:0 Author: Sample Author#AUTHOR\n",
				text(m).substring(0, text(m).indexOf("7:")));
		assertEquals(LDrawPartOrigin.SELF, sub.origin);
		assertEquals(10, LDrawEdit.remove(m, List.of(sub)));
		assertNull(m.subParts);

		// a library sub-part is named as the lines refer to it, with its folder
		ctx.addSource(new LDICPDir(ToolRun.LIBRARY, LDrawPartOrigin.OFFICIAL));
		LDrawEdit.embed(m, List.of(ctx.getPart(null, "s\\3001s01.dat", null)), null, ctx);
		assertSame(m.subParts.get(0), ctx.getPart(m, "s\\3001s01.dat", null));
	}
}
