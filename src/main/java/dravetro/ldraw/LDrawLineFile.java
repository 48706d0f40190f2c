package dravetro.ldraw;

/**
 * A "0 FILE name" line.
 */
public class LDrawLineFile extends LDrawLine {
	public final String filename;

	public LDrawLineFile(LDrawPart owner, int lineNr, String source, String filename) {
		super(owner, lineNr, source);
		this.filename = filename;
		this.headerKey = LDrawLineHeaderKey.FILE;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineFile(newOwner, newLineNr, source, filename);
	}
}
