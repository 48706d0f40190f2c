package dravetro.ldraw;

/**
 * Header fields a line can hold.
 */
public enum LDrawLineHeaderKey {
	FILE, NAME, AUTHOR, DESCRIPTION
}
