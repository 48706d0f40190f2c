package dravetro.ldraw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class LDrawFilesTest {
	static final String MPD = String.join("\n",
			"0 FILE main.ldr",
			"0 Wall model",
			"0 Name: main.ldr",
			"0 Author: Sample Author",
			"0 !LICENSE Licensed under CC BY 4.0 : see CAreadme.txt",
			"0 BFC CERTIFY CCW",
			"",
			"0 // LEGOID 21 - Bright Red",
			"0 !COLOUR Red CODE 4 VALUE #C91A09 EDGE #333333",
			"1 4 10 -24 0 0 0 1 0 1 0 -1 0 0 3001.dat",
			"0 STEP",
			"2 24 0 0 0 1 1",
			"1 16 0 0 0 1 0 0 0 1 0 0 0 1 sub.ldr",
			"0 ROTSTEP 10 20 30 ABS",
			"0 FILE sub.ldr",
			"0 Sub model",
			"0 Name: sub.ldr",
			"0 Author: Other Author",
			"4 16 0 0 0 1 0 0 1 1 0 0 1 0");

	static LDrawPart parse(String text, ArrayList<String> log) throws Exception {
		return LDrawFiles.parseDef("dir\\model.mpd", new BufferedReader(new StringReader(text)), LDrawPartOrigin.SELF,
				log == null ? null : log::add);
	}

	@Test
	void parsesMpdAndWritesItBackLineForLine() throws Exception {
		ArrayList<String> log = new ArrayList<>();
		LDrawPart main = parse(MPD, log);

		assertEquals("model.mpd", main.loadedFromFilename);
		assertEquals("main.ldr", main.givenFilename);
		assertEquals("Wall model", main.description);
		assertEquals("main.ldr", main.givenName);
		assertEquals("Sample Author", main.author);
		assertEquals("Licensed under CC BY 4.0 : see CAreadme.txt", main.license);
		assertFalse(main.isCw);
		assertEquals(2, main.steps.size());
		assertEquals(LDrawLineStep.StepType.ROT_ABS, main.steps.get(1).type);
		assertEquals(30.0, main.steps.get(1).rotation.z);

		LDrawLineColor col = (LDrawLineColor) main.content.get(8);
		assertEquals(4, col.code);
		assertEquals("#C91A09", col.rest[1]);
		LDrawLineColorHint hint = (LDrawLineColorHint) main.content.get(7);
		assertEquals("LEGOID", hint.key);
		assertEquals("21 - Bright Red", hint.value);
		LDrawLinePartRef ref = (LDrawLinePartRef) main.content.get(9);
		assertEquals(4, ref.color);
		assertEquals("3001.dat", ref.refname);
		assertEquals("10 -24 0 0 0 1 0 1 0 -1 0 0", ref.transSource);
		LDrawPoint p = ref.trans.apply(new LDrawPoint(1, 2, 3));
		assertEquals(13.0, p.x, 1e-9);
		assertEquals(-22.0, p.y, 1e-9);
		assertEquals(-1.0, p.z, 1e-9);

		// the broken type 2 line is logged and left out
		assertEquals(1, log.size());
		assertTrue(log.get(0).contains("line 12"), log.get(0));

		assertEquals(1, main.subParts.size());
		LDrawPart sub = main.subParts.get(0);
		assertSame(main, sub.owner);
		assertEquals("sub.ldr", sub.givenFilename);
		assertEquals("Sub model", sub.description);
		assertEquals("Other Author", sub.author);
		assertTrue(sub.content.get(4) instanceof LDrawLineQuad);

		StringWriter out = new StringWriter();
		LDrawFiles.writePart(main, new PrintWriter(out));
		assertEquals(MPD.replace("2 24 0 0 0 1 1\n", "").replace("\n", "\r\n") + "\r\n", out.toString());
	}
}
