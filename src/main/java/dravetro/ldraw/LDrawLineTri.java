package dravetro.ldraw;

/**
 * A type 3 line: a triangle.
 */
public class LDrawLineTri extends LDrawLine {
	public int color;
	public LDrawPoint p1, p2, p3;

	public LDrawLineTri(LDrawPart owner, int lineNr, String source, int color, LDrawPoint p1, LDrawPoint p2,
			LDrawPoint p3) {
		super(owner, lineNr, source);
		this.color = color;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineTri(newOwner, newLineNr, source, color, p1, p2, p3);
	}
}
