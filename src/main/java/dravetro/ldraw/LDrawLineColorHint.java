package dravetro.ldraw;

/**
 * A colour hint line such as "0 // LEGOID 21 - Bright Red".
 */
public class LDrawLineColorHint extends LDrawLine {
	public final String key;
	public final String value;

	public LDrawLineColorHint(LDrawPart owner, int lineNr, String source, String key, String value) {
		super(owner, lineNr, source);
		this.key = key;
		this.value = value;
	}

	@Override
	public LDrawLine copy(LDrawPart newOwner, int newLineNr) {
		return new LDrawLineColorHint(newOwner, newLineNr, source, key, value);
	}
}
