package dravetro.ldraw;

/**
 * A type 5 line: an optional edge between p1 and p2 with the control points p3 and p4.
 */
public class LDrawLineAuxLine extends LDrawLine {
	public int color;
	public LDrawPoint p1, p2, p3, p4;

	public LDrawLineAuxLine(LDrawPart owner, int lineNr, String source, int color, LDrawPoint p1, LDrawPoint p2,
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
		return new LDrawLineAuxLine(newOwner, newLineNr, source, color, p1, p2, p3, p4);
	}
}
