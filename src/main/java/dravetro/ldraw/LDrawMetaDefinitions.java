package dravetro.ldraw;

/**
 * LDraw specific utilities and definitions.
 * <p>
 * This class provides some utility functions for parsed LDraw line meta data.
 */
public class LDrawMetaDefinitions {
    /**
     * Name of parameter system.
     */
    public static final String META_PARAMSYS  = "!DRAVETRO";

    /**
     * Parameter: part source.
     */
    public static final String MPAR_PARTSOURCE = "PART_SOURCE";
    /**
     * Parameter: web caching.
     */
    public static final String MPAR_WEBCACHE =   "WEB_CACHE";
    /**
     * Parameter: default author.
     */
    public static final String MPAR_DEFAUTHOR =  "DEF_AUTHOR";
    /**
     * Parameter: default number of threads.
     */
    public static final String MPAR_THREADS =    "THREADS";
    /**
     * Parameter: data item.
     */
    public static final String MPAR_DATAITEM =   "DATA_ITEM";
    /**
     * Parameter: data list.
     */
    public static final String MPAR_DATALIST =   "DATA_LIST";
    /**
     * Parameter: internal color assignment.
     */
    public static final String MPAR_INTCOLORS =  "INT_COLORS";
    /**
     * Parameter: instructions.
     */
    public static final String MPAR_INSTR =      "INSTR";
    /**
     * Parameter: instructions shortcut.
     */
    public static final String MPAR_INSTRSC =    "INSTRSC";
    /**
     * Parameter: instructions command.
     */
    public static final String MPAR_INSTRCMD =   "INSTRCMD";
    /**
     * Parameter: instructions directory.
     */
    public static final String MPAR_INSTRDIR =   "INSTRDIR";

    /**
     * Parameter key type.
     */
    public static final String MPKEY_TYPE =      "type";
    /**
     * Parameter key destination.
     */
    public static final String MPKEY_DEST =      "dest";
    /**
     * Parameter key origin.
     */
    public static final String MPKEY_ORIGIN =    "origin";
    /**
     * Parameter key color id.
     */
    public static final String MPKEY_COLID =     "colId";
    /**
     * Parameter key amount.
     */
    public static final String MPKEY_AMOUNT =    "amount";
    /**
     * Parameter key source.
     */
    public static final String MPKEY_SOURCE =    "source";
    /**
     * Parameter key data.
     */
    public static final String MPKEY_DATA =      "data";
    /**
     * Parameter key max.
     */
    public static final String MPKEY_MAX =       "max";

    /**
     * Known meta elements containing part references.
     */
    public static final String[][] META_PARTREF = {
        {META_PARAMSYS, MPAR_DATALIST, MPKEY_SOURCE},
        {"!LDCAD", "GENERATED", "master"},
        {"!LDCAD", "PATH_CAP", "part"},
        {"!LDCAD", "PATH_SKIN", "donPart"},
        {"!LDCAD", "PATH_LENGTH", "partName"},
        {"!LDCAD", "SPRING_CAP", "part"},
        {"!LDCAD", "SNAP_INCL", "ref"}
    };

    /**
     * Checks if the given meta element contains a part reference and provides that reference if yes.
     *
     * @param meta  the meta element to test
     * @return the contained reference or <code>null</code>
     */
    public static String getFirstPartRefInMeta (LDrawLineParMeta meta) {
        // Each row is {system, type, option key}. System and type are compared exactly, and
        // parseDef upper-cases both before passing them to LDrawLineParMeta, so the first two
        // columns must stay upper-case. The option key is looked up as written, because
        // getLDrawParOptions keeps the case of keys. Each system and type pair occurs only once,
        // so the first matching row decides. The result is null when no row matches, when the
        // option is absent, or when it was given without "=value".
        for (String[] chk: META_PARTREF)
            if (chk[0].equals(meta.system) &&
                chk[1].equals(meta.type)) {
                    // is
                    return meta.options.get(chk[2]);
                }
        // none
        return null;
    }
}
