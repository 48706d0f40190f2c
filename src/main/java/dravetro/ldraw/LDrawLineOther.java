package dravetro.ldraw;

/**
 * A line kept as text only: comments, meta commands and blank lines.
 */
public class LDrawLineOther extends LDrawLine {

	public LDrawLineOther(LDrawPart owner, int lineNr, String source) {
		super(owner, lineNr, source);
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		LDrawLine res = new LDrawLineOther(newOwner, newLineNr, source);
		res.headerKey = headerKey;
		return res;
	}
}
