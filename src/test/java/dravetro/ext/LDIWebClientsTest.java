/*
 * Runs the Rebrickable, Bricklink and OMR clients against the WebStub process and turns their
 * results into text for comparison. start points the program home at a temporary folder and
 * launches the stub, which sets the three base-URL properties the clients read. Each client call
 * takes a key, a reload flag, the shared context for colour lookups and log::add, which collects
 * messages into log. rows renders each result and its actions as one line.
 */
package dravetro.ext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dravetro.context.LDICColor;
import dravetro.context.LDIContext;
import dravetro.tools.ToolRun;

class LDIWebClientsTest {
	@TempDir
	static Path home;
	static Process stub;
	static LDIContext ctx = new LDIContext();
	/**
	 * Collects every message the clients report; the failure test reads its last entry.
	 */
	static List<String> log = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		ToolRun.home(home, false);
		stub = WebStubRun.start();
		ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
	}

	@AfterAll
	static void stop() {
		stub.destroy();
	}

	/** Each row as "description: TYPE value, ...", a part as "name colour amount". */
	static List<String> rows(List<LDIExternalActionResult> res) {
		// Each action prints its type and one distinguishing value; URLs lose their base URL or
		// host, and image URLs keep only the file name, so expectations don't depend on the stub's
		// port.
		return res.stream().map(r -> r.description + ": " + r.actions.stream().map(a -> a.getType() + " " + (
				a instanceof LDIEAPart p ? p.part + " " + p.colId + " " + p.amount
				: a instanceof LDIEABricklinkItem i ? "" + i.item
				: a instanceof LDIEABricklinkInventory i ? i.inventory
				: a instanceof LDIEARebrickableSet s ? s.set
				: a instanceof LDIEARebrickableInventory i ? i.inventory
				: a instanceof LDIEARebrickablePbg p ? p.url.replace(System.getProperty("rebrickable.url"), "")
				: a instanceof LDIEAImage i ? i.url.replaceAll(".*/", "")
				: ((LDIEAWeblink) a).url.replaceAll("^http://[^/]*", ""))).collect(Collectors.joining(", ")))
				.toList();
	}

	@Test
	void rebrickableReadsSetsOneSetAndInventoryWithLDrawNumbersAndColours() {
		// A quick-search hit carries an RB_SET action that can load the set, whereas searchSet
		// below returns the set with inventory and PBG actions instead.
		assertEquals(List.of("[RB] 1000-1 Small Wall (2020, 12 parts): RB_SET 1000-1, URL_WEB /sets/1000-1/, URL_IMAGE 1000-1.png"),
				rows(LDIRebrickable.quickSearch("wall", false, ctx, log::add)));
		assertEquals(List.of("[RB] 1002-1 Tower (2022, 14 parts): URL_WEB /sets/1002-1/, URL_IMAGE 1002-1.png, "
				+ "RB_INVENTORY 1002-1, RB_PBG /sets/1002-1/ldcad.pbg"), rows(LDIRebrickable.searchSet("1002-1", false, ctx, log::add)));
		// Inventory rows carry a PART action with the LDraw file name, a context colour id and the
		// quantity.
		assertEquals(List.of("3001 Brick 2 x 4, White x8: PART 3001.dat 15 8, URL_IMAGE 3001.png",
				"3004 Brick 1 x 2, Red x4: PART 3004.dat 4 4, URL_IMAGE 3004.png",
				"3003 Brick 2 x 2, Dark Bluish Gray x2: PART 3003.dat 72 2, URL_IMAGE 3003.png"),
				rows(LDIRebrickable.getInventory("1002-1", false, ctx, log::add)));
		// In 1000-1 the spare row follows the regular ones at index 3 and is marked "(spare)".
		assertEquals("3004 Brick 1 x 2, White x1 (spare): PART 3004.dat 15 1, URL_IMAGE 3004.png",
				rows(LDIRebrickable.getInventory("1000-1", false, ctx, log::add)).get(3));
	}

	@Test
	void bricklinkReadsItemsAndInventoryCategoriesWithColoursByBlidHint() {
		// A set hit (BL S) gets a Bricklink item id, a catalogue link and an inventory action; a
		// part hit (BL P) gets a PART with colour 16 and amount 1 instead.
		assertEquals(List.of("[BL S] 1001-1 Racer: BL_ITEM 5002, URL_WEB /v2/catalog/catalogitem.page?id=5002, BL_INVENTORY 1001-1"),
				rows(LDIBricklink.quickSearch("racer", false, ctx, log::add)));
		assertEquals(List.of("[BL P] 3003 Brick 2 x 2: BL_ITEM 6002, URL_WEB /v2/catalog/catalogitem.page?id=6002, PART 3003.dat 16 1"),
				rows(LDIBricklink.fullSearch("2 x 2", false, ctx, log::add)));
		assertEquals(List.of("[BL P] 3001 Brick 2 x 4: BL_ITEM 6001, URL_WEB /v2/catalog/catalogitem.page?id=6001, PART 3001.dat 16 1, "
				+ "URL_IMAGE 3001.png"), rows(LDIBricklink.getCatalogItem(6001, false, ctx, log::add)));
		List<String> regular = List.of("3641 Tyre 4/50 x 4, Black x4: URL_WEB /v2/catalog/catalogitem.page?P=3641, PART 3641.dat 0 4",
				"3001 Brick 2 x 4, Yellow x2: URL_WEB /v2/catalog/catalogitem.page?P=3001, PART 3001.dat 14 2",
				"3003 Brick 2 x 2, Black x1: URL_WEB /v2/catalog/catalogitem.page?P=3003, PART 3003.dat 0 1");
		// The first flag true keeps only regular entries; false returns the same three first and
		// then the alternate one.
		assertEquals(regular, rows(LDIBricklink.getInventory("1001-1", true, false, ctx, log::add)));
		List<String> all = rows(LDIBricklink.getInventory("1001-1", false, false, ctx, log::add));
		assertEquals(regular, all.subList(0, 3));
		assertEquals(List.of("3003 Brick 2 x 2, Yellow x1 (alternate): URL_WEB /v2/catalog/catalogitem.page?P=3003, PART 3003.dat 14 1"),
				all.subList(3, 4));
		// Of inventory 1002-1 only the third row's PART is compared: its colour resolves to
		// context colour 72.
		assertEquals("PART 3003.dat 72 2", rows(LDIBricklink.getInventory("1002-1", true, false, ctx, log::add)).get(2).replaceAll(".*, ", ""));
	}

	@Test
	void omrReadsAModelFileRowPerSet() {
		assertEquals(List.of("[OMR] 1001-1 Racer (2021): 1001-1 - Racer.mpd: URL_WEB /omr/files/1001-1%20-%20Racer.mpd, URL_IMAGE 1001-1.png"),
				rows(LDILDraw.searchOMR("Racer", false, ctx, log::add)));
		// A search with no match gives an empty list, while a failed request gives null.
		assertEquals(List.of(), LDILDraw.searchOMR("Tower", false, ctx, log::add));
	}

	@Test
	void failedRequestGivesNoRowsAndALogLineAndCachedDocumentsServeUnlessReloaded() {
		log.clear();
		// A missing document surfaces as java.io.FileNotFoundException, quoted in the last log
		// line together with the full request URL.
		assertNull(LDIRebrickable.searchSet("9999-1", false, ctx, log::add));
		assertTrue(log.get(log.size() - 1).startsWith("web request failed: " + System.getProperty("rebrickable.url")
				+ "/api/v3/lego/sets/9999-1/: java.io.FileNotFoundException"), log.toString());
		// This first call fetches from the stub and leaves the answer cached.
		assertEquals(1, LDIBricklink.quickSearch("wall", false, ctx, log::add).size());
		String url = System.getProperty("bricklink.url");
		// Port 1 on the loopback address is expected to refuse connections, so only cached answers
		// can succeed.
		System.setProperty("bricklink.url", "http://127.0.0.1:1");
		try {
			// With reload false the cached answer is served and no request is made.
			assertEquals(1, LDIBricklink.quickSearch("wall", false, ctx, log::add).size());
			// Reload true forces a request, which fails: the result is null and the log names the
			// unreachable URL.
			assertNull(LDIBricklink.quickSearch("wall", true, ctx, log::add));
			assertTrue(log.get(log.size() - 1).startsWith("web request failed: http://127.0.0.1:1/"), log.toString());
		} finally {
			// Restored in finally so later tests still reach the stub, whatever fails here.
			System.setProperty("bricklink.url", url);
		}
	}
}
