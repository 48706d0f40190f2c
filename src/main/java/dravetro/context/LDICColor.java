/*
 * Builds colour objects from the colour lines of a bundled colour table, packing face and edge
 * colours into ARGB ints. Hint lines that come before a colour line are gathered and attached to
 * that colour, and then a fresh list starts for the next one.
 */
package dravetro.context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLineColor;
import dravetro.ldraw.LDrawLineColorHint;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * An LDraw colour: its id, name, face and edge colour (ARGB) and its hints.
 */
public class LDICColor {
	private static final String PREDEFINED = "colors.ldr"; //$NON-NLS-1$

	public final int id;
	public final String name;
	public final int argbFace;
	public final int argbEdge;
	/**
	 * The hints given before the colour line, <code>null</code> when none.
	 */
	public final List<LDICColorHint> hints;

	private LDICColor(LDrawLineColor line, List<LDICColorHint> hints) {
		int alpha = 0xFF, face = 0, edge = 0;
		// Each token is looked at together with the one after it as a possible key and value, so
		// "VALUE #FF0000 EDGE #333333" sets both colours. The bound stops before the last token,
		// which has no value after it.
		for (int i = 0; i + 1 < line.rest.length; i++) {
			String value = line.rest[i + 1];
			switch (line.rest[i].toUpperCase()) {
				case "VALUE": //$NON-NLS-1$
					face = parseRgb(value);
					break;
				case "EDGE": //$NON-NLS-1$
					edge = parseRgb(value);
					break;
				case "ALPHA": //$NON-NLS-1$
					alpha = Integer.parseInt(value);
					break;
			}
		}
		this.id = line.code;
		this.name = line.name;
		// Alpha defaults to 255, so without ALPHA the face is opaque; for example, VALUE #FF0000
		// ALPHA 128 gives 0x80FF0000. The edge is always opaque.
		this.argbFace = alpha << 24 | face;
		this.argbEdge = 0xFF000000 | edge;
		this.hints = hints;
	}

	private static int parseRgb(String value) {
		// Only "#RRGGBB" hex is read; any other value yields 0, which is black.
		return value.startsWith("#") ? Integer.parseInt(value.substring(1), 16) : 0; //$NON-NLS-1$
	}

	/**
	 * Returns the colours of the program's colour table, in file order.
	 */
	public static List<LDICColor> getPredefinedColors() {
		ArrayList<LDICColor> res = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				LDICColor.class.getResourceAsStream(PREDEFINED), StandardCharsets.UTF_8))) {
			LDrawPart part = LDrawFiles.parseDef(PREDEFINED, reader, LDrawPartOrigin.SELF, null);
			ArrayList<LDICColorHint> hints = new ArrayList<>();
			for (LDrawLine line: part.content) {
				if (line instanceof LDrawLineColorHint) {
					hints.add(new LDICColorHint(((LDrawLineColorHint) line).key, ((LDrawLineColorHint) line).value));
				} else if (line instanceof LDrawLineColor) {
					// An empty hint list is stored as null, and hints after the last colour line
					// are not used.
					res.add(new LDICColor((LDrawLineColor) line, hints.isEmpty() ? null : hints));
					hints = new ArrayList<>();
				}
			}
		} catch (IOException e) {
			// On a read failure, the colours gathered so far are still returned.
			e.printStackTrace();
		}
		return res;
	}
}
