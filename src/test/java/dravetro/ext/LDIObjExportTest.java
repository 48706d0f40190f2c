/*
 * Exports a small two-file model to OBJ geometry and MTL materials and compares the text. write
 * parses MODEL with the predefined colours loaded and captures one writer's output. lines filters
 * that output by prefix, so object, material and face lines can be compared apart from the vertex
 * coordinates.
 */
package dravetro.ext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import dravetro.context.LDICColor;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

class LDIObjExportTest {
	/**
	 * main.ldr places q.dat twice, in colour 4 shifted 10 on x and then in colour 16 after
	 * INVERTNEXT, and refers to missing.dat, which no FILE defines; q.dat holds one quad, one
	 * triangle and one two-point line.
	 */
	static final String MODEL = String.join("\n",
			"0 FILE main.ldr",
			"1 4 10 0 0 1 0 0 0 1 0 0 0 1 q.dat",
			"0 BFC INVERTNEXT",
			"1 16 0 0 0 1 0 0 0 1 0 0 0 1 q.dat",
			"1 2 0 0 0 1 0 0 0 1 0 0 0 1 missing.dat",
			"0 FILE q.dat",
			"0 BFC CERTIFY CCW",
			"4 16 0 0 0 1 0 0 1 1 0 0 1 0",
			"3 36 0 0 0 1 0 0 0 1 0",
			"2 24 0 0 0 1 0 0");

	/**
	 * complete goes to writeObject as is; for materials it chooses between passing the part, which
	 * gives only the colours it uses, and null, which gives every predefined colour.
	 */
	static String write(boolean complete, boolean material) throws Exception {
		LDIContext ctx = new LDIContext();
		ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
		LDrawPart part = LDrawFiles.parseDef("m.mpd", new BufferedReader(new StringReader(MODEL)), LDrawPartOrigin.SELF, null);
		StringWriter sw = new StringWriter();
		if (material)
			LDIObjExport.writeMaterial(complete ? part : null, new PrintWriter(sw), ctx, null);
		else
			LDIObjExport.writeObject(part, new PrintWriter(sw), complete, ctx, null);
		return sw.toString();
	}

	/**
	 * Keeps the lines whose start matches prefix when keep is true and the other lines otherwise,
	 * joined with "|".
	 */
	static String lines(String text, String prefix, boolean keep) {
		return Arrays.stream(text.split("\n")).filter(l -> l.startsWith(prefix) == keep).collect(Collectors.joining("|"));
	}

	@Test
	void writesVerticesFacesWindingAndMaterials() throws Exception {
		String obj = write(true, false);
		assertTrue(obj.startsWith("mtllib part.mtl\no main.ldr\nusemtl ldraw_4\nv 10.0000 0.0000 0.0000\nv 11.0000 0.0000 0.0000\n"));
		// Each q.dat reference gives 4 + 3 + 2 = 9 vertices, 18 in all; missing.dat adds none.
		assertEquals(18, obj.split("\nv ").length - 1);
		// the second reference is inverted: its faces run backwards; 16 takes the colour of the reference
		assertEquals("mtllib part.mtl|o main.ldr|usemtl ldraw_4|f 1 2 3 4|usemtl ldraw_36|f 5 6 7|usemtl ldraw_24|l 8 9"
				+ "|usemtl ldraw_16|f 13 12 11 10|usemtl ldraw_36|f 16 15 14|usemtl ldraw_24|l 17 18", lines(obj, "v ", false));
		// With complete false the two-point lines are left out, so each reference gives 7 vertices
		// and the second reference's faces start at index 8.
		assertEquals("mtllib part.mtl|o main.ldr|usemtl ldraw_4|f 1 2 3 4|usemtl ldraw_36|f 5 6 7"
				+ "|usemtl ldraw_16|f 11 10 9 8|usemtl ldraw_36|f 14 13 12", lines(write(false, false), "v ", false));
	}

	@Test
	void writesAllOrUsedColours() throws Exception {
		String all = write(false, true);
		// A null part writes one newmtl block per predefined colour.
		assertEquals(LDICColor.getPredefinedColors().size(), all.split("newmtl ").length - 1);
		assertTrue(all.contains("newmtl ldraw_4\nKd 0.7882 0.1020 0.0353\nd 1.0000\n"));
		assertTrue(all.contains("newmtl ldraw_36\nKd 0.7882 0.1020 0.0353\nd 0.5020\n"));
		// Only the colours the model uses: 4 and 16 from the references, 24 and 36 from inside
		// q.dat.
		assertEquals("newmtl ldraw_4|newmtl ldraw_16|newmtl ldraw_24|newmtl ldraw_36",
				lines(write(true, true), "newmtl", true));
	}
}
