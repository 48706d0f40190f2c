package dravetro.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawLineTri;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.ldraw.LDrawPoint;

class LDIWorkerTest {

	/** Walks the model's sub-files by name and records each triangle. */
	static List<String> walk(String mpd, int colId) throws Exception {
		LDrawPart main = LDrawFiles.parseDef("t.mpd", new BufferedReader(new StringReader(mpd)), LDrawPartOrigin.SELF, null);
		ArrayList<String> res = new ArrayList<>();
		LDIWorker w = new LDIWorker() {
			@Override
			public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
				for (LDrawPart sub: main.subParts)
					if (sub.givenFilename.equals(partName))
						return sub;
				return null;
			}

			@Override
			public void handleTri(LDrawLineTri tri, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, int colId, int pcol) {
				res.add(colId + "/" + pcol + " " + (int) t1.x + "," + (int) t1.y + "," + (int) t1.z + (getFaceInvertion() ? " inv" : ""));
			}
		};
		w.work(main, dravetro.ldraw.LDrawMatrix.ID, colId);
		return res;
	}

	@Test
	void handsOutTransformedPointsAndResolvedColours() throws Exception {
		List<String> tris = walk(String.join("\n",
				"0 FILE main.ldr",
				"1 4 100 0 0 0 0 1 0 1 0 -1 0 0 mid.ldr",
				"1 16 0 0 0 1 0 0 0 1 0 0 0 1 mid.ldr",
				"0 FILE mid.ldr",
				"1 16 0 10 0 2 0 0 0 2 0 0 0 2 leaf.dat",
				"1 24 0 0 0 1 0 0 0 1 0 0 0 1 mid.ldr",
				"0 FILE leaf.dat",
				"3 16 1 2 3 0 0 0 1 0 0",
				"3 2 1 2 3 0 0 0 1 0 0"), 7);
		// leaf point (1,2,3) scaled by 2 and moved by (0,10,0) gives (2,14,6); the main reference
		// turns it to (6,14,-2) and moves it by (100,0,0); 16 takes the colour of the referencing line
		assertEquals(List.of("16/4 106,14,-2", "2/4 106,14,-2", "16/7 2,14,6", "2/7 2,14,6"), tris);
	}

	@Test
	void invertsFacesForInvertNextCwAndMirroring() throws Exception {
		String leaves = String.join("\n",
				"0 FILE ccw.dat", "0 BFC CERTIFY CCW", "3 16 1 0 0 0 1 0 0 0 1",
				"0 FILE cw.dat", "0 BFC CERTIFY CW", "3 16 1 0 0 0 1 0 0 0 1");
		assertEquals(List.of("16/16 1,0,0", "16/16 1,0,0 inv"), walk(String.join("\n",
				"0 FILE main.ldr",
				"1 16 0 0 0 1 0 0 0 1 0 0 0 1 ccw.dat",
				"1 16 0 0 0 1 0 0 0 1 0 0 0 1 cw.dat", leaves), 16));
		assertEquals(List.of("16/16 1,0,0 inv", "16/16 1,0,0"), walk(String.join("\n",
				"0 FILE main.ldr",
				"0 BFC INVERTNEXT",
				"1 16 0 0 0 1 0 0 0 1 0 0 0 1 ccw.dat",
				"1 16 0 0 0 1 0 0 0 1 0 0 0 1 ccw.dat", leaves), 16));
		assertEquals(List.of("16/16 -1,0,0 inv", "16/16 -1,0,0"), walk(String.join("\n",
				"0 FILE main.ldr",
				"1 16 0 0 0 -1 0 0 0 1 0 0 0 1 ccw.dat",
				"0 BFC INVERTNEXT",
				"1 16 0 0 0 -1 0 0 0 1 0 0 0 1 ccw.dat", leaves), 16));
	}
}
