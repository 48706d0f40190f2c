package dravetro.ext;

/**
 * An image to load from a URL.
 */
public class LDIEAImage extends LDIExternalAction {
	public final String url;

	public LDIEAImage(String url) {
		this.url = url;
	}

	@Override
	public LDIExternalActionType getType() {
		return LDIExternalActionType.URL_IMAGE;
	}
}
