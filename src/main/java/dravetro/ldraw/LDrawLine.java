package dravetro.ldraw;

/**
 * One line of an LDraw file in memory, keeping its source text.
 */
public abstract class LDrawLine {
	/**
	 * The main part of the file this line was read from.
	 */
	public LDrawPart owner;
	/**
	 * Line number in the file, counted from 1; edits renumber it.
	 */
	public int lineNr;
	/**
	 * The (trimmed) text of the line, as written back.
	 */
	public String source;
	/**
	 * Header field this line holds, or <code>null</code>.
	 */
	public LDrawLineHeaderKey headerKey;

	public LDrawLine(LDrawPart owner, int lineNr, String source) {
		this.owner = owner;
		this.lineNr = lineNr;
		this.source = source;
	}

	/**
	 * Returns a line of the same kind and source for another owner and line number.
	 */
	public abstract LDrawLine copy(LDrawPart newOwner, int newLineNr);
}
