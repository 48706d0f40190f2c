package dravetro.ext;

/**
 * The kinds of action a web search result offers.
 */
public enum LDIExternalActionType {
	URL_IMAGE, URL_WEB, PART, BL_ITEM, BL_INVENTORY, RB_SET, RB_PBG, RB_INVENTORY
}
