package dravetro.ldraw;

/**
 * A "0 BFC ..." line with its command words.
 */
public class LDrawLineBfcCmd extends LDrawLine {
	private final String[] cmds;

	public LDrawLineBfcCmd(LDrawPart owner, int lineNr, String source, String[] cmds) {
		super(owner, lineNr, source);
		this.cmds = cmds;
	}

	public boolean isCw() {
		return has("CW"); //$NON-NLS-1$
	}

	public boolean isCcw() {
		return has("CCW"); //$NON-NLS-1$
	}

	public boolean isInvertNext() {
		return has("INVERTNEXT"); //$NON-NLS-1$
	}

	private boolean has(String cmd) {
		for (String c: cmds)
			if (c.equalsIgnoreCase(cmd))
				return true;
		return false;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineBfcCmd(newOwner, newLineNr, source, cmds);
	}
}
