package dravetro.ldraw;

/**
 * A type 4 line: a quadrilateral.
 */
public class LDrawLineQuad extends LDrawLine {
	public int color;
	public LDrawPoint p1, p2, p3, p4;

	public LDrawLineQuad(LDrawPart owner, int lineNr, String source, int color, LDrawPoint p1, LDrawPoint p2,
			LDrawPoint p3, LDrawPoint p4) {
		super(owner, lineNr, source);
		this.color = color;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineQuad(newOwner, newLineNr, source, color, p1, p2, p3, p4);
	}
}
