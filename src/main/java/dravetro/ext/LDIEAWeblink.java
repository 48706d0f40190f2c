package dravetro.ext;

/**
 * A web page to open in the browser.
 */
public class LDIEAWeblink extends LDIExternalAction {
	public final String url;

	public LDIEAWeblink(String url) {
		this.url = url;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.URL_WEB;
	}
}
