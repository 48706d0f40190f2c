package dravetro.ldraw;

import java.util.HashMap;

/**
 * A meta line with "[key=value]" options, such as "0 !LDCAD GENERATED [master=x.dat]".
 */
public class LDrawLineParMeta extends LDrawLine {
	public final String system;
	public final String type;
	public final HashMap<String, String> options;

	public LDrawLineParMeta(LDrawPart owner, int lineNr, String source, String system, String type,
			HashMap<String, String> options) {
		super(owner, lineNr, source);
		this.system = system;
		this.type = type;
		this.options = options;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineParMeta(newOwner, newLineNr, source, system, type, options);
	}
}
