package dravetro.ldraw;

/**
 * A "0 !COLOUR name CODE n ..." line; <code>rest</code> holds the words after the code.
 */
public class LDrawLineColor extends LDrawLine {
	public final String name;
	public final int code;
	public final String[] rest;

	public LDrawLineColor(LDrawPart owner, int lineNr, String source, String name, int code, String[] rest) {
		super(owner, lineNr, source);
		this.name = name;
		this.code = code;
		this.rest = rest;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineColor(newOwner, newLineNr, source, name, code, rest);
	}
}
