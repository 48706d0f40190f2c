package dravetro.ldraw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravetro.base.LDILogger;

/**
 * Utility functions for using {@link LDrawPart}s.
 * <p>
 * This class provides various utility functions for manipulating and establishing {@link LDrawPart}s.
 */
public class LDrawFiles {
    /**
     * Writes the given part into the given writer.
     * <p>
     * This function writes the content of the given part into the given writer.
     * If the part contains sub-parts, these are written too.
     *
     * @param part          the part to be written (or <code>null</code> for a no-op)
     * @param writer        the target writer
     * @throws IOException  in case of problems with writing
     */
    public static void writePart (LDrawPart part, PrintWriter writer) throws IOException {
        // A null part writes nothing, so a caller can pass an absent sub-part without checking it
        // first.
        if (part == null)
            return;
        // write content
        for (LDrawLine line: part.content) {
            // Each line is written from its stored source text and ends in CR LF, whatever the
            // platform's line separator is. Lines that parseDef did not store are not reproduced.
            writer.print(line.source);
            writer.print("\r\n");
        }
        // Sub-parts are written after all of the owner's lines, so the main part always comes
        // first in the output.
        if (part.subParts == null)
            return;
        // continue with sub-parts
        for (LDrawPart subPart: part.subParts)
            writePart(subPart, writer);
    }

    /**
     * Creates a new (empty) LDraw file.
     * <p>
     * This function creates a new LDraw file content and an empty {@link LDrawPart} to store this data.
     *
     * @return  the new empty part
     */
    public static LDrawPart newEmptyFile() {
        // A top-level part is its own owner. Sub-parts created by parseDef point to the main part
        // instead.
        LDrawPart part = new LDrawPart();
        part.owner = part;
        part.loadedFromFilename = "newfile.ldr";
        part.origin = LDrawPartOrigin.SELF;
        // empty file
        return part;
    }

    /**
     * Parses the given reader for LDraw content.
     * <p>
     * LDraw content is expected to be formatted according to http://www.ldraw.org/article/218.html.
     *
     * @param filename  filename to assign to the generated part
     * @param reader    the reader to read from
     * @param origin    the origin to assign to the generated part
     * @param logger    an optional logger (may be <code>null</code>) for error messages
     * @return          the parsed LDraw file as hierarchical structure
     * @throws IOException  in case of problems with reading the file content
     */
    public static LDrawPart parseDef (String filename, BufferedReader reader, LDrawPartOrigin origin, LDILogger logger)
                                                                                              throws IOException {
        // This is a full parse: every part keeps its content and steps.
        return parseDef(filename, reader, origin, logger, false);
    }

    /**
     * Parses the given reader for LDraw content.
     * <p>
     * LDraw content is expected to be formatted according to http://www.ldraw.org/article/218.html.
     * The parsing can be limited to the main header of all parts found.
     *
     * @param filename      filename to assign to the generated part
     * @param reader        the reader to read from
     * @param origin        the origin to assign to the generated part
     * @param logger        an optional logger (may be <code>null</code>) for error messages
     * @param onlyMainHeader    just receive the main header for the part, but no sub-parts
     * @return              the parsed LDraw file as hierarchical structure
     * @throws IOException in case of problems with reading the file content
     */
    public static LDrawPart parseDef (String filename, BufferedReader reader, LDrawPartOrigin origin, LDILogger logger,
                                      boolean onlyMainHeader) throws IOException {
        LDrawPart part, mainPart = null;
        String line, lowerLine;
        boolean first = true;
        boolean header = true;
        int lineNr = 0;
        Matcher m;

        // start with blank container
        mainPart = part = new LDrawPart();
        // The top-level part owns itself, as in newEmptyFile.
        part.owner = part;
        // remember given filename
        filename = filename.replace('\\', '/');
        int t = filename.lastIndexOf('/');
        if (t >= 0)
            filename = filename.substring(t + 1);
        part.loadedFromFilename = filename;
        part.origin = origin;
        // do the parsing
        nextLine:
        while ((line = reader.readLine()) != null) {
            // This check runs after the next line has been read. The line that closed the header
            // is therefore already stored, and reading stops at the line after it.
            if (!header && onlyMainHeader) {
                break;
            }
            // Numbering starts at 1 and counts blank lines too, so the numbers in log messages
            // match the lines of the source.
            ++lineNr;
            // trim line
            line = line.trim();
            // Blank lines and a bare "0" are stored so that writing the part reproduces them, and
            // they leave the header state unchanged. Because they are handled here, every later
            // line starting with '0' has at least two characters.
            if (line.length() == 0 || line.equals("0")) {
                // empty line
                part.content.add(new LDrawLineOther(mainPart, lineNr, line));
                // ignore further processing
                continue;
            }
            // A conversion failure in any branch lands in the catch below. The line is then logged
            // and not stored.
            try {
                // Type 0 lines are tried against the patterns in this fixed order, and the first
                // match wins. Anything left over is kept as a generic line, so a type 0 line is
                // only lost when a conversion fails.
                if (line.charAt(0) == '0') {
                    m = filePattern.matcher(line);
                    if (m.matches()) {
                        // The first FILE line, wherever it appears, only names the main part. Each
                        // later one starts a new sub-part, and all sub-parts go into the main
                        // part's list, never nested.
                        if (first)
                            // this was the dummy part
                            first = false;
                        else {
                            // a really new part
                            part = new LDrawPart();
                            part.owner = mainPart;
                            part.origin = LDrawPartOrigin.SELF;
                            if (mainPart.subParts == null)
                                mainPart.subParts = new ArrayList<> ();
                            mainPart.subParts.add(part);
                            // The header is reopened so that the sub-part collects its own name,
                            // author and description lines.
                            header = true;
                        }
                        // LDrawLineFile part (was already overwritten above)
                        part.givenFilename = getLDrawString(m, 1);
                        // Every line object receives mainPart, even when it is stored in a
                        // sub-part.
                        LDrawLineFile lineFile = new LDrawLineFile(mainPart, lineNr, line, part.givenFilename);
                        lineFile.headerKey = LDrawLineHeaderKey.FILE;
                        part.content.add(lineFile);
                        continue nextLine;
                    }
                    m = bfcPattern.matcher(line);
                    if (m.matches()) {
                        LDrawLineBfcCmd bfc = new LDrawLineBfcCmd(mainPart, lineNr, line,
                                getLDrawTrimmedStrings(m, 1));
                        // CW and CCW keep the header open, and any other BFC command ends it. Only
                        // CW sets isCw, and a later CCW does not clear it.
                        if (bfc.isCw() || bfc.isCcw()) {
                            // still supported
                            if (bfc.isCw()) {
                                part.isCw = true;
                            }
                            part.content.add(bfc);
                            continue nextLine;
                        } else {
                            // no more relevant BFC
                            header = false;
                        }
                        part.content.add(bfc);
                        continue nextLine;
                    }
                    m = colHintPattern.matcher(line);
                    if (m.matches()) {
                        header = false;
                        LDrawLineColorHint colorHint = new LDrawLineColorHint(mainPart, lineNr, line,
                                getLDrawString(m, 1), getLDrawString(m, 2));
                        part.content.add(colorHint);
                        continue nextLine;
                    }
                    m = colPattern.matcher(line);
                    if (m.matches()) {
                        header = false;
                        LDrawLineColor colorDef = new LDrawLineColor(mainPart, lineNr, line,
                                getLDrawString(m, 1), getLDrawColor(m, 2),
                                getLDrawTrimmedStrings(m, 3));
                        part.content.add(colorDef);
                        continue nextLine;
                    }
                    m = stepNormPattern.matcher(line);
                    if (m.matches()) {
                        header = false;
                        LDrawLineStep step = new LDrawLineStep(mainPart, lineNr, line, LDrawLineStep.StepType.NORMAL, null);
                        part.content.add(step);
                        part.steps.add(step);
                        continue nextLine;
                    }
                    m = stepRotWCoordPattern.matcher(line);
                    if (m.matches()) {
                        header = false;
                        // The pattern already limits group 4 to ABS, REL or ADD in any case. After
                        // upper-casing, the default branch is reached only if the pattern changes.
                        String typeStr = getLDrawString(m, 4).toUpperCase();
                        LDrawLineStep.StepType type;
                        switch (typeStr) {
                            case "REL":
                                type = LDrawLineStep.StepType.ROT_REL;
                                break;
                            case "ADD":
                                type = LDrawLineStep.StepType.ROT_ADD;
                                break;
                            case "ABS":
                                type = LDrawLineStep.StepType.ROT_ABS;
                                break;
                            default:
                                throw new LDrawConvertException("unknown rotation step type: " + typeStr);
                        }
                        // Groups 1 to 3 hold the rotation coordinates.
                        LDrawLineStep step = new LDrawLineStep(mainPart, lineNr, line, type, getLDrawPoint(m, 1));
                        part.content.add(step);
                        part.steps.add(step);
                        continue nextLine;
                    }
                    m = stepRotEndPattern.matcher(line);
                    if (m.matches()) {
                        header = false;
                        LDrawLineStep step = new LDrawLineStep(mainPart, lineNr, line, LDrawLineStep.StepType.ROT_END, null);
                        part.content.add(step);
                        part.steps.add(step);
                        continue nextLine;
                    }
                    m = parMetaPattern.matcher(line);
                    if (m.matches()) {
                        header = false;
                        // System and type are upper-cased here, while option keys keep their case.
                        // LDrawMetaDefinitions relies on both.
                        LDrawLineParMeta parMeta = new LDrawLineParMeta(mainPart, lineNr, line,
                                getLDrawString(m, 1).toUpperCase(), getLDrawString(m, 2).toUpperCase(),
                                getLDrawParOptions(getLDrawString(m, 3)));
                        part.content.add(parMeta);
                        continue nextLine;
                    }
                    // generic line
                    LDrawLineOther meta = new LDrawLineOther(mainPart, lineNr, line);
                    part.content.add(meta);
                    // Header fields are taken only until a line that ends the header. Unknown type
                    // 0 lines such as other "0 !" metas do not end it. Each prefix needs exactly
                    // one space after the 0.
                    if (header) {
                        lowerLine = line.toLowerCase();
                        // The test uses the lower-cased copy, but the value is cut from the
                        // original line and keeps its case. 8 is the length of "0 name: ". The
                        // first name is kept, yet every name line gets the NAME key.
                        if (lowerLine.startsWith("0 name: ")) {
                            if (part.givenName == null)
                                part.givenName = line.substring(8).trim();
                            meta.headerKey = LDrawLineHeaderKey.NAME;
                            continue nextLine;
                        }
                        // Only the first author line gets the AUTHOR key, and later ones stay
                        // plain lines. 10 is the length of "0 author: ".
                        if (lowerLine.startsWith("0 author: ")) {
                            if (part.author == null) {
                                part.author = line.substring(10).trim();
                                meta.headerKey = LDrawLineHeaderKey.AUTHOR;
                            }
                            continue nextLine;
                        }
                        // The license is stored, but its line gets no header key. 11 is the length
                        // of "0 !license ".
                        if (lowerLine.startsWith("0 !license ")) {
                            if (part.license == null)
                                part.license = line.substring(11).trim();
                            continue nextLine;
                        }
                        // first "real" line
                        if (part.description == null && !lowerLine.startsWith("0 !")) {
                            part.description = line.substring(2).trim();
                            meta.headerKey = LDrawLineHeaderKey.DESCRIPTION;
                            continue nextLine;
                        }
                    }
                    continue nextLine;
                }
                // matches for entities 1 to 5 need no further checks for order, comments are already handled
                header = false;
                int color;
                switch (line.charAt(0)) {
                    case '1':
                        m = partrefPattern.matcher(line);
                        if (m.matches()) {
                            color = getLDrawColor(m, 1);
                            // 16 and 24 are the LDraw main and edge color codes, which take their
                            // value from the referencing part.
                            if (color == 16 || color == 24)
                                part.makesUseOfParentColor = true;
                            // Groups 2 to 13 are x y z a b c d e f g h i, and group 14 is the
                            // referenced file name.
                            LDrawLinePartRef ref = new LDrawLinePartRef(mainPart, lineNr, line, color,
                                    getLDrawMatrix(m, 2), getLDrawMatrixSource(m, 2),
                                    getLDrawString(m, 14));
                            part.content.add(ref);
                            continue nextLine;
                        }
                        // An unmatched line of type 1 to 5, or a line starting with any other
                        // character, falls through to the log below and is not stored.
                        break;
                    case '2':
                        m = linePattern.matcher(line);
                        if (m.matches()) {
                            color = getLDrawColor(m, 1);
                            if (color == 16 || color == 24)
                                part.makesUseOfParentColor = true;
                            LDrawLineLine edge = new LDrawLineLine(mainPart, lineNr, line, color,
                                    getLDrawPoint(m, 2), getLDrawPoint(m, 5));
                            part.content.add(edge);
                            continue nextLine;
                        }
                        break;
                    case '3':
                        m = triPattern.matcher(line);
                        if (m.matches()) {
                            color = getLDrawColor(m, 1);
                            if (color == 16 || color == 24)
                                part.makesUseOfParentColor = true;
                            LDrawLineTri tri = new LDrawLineTri(mainPart, lineNr, line, color,
                                    getLDrawPoint(m, 2), getLDrawPoint(m, 5), getLDrawPoint(m, 8));
                            part.content.add(tri);
                            continue nextLine;
                        }
                        break;
                    case '4':
                        m = quadPattern.matcher(line);
                        if (m.matches()) {
                            color = getLDrawColor(m, 1);
                            if (color == 16 || color == 24)
                                part.makesUseOfParentColor = true;
                            LDrawLineQuad quad = new LDrawLineQuad(mainPart, lineNr, line, color,
                                    getLDrawPoint(m, 2), getLDrawPoint(m, 5),
                                    getLDrawPoint(m, 8), getLDrawPoint(m, 11));
                            part.content.add(quad);
                            continue nextLine;
                        }
                        break;
                    case '5':
                        m = auxLinePattern.matcher(line);
                        if (m.matches()) {
                            color = getLDrawColor(m, 1);
                            if (color == 16 || color == 24)
                                part.makesUseOfParentColor = true;
                            LDrawLineAuxLine auxLine = new LDrawLineAuxLine(mainPart, lineNr, line, color,
                                    getLDrawPoint(m, 2), getLDrawPoint(m, 5), getLDrawPoint(m, 8), getLDrawPoint(m, 11));
                            part.content.add(auxLine);
                            continue nextLine;
                        }
                        break;
                }
            } catch (LDrawConvertException e) {
                if (logger != null)
                    logger.log("internal exception: " + e.getClass().getName() + ": " + e.getMessage() +
                            " in line " + lineNr + ": " + line);
                e.printStackTrace();
            }
            if (logger != null)
                logger.log("non-matching / failed line " + lineNr + ": " + line);
        }
        // Only the part being filled when reading stopped loses its content and steps, while its
        // header fields stay. That is the main part, unless a later FILE line had started a
        // sub-part.
        if (onlyMainHeader) {
            part.content = null;
            part.steps = null;
        }
        return mainPart;
    }

    // pattern and helper functions for parsing

    private static final String PAT_SEP = "\\s+";
    /**
     * Hex colors are read only with a lowercase "0x" prefix (see getLDrawColor). This character
     * class also accepts strings that then fail to parse.
     */
    private static final String PAT_COLOR = "([-0-9a-fx]+)";
    /**
     * Digits, sign, dot and the exponent letter are accepted, but '+' is not, so "1e+3" does not
     * match. A string like "--" matches and then fails in Double.parseDouble.
     */
    private static final String PAT_FLOAT = "([-.0-9e]+)";
    private static final String PAT_NAME = "(\\S+)";
    private static final String PAT_STRING = "(.*)";
    private static final String PAT_COLHINT = "(\\S+ID)";
    private static final String PAT_PARMTYPE = "([^\\[\\]]+)";
    /**
     * This matches zero or more bracketed option groups without nesting, e.g. "[part=3001.dat]
     * [dir]".
     */
    public static final String PAT_PARMOPTS = "((?:\\s*\\[[^\\[\\]]*\\])*)";
    /**
     * Group 1 is the key, which cannot contain '='. Group 2 is the optional value and is null for
     * a bare "[key]".
     */
    private static final String PAT_POPTSINT = "\\[([^\\[\\]=]*)(?:=([^\\[\\]]*))?\\]";
    /**
     * A trailing "// ..." comment is allowed after the last field. The line has already been
     * trimmed.
     */
    private static final String PAT_LINEEND = "\\s*(//.*)?\\Z";

    private static final Pattern filePattern = Pattern.compile("0" + PAT_SEP + "file" + PAT_SEP + PAT_STRING + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern bfcPattern = Pattern.compile("0" + PAT_SEP + "bfc" + PAT_SEP + PAT_STRING + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    /**
     * Exactly one space is required between "//" and the key, and the key must end in "ID" in any
     * case.
     */
    private static final Pattern colHintPattern = Pattern.compile("0\\s+// " + PAT_COLHINT + PAT_SEP + PAT_STRING + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern colPattern = Pattern.compile("0" + PAT_SEP + "!colour" + PAT_SEP + PAT_NAME + PAT_SEP + "code" + PAT_SEP + PAT_COLOR + PAT_SEP + PAT_STRING + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern stepNormPattern = Pattern.compile("0" + PAT_SEP + "step" + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern stepRotWCoordPattern = Pattern.compile("0" + PAT_SEP + "rotstep" + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + "(abs|rel|add)" + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern stepRotEndPattern = Pattern.compile("0" + PAT_SEP + "rotstep" + PAT_SEP + "end" + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern parMetaPattern = Pattern.compile("0\\s+(!LDCAD|!LDINSP)" + PAT_SEP + PAT_PARMTYPE + PAT_SEP + PAT_PARMOPTS + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern parMetaOptions = Pattern.compile(PAT_POPTSINT);
    /**
     * One color group, twelve number groups and the file name, in this order. The group numbers
     * used in parseDef depend on it.
     */
    private static final Pattern partrefPattern = Pattern.compile("1" + PAT_SEP + PAT_COLOR + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_STRING + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern linePattern = Pattern.compile("2" + PAT_SEP + PAT_COLOR + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern triPattern = Pattern.compile("3" + PAT_SEP + PAT_COLOR + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP +
            PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern quadPattern = Pattern.compile("4" + PAT_SEP + PAT_COLOR + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP +
            PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_LINEEND, Pattern.CASE_INSENSITIVE);
    private static final Pattern auxLinePattern = Pattern.compile("5" + PAT_SEP + PAT_COLOR + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP +
            PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_SEP + PAT_FLOAT + PAT_LINEEND, Pattern.CASE_INSENSITIVE);

    /**
     * Retrieves the color with index in the given match as <code>int</code>.
     * <p>
     * The given offset specifies the number of the matching group with the expected data.
     *
     * @param m      the match to use
     * @param offset the number of the (sub-)group with the color value
     * @return the color found
     * @throws LDrawConvertException    on early pattern termination or parsing problems
     */
    private static int getLDrawColor (Matcher m, int offset) throws LDrawConvertException {
        try {
            String v =m.group(offset);
            // Only a lowercase "0x" prefix is read as hex, e.g. "0x2FF0000" gives 50266112, while
            // "0X..." goes to decimal parsing and fails. Values above Integer.MAX_VALUE, such as
            // "0xFFFFFFFF", fail too.
            if (v.startsWith("0x"))
                return Integer.parseInt(v.substring(2, v.length()), 16);
            else
                return Integer.parseInt(v);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new LDrawConvertException(e);
        }
    }

    /**
     * Retrieves the string with index in the given match
     * <p>
     * The given offset specifies the number of the matching group with the expected data.
     *
     * @param m      the match to use
     * @param offset the number of the (sub-)group with the string value
     * @return the string found
     * @throws LDrawConvertException    on early pattern termination
     */
    private static String getLDrawString (Matcher m, int offset) throws LDrawConvertException {
        try {
            // A group that took no part in the match yields null.
            return m.group(offset);
        } catch (IndexOutOfBoundsException e) {
            throw new LDrawConvertException(e);
        }
    }

    /**
     * Parses the given aggregate match-part for an array of strings or references.
     *
     * @param m         the match to use
     * @param offset    the number of the (sub-)group with the strings
     * @return the strings split at whitespace
     * @throws LDrawConvertException    on early pattern termination
     */
    private static String[] getLDrawTrimmedStrings (Matcher m, int offset) throws LDrawConvertException {
        try {
            // The text is split at each single whitespace character, so "A  B" gives "A", "", "B".
            // String.split drops trailing empty strings.
            return m.group(offset).split("\\s");
        } catch (IndexOutOfBoundsException e) {
            throw new LDrawConvertException(e);
        }
    }

    /**
     * Parses a given string for the <code>[key=value]</code> option group structure.
     * @param opts                      the options to parse
     * @return                          a map representation of the parsed entries
     * @throws LDrawConvertException    if parsing fails
     */
    public static HashMap<String, String> getLDrawParOptions (String opts) throws LDrawConvertException {
        String key, value;
        HashMap<String, String> res;

        try {
            res = new HashMap<> ();
            Matcher m = parMetaOptions.matcher(opts);
            // For a duplicate key the last value wins, and an empty string yields an empty map.
            while (m.find()) {
                key = m.group(1);
                value = m.group(2);
                res.put(key, value);
            }
            return res;
        } catch (IndexOutOfBoundsException e) {
            throw new LDrawConvertException(e);
        }
    }

    /**
     * Retrieves the {@link LDrawPoint} indexed by the given match-part.
     * <p>
     * If parsing the value fails, the method will convert to {@link LDrawConvertException}.
     *
     * @param m              the match to use
     * @param startOffset    the index of the point group to search for
     * @return the point retrieved
     * @throws LDrawConvertException    on early pattern termination or parsing problems
     */
    private static LDrawPoint getLDrawPoint (Matcher m, int startOffset) throws LDrawConvertException {
        try {
            // Groups startOffset to startOffset+2 are x, y and z.
            return new LDrawPoint(
                    Double.parseDouble(m.group(startOffset)),
                    Double.parseDouble(m.group(startOffset + 1)),
                    Double.parseDouble(m.group(startOffset + 2)));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new LDrawConvertException(e);
        }
    }

    /**
     * Retrieves the {@link LDrawMatrix} indexed to the given match-part.
     * <p>
     * If parsing the value fails, the method will convert to {@link LDrawConvertException}.
     *
     * @param m             the match to use
     * @param startOffset   the index of the matrix group to search for
     * @return the matrix retrieved
     * @throws LDrawConvertException    on early pattern termination or parsing problems
     */
    private static LDrawMatrix getLDrawMatrix (Matcher m, int startOffset) throws LDrawConvertException {
        try {
            // LDraw's "x y z a b c d e f g h i" is passed as the rows a b c x, d e f y, g h i z,
            // so the translation comes last in each row.
            return new LDrawMatrix(
                    Double.parseDouble(m.group(startOffset + 3)),
                    Double.parseDouble(m.group(startOffset + 4)),
                    Double.parseDouble(m.group(startOffset + 5)),
                    Double.parseDouble(m.group(startOffset)),
                    Double.parseDouble(m.group(startOffset + 6)),
                    Double.parseDouble(m.group(startOffset + 7)),
                    Double.parseDouble(m.group(startOffset + 8)),
                    Double.parseDouble(m.group(startOffset + 1)),
                    Double.parseDouble(m.group(startOffset + 9)),
                    Double.parseDouble(m.group(startOffset + 10)),
                    Double.parseDouble(m.group(startOffset + 11)),
                    Double.parseDouble(m.group(startOffset + 2)));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new LDrawConvertException(e);
        }
    }

    /**
     * Retrieves the text content of as matrix as indexed by the given match-part.
     * <p>
     * If parsing the value fails, the method will convert to {@link LDrawConvertException}.
     *
     * @param m             the match to use
     * @param startOffset   the index of the matrix group to extract
     * @return the matrix content retrieved
     * @throws LDrawConvertException    on early pattern termination or parsing problems
     */
    private static String getLDrawMatrixSource (Matcher m, int startOffset) throws LDrawConvertException {
        try {
            // Since matches() succeeded, group(0) is the whole input and the group offsets apply
            // to it directly. The result keeps the original spacing of the twelve numbers, e.g. "0
            // 0 0 1 0 0 0 1 0 0 0 1".
            return m.group(0).substring(m.start(startOffset), m.end(startOffset + 11));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new LDrawConvertException(e);
        }
    }
}
