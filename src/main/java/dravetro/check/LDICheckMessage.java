/*
 * Holds one marker text with its severity, its line and its reference path, and finds the highest
 * severity that applies to a given path.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;

public class LDICheckMessage {
	public static final int L_HARD_ERROR= 4;
	public static final int L_SOLV_ERROR= 3;
	public static final int L_WARNING    = 2;
	public static final int L_HINT       = 1;
	public static final int L_OK         = 0;
			
	public final String message;
	public final int  level;
	public final LDrawLine line;
	public final ArrayList<LDrawLinePartRef> path;
	
	public LDICheckMessage(String imessage, int ilevel, LDrawLine iline, ArrayList<LDrawLinePartRef> ipath) {
		message = imessage; level = ilevel; line = iline; path = ipath;
	}

	public static int getMaxErrorLevel(List<LDICheckMessage> list, ArrayList<LDrawLinePartRef> path) {
		int max = 0;
		if (list != null) {
			for (LDICheckMessage m : list) {				
				if (m.level > max) {
					boolean other = false;
					if (m.path != null && path != null) {
						for (int i = 0; i < m.path.size() && i < path.size(); i++) {
							if (m.path.get(i).lineNr != path.get(i).lineNr) { other = true; break; }
						}
					}
					if (!other) { max = m.level; }
				}
			}
		}
		return max;
	}
}
