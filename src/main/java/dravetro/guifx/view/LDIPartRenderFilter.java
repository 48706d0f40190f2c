/*
 * Declares callbacks that decide, per part reference and per line, whether to show it, report when
 * a shown part has finished, and supply a color id from part and parent colors and an error level.
 */
package dravetro.guifx.view;

import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;

public interface LDIPartRenderFilter {
	boolean isPartToShow(LDrawLinePartRef ref, String partName, int partColId, int parentColId, int errorLevel);
	void shownPartFinished(LDrawLinePartRef ref, String partName, int partColId, int parentColId);
	boolean isPrimToShow(LDrawLine line, int partColId, int parentColId, int errorLevel);
	int overwriteColor(LDrawLine line, int partColId, int parentColId, int errorLevel);
}
