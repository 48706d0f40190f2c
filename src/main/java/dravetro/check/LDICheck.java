/*
 * Base type for the checks. Each check exposes its state, short and long report text, a solver
 * list and optional per-line markers, which default to null.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;

public abstract class LDICheck {
	public abstract LDICheckState getState();
	public abstract String getShortResult();
	public abstract String getLongResult();
	public abstract List<LDICheckSolve> getSolver();
	public HashMap<LDrawLine, ArrayList<LDICheckMessage>> getPartErrors() { return null; }
	
	/**
	 * Creates the map when given null and returns it, so callers must store the result, as in
	 * partErrors = addPartError(...). Messages for the same line collect in one list.
	 */
	public static HashMap<LDrawLine, ArrayList<LDICheckMessage>> addPartError(HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors,
			LDrawLine ref, ArrayList<LDrawLinePartRef> path, String message, int level) {
		if (partErrors == null) { partErrors = new HashMap<LDrawLine, ArrayList<LDICheckMessage>>(); }
		ArrayList<LDICheckMessage> msg = partErrors.get(ref);
		if (msg == null) {
			msg = new ArrayList<LDICheckMessage>();
			partErrors.put(ref, msg);
		}
		msg.add(new LDICheckMessage(message, level, ref, path));
		return partErrors;
	}	
}
