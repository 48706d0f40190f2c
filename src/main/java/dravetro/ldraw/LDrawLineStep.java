package dravetro.ldraw;

/**
 * A "0 STEP" or "0 ROTSTEP ..." line.
 */
public class LDrawLineStep extends LDrawLine {
	public enum StepType { NORMAL, ROT_REL, ROT_ADD, ROT_ABS, ROT_END }

	public final StepType type;
	/**
	 * The rotation angles, <code>null</code> for NORMAL and ROT_END.
	 */
	public final LDrawPoint rotation;

	public LDrawLineStep(LDrawPart owner, int lineNr, String source, StepType type, LDrawPoint rotation) {
		super(owner, lineNr, source);
		this.type = type;
		this.rotation = rotation;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineStep(newOwner, newLineNr, source, type, rotation);
	}
}
