/*
 * Checks how LDIDPartList merges lots that share a name and colour by adding their amounts, keeps
 * insertion order until a sort, and orders lots by colour id and then by name.
 */
package dravetro.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import dravetro.ldraw.LDrawPartOrigin;

class LDIDPartListTest {

	@Test
	void mergesLotsAndSortsByColourThenNaturalName() {
		LDIDPartList pl = new LDIDPartList("list");
		pl.addPart("3010.dat", 4, 1, LDrawPartOrigin.OFFICIAL, false);
		pl.addPart("3001.dat", 4, 2, LDrawPartOrigin.OFFICIAL, false);
		pl.addPart("3010.dat", 4, 3, LDrawPartOrigin.OFFICIAL, false);
		pl.addPart("3010.dat", 1, 1, LDrawPartOrigin.OFFICIAL, false);
		// 3010.dat in colour 4 was added twice (1 and 3), so one lot holds 4, while the colour 1
		// lot stays separate.
		assertEquals("3010.dat/4/4 3001.dat/4/2 3010.dat/1/1", lots(pl));
		pl.addPart("300.dat", 4, 1, LDrawPartOrigin.OFFICIAL, true);
		pl.addEmptyPart();
		// After the add with true the lots come out ordered by colour then name, and the empty lot
		// (no name, colour -1, amount 1) is appended last; sortParts then moves it to the front,
		// since -1 is the lowest colour.
		assertEquals("3010.dat/1/1 300.dat/4/1 3001.dat/4/2 3010.dat/4/4 /-1/1", lots(pl));
		pl.sortParts();
		assertEquals("/-1/1 3010.dat/1/1 300.dat/4/1 3001.dat/4/2 3010.dat/4/4", lots(pl));
	}

	static String lots(LDIDPartList pl) {
		return pl.getSubElements(null).stream().map(l -> l.getName() + "/" + l.getColId() + "/" + l.getAmount())
				.collect(Collectors.joining(" "));
	}
}
