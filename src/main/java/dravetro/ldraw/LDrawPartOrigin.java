package dravetro.ldraw;

/**
 * Possible part types when searching for a filename.
 */
public enum LDrawPartOrigin {
	/**
	 * Official library
	 */
	OFFICIAL("ofc", "official", //$NON-NLS-1$ //$NON-NLS-2$
			"part loaded from a library tagged \"official\"", //$NON-NLS-1$
			0xFF00FF00),
	/**
	 * Unofficial library
	 */
	UNOFFICIAL("uno", "unofficial", //$NON-NLS-1$ //$NON-NLS-2$
			"part loaded from a library tagged \"unofficial\"", //$NON-NLS-1$
			0xFFEF8F4F),
	/**
	 * File is the one opened currently
	 */
	SELF("self", "selfcontained", //$NON-NLS-1$ //$NON-NLS-2$
			"part loaded from the specified file", //$NON-NLS-1$
			0xFF00FFFF),
	/**
	 * Temporary state, part not yet searched for
	 */
	UNRESOLVED("unrsv", "unresolved", //$NON-NLS-1$ //$NON-NLS-2$
			"part is not yet being searched for", //$NON-NLS-1$
			0xFF7F7F7F),
	/**
	 * In the current file the part couldn't be found
	 */
	MISSING("miss", "missing", //$NON-NLS-1$ //$NON-NLS-2$
			"part could not be found in the current context", //$NON-NLS-1$
			0xFFAF0000);

	/**
	 * The short name, e.g. for part reference lists
	 */
	public final String nameShort;
	/**
	 * The full name
	 */
	public final String nameFull;
	/**
	 * A short explanation text
	 */
	public final String explanation;
	/**
	 * The color used for displaying the origin
	 */
	public final int argbCol;

	private LDrawPartOrigin(String ins, String inf, String iexpl, int icolor) {
		this.nameShort = ins;
		this.nameFull = inf;
		this.explanation = iexpl;
		this.argbCol = icolor;
	}

	/**
	 * Returns the origin's short name, for use in e.g. part lists
	 */
	@Override
	public String toString() {
		// String concatenation and part lists show the short name. Full names must be read from
		// nameFull.
		return nameShort;
	}

	/**
	 * Look up origins by their short names, {@link #MISSING} if none matches
	 */
	public static LDrawPartOrigin getByShortName(String chk) {
		// Exact, case-sensitive match. Null or unknown names yield MISSING, which cannot be told
		// apart from a real "miss".
		for(LDrawPartOrigin o: values()) {
			if(o.nameShort.equals(chk)) {
				return o;
			}
		}
		return MISSING;
	}

	/**
	 * Look up origins by their full names, {@link #MISSING} if none matches
	 */
	public static LDrawPartOrigin getByFullName(String chk) {
		// Exact, case-sensitive match. Null or unknown names yield MISSING, as in the short-name
		// lookup.
		for(LDrawPartOrigin o: values()) {
			if(o.nameFull.equals(chk)) {
				return o;
			}
		}
		return MISSING;
	}
}
