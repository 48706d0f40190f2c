package dravetro.guifx.view;

import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;

/**
 * Hooks a renderer consults to decide visibility and color of each part and primitive.
 */
public interface LDIPartRenderFilter {
	public abstract boolean isPartToShow(LDrawLinePartRef libp, String name, int vx, int vy, int vz);
	public abstract void shownPartFinished(LDrawLinePartRef libp, String name, int vx, int vy);
	public abstract boolean isPrimToShow(LDrawLine coord, int vx, int vy, int vz);
	public abstract int overwriteColor(LDrawLine coord, int vx, int vy, int vz);
}
