package dravetro.context;

import java.util.List;

import dravetro.base.LDILogger;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * A source of library parts, such as a folder or a zip archive.
 */
public abstract class LDICPartSource {
	public final LDrawPartOrigin origin;

	protected LDICPartSource(LDrawPartOrigin origin) {
		this.origin = origin;
	}

	/**
	 * The type name written to the context file.
	 */
	public abstract String getType();

	/**
	 * Where the parts are, e.g. a path.
	 */
	public abstract String getDest();

	/**
	 * Adds the header of every part file of this source to the list.
	 */
	public abstract void addAllPartHeaders(List<LDrawPart> list, LDILogger logger);

	/**
	 * Returns the part for a reference name, or <code>null</code> when this source has none.
	 */
	public abstract LDrawPart getPart(String name, LDILogger logger);
}
