package dravetro.ext;

/**
 * An action offered by a web search result.
 */
public abstract class LDIExternalAction {
	public abstract LDIExternalActionType getType();
}
