package dravetro.ldraw;

/**
 * A type 2 line: an edge between two points.
 */
public class LDrawLineLine extends LDrawLine {
	public int color;
	public LDrawPoint p1, p2;

	public LDrawLineLine(LDrawPart owner, int lineNr, String source, int color, LDrawPoint p1, LDrawPoint p2) {
		super(owner, lineNr, source);
		this.color = color;
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineLine(newOwner, newLineNr, source, color, p1, p2);
	}
}
