package dravetro.ldraw;

/**
 * A type 1 line: a reference to another part, placed by a matrix.
 */
public class LDrawLinePartRef extends LDrawLine {
	public int color;
	public LDrawMatrix trans;
	/**
	 * The twelve numbers as written.
	 */
	public String transSource;
	public String refname;

	public LDrawLinePartRef(LDrawPart owner, int lineNr, String source, int color, LDrawMatrix trans,
			String transSource, String refname) {
		super(owner, lineNr, source);
		this.color = color;
		this.trans = trans;
		this.transSource = transSource;
		this.refname = refname;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLinePartRef(newOwner, newLineNr, source, color, trans, transSource, refname);
	}
}
