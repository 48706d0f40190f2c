package dravetro.check;

import static dravetro.check.LDICheckState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

import dravetro.context.LDICColor;
import dravetro.context.LDICPDir;
import dravetro.context.LDIContext;
import dravetro.data.LDIDFile;
import dravetro.data.LDIDPartList;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.tools.ToolRun;

class LDICheckTest {
	static LDIContext ctx() {
		LDIContext ctx = new LDIContext();
		ctx.addSource(new LDICPDir(ToolRun.LIBRARY, LDrawPartOrigin.OFFICIAL));
		ctx.addSource(new LDICPDir(ToolRun.UNOFFICIAL, LDrawPartOrigin.UNOFFICIAL));
		ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
		ctx.setDefaultAuthor("Fixer");
		return ctx;
	}

	static LDICheckState state(BiFunction<LDIContext, LDrawPart, LDICheck> check, String name, String... lines) throws Exception {
		return check.apply(ctx(), LDrawFiles.parseDef(name, new BufferedReader(new StringReader(
				String.join("\n", lines))), LDrawPartOrigin.SELF, null)).getState();
	}

	static boolean offersFix(LDICheck c) {
		return c.getSolver() != null && c.getSolver().stream().anyMatch(LDICheckSolve::isFix);
	}

	@Test
	void statesCombineToTheWorse() {
		assertEquals(ERROR, WARN.combine(ERROR));
		assertEquals(WARN, WARN.combine(HINT));
		assertEquals(OK, IGN.combine(OK));
		assertEquals("ign ok hint warn error", IGN + " " + OK + " " + HINT + " " + WARN + " " + ERROR);
	}

	@Test
	void newChecksRateFilesAndLists() throws Exception {
		String ref = "1 16 0 0 0 1 0 0 0 1 0 0 0 1 ";
		assertEquals(OK, state(LDICAuthor::new, "a.ldr", "0 A", "0 Author: X", "0 Author:"));
		assertEquals(WARN, state(LDICAuthor::new, "a.ldr", "0 A", "0 Author: X", "0 author: Y"));
		assertEquals(ERROR, state(LDICAuthor::new, "a.mpd", "0 FILE a.ldr", "0 Author: X", "0 FILE b.ldr", "0 Author:"));
		assertEquals(OK, state(LDICSubfilesUnique::new, "a.mpd", "0 FILE a.ldr", "0 FILE s/b.ldr", "0 FILE c.ldr"));
		assertEquals(ERROR, state(LDICSubfilesUnique::new, "a.mpd", "0 FILE a.ldr", "0 FILE s/b.ldr", "0 FILE S\\B.LDR"));
		assertEquals(OK, state(LDICSubfilesUsed::new, "a.mpd", "0 FILE a.ldr", ref + "b.ldr", "0 FILE c.ldr",
				"0 FILE b.ldr", ref + "C.LDR"));
		assertEquals(WARN, state(LDICSubfilesUsed::new, "a.mpd", "0 FILE a.ldr", ref + "b.ldr", "0 FILE c.ldr", ref + "b.ldr",
				"0 FILE b.ldr"));
		assertEquals(OK, state(LDICBfcs::new, "a.mpd", "0 FILE a.ldr", "0 FILE b.dat", "0 BFC CERTIFY CCW"));
		assertEquals(HINT, state(LDICBfcs::new, "b.dat", "0 BFC CERTIFY CW"));
		assertEquals(WARN, state(LDICBfcs::new, "a.mpd", "0 FILE a.ldr", "0 FILE b.dat", "0 BFC NOCERTIFY"));
		assertEquals(OK, state(LDICDispensableMeta::new, "a.ldr", "0 STEP", ref + "b.dat", "0 STEP", "0 ROTSTEP 0 90 0 ABS",
				ref + "b.dat", "0 PRINTER"));
		assertEquals(HINT, state(LDICDispensableMeta::new, "a.ldr", ref + "b.dat", "0 STEP", "", "0 STEP", ref + "b.dat"));
		assertEquals(HINT, state(LDICDispensableMeta::new, "a.mpd", "0 FILE a.ldr", ref + "b.dat", "0 STEP", "", "0 FILE b.ldr"));
		assertEquals(HINT, state(LDICDispensableMeta::new, "a.ldr", "0 write note"));
		assertEquals(OK, state(LDICRubberColor::new, "a.ldr", "1 999 0 0 0 1 0 0 0 1 0 0 0 1 3641.dat")); // unknown colour

		LDIContext ctx = ctx();
		String[][] lots = { { "3001.dat", "4", "2", "ok" }, { "3001a.dat", "4", "2", "warn" }, { "3001.dat", "16", "2", "warn" },
				{ "3001.dat", "999", "1", "warn" }, { "", "4", "1", "error" }, { "x.dat", "4", "1", "error" },
				{ "3001.dat", "4", "0", "error" } };
		for (String[] lot: lots) {
			LDIDPartList pl = new LDIDPartList("list");
			pl.addPart(lot[0], Integer.parseInt(lot[1]), Integer.parseInt(lot[2]), LDrawPartOrigin.UNRESOLVED, false);
			LDICPartList c = new LDICPartList(ctx, pl);
			assertEquals(lot[3], c.getState().toString(), String.join(",", lot));
			assertEquals(lot[3].equals("ok"), c.getSolver() == null);
		}
	}

	/**
	 * Applies the fixes of each check in LDICAll's order; the check run again offers no fix.
	 */
	@Test
	void eachFixRemovesItsFindingAndRepeatedAllLeavesNoFix() {
		LDIContext ctx = ctx();
		String faults = ToolRun.MODELS + "/1000 - faults.mpd";
		LDrawPart part = new LDIDFile(faults, null).getPart(ctx);
		List<BiFunction<LDIContext, LDrawPart, LDICheck>> checks = List.of(LDICFiletype::new, LDICMovedParts::new,
				LDICReferences::new, LDICAuthor::new, LDICLicenses::new, LDICSubfilesUnique::new, LDICSubfilesUsed::new,
				LDICFilenameOMR::new, LDICFilenameGivenname::new, LDICRubberColor::new, LDICBfcs::new,
				LDICMirroredParts::new, LDICDispensableMeta::new, LDICHeader::new, LDICInlinedOfficial::new);
		ArrayList<String> fixed = new ArrayList<>();
		for (BiFunction<LDIContext, LDrawPart, LDICheck> check: checks) {
			LDICheck c = check.apply(ctx, part);
			if (c.getSolver() != null)
				for (LDICheckSolve s: c.getSolver())
					if (s.isFix() && s.fix() > 0)
						fixed.add(s.acronym);
			assertFalse(offersFix(check.apply(ctx, part)), c.getClass().getSimpleName());
		}
		assertEquals(List.of("Moved", "Unoffical", "Rem.Unr.Refs.", "Author", "License", "Unused", "Rename", "Names", "Header"), fixed);

		part = new LDIDFile(faults, null).getPart(ctx);
		LDICheckSolve repeated = new LDICAll(ctx, part).getSolver().get(0);
		assertEquals("Repeated-All", repeated.acronym);
		assertTrue(repeated.fix() > 0);
		LDICAll after = new LDICAll(ctx, part);
		assertFalse(offersFix(after), after.getShortResult());
		assertEquals("part 3003.dat reference in 1000 - faults.ldr is mirrored in line 9\n"
				+ "part 1000 - faults.ldr has STEP after another step in line 11\n"
				+ "part 1000 - faults.ldr ends with STEP in line 13\n", after.getLongResult());
	}
}
