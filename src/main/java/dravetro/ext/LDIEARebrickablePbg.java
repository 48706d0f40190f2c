package dravetro.ext;

/**
 * A Rebrickable part-bin (PBG) file to download.
 */
public class LDIEARebrickablePbg extends LDIExternalAction {
	public final String url;

	public LDIEARebrickablePbg(String url) {
		this.url = url;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.RB_PBG;
	}
}
