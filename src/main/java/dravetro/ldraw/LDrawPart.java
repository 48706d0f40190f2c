package dravetro.ldraw;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Top level class of one LDraw part in memory (per origin). Either read from
 * disk or created programmatically.
 */
public class LDrawPart {

	/**
	 * Pattern for retrieving set / model ids from existing filenames.
	 */
	private static final Pattern VALID_FILENAME_PATTERN = Pattern.compile(
			"^([a-z0-9\\.]+)(-[a-z0-9]+)? - (.*)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Origin of this part.
	 */
	public LDrawPartOrigin origin;

	/**
	 * A name the underlying ZIP / DIR / ... system assigned to this part. Not
	 * necessarily the "optimal" name.
	 */
	public String loadedFromFilename;

	/**
	 * Name this part tried to assign to itself. Evaluate {@link #givenName}
	 * instead.
	 */
	public String givenFilename;

	/**
	 * Filename read from the "Name:" head field.
	 */
	public String givenName;

	/**
	 * Header description text.
	 */
	public String description;

	/**
	 * Header / meta author name.
	 */
	public String author;

	/**
	 * Header / meta license.
	 */
	public String license;

	/**
	 * Whether this part is declared as CW in LDraw metadata.
	 */
	public boolean isCw;

	/**
	 * Content lines of this part.
	 */
	public ArrayList<LDrawLine> content = new ArrayList<>();

	/**
	 * Header keys, to locate and analyze header content lines.
	 */
	public ArrayList<LDrawLine> headerKeys = new ArrayList<>();

	/**
	 * List of steps.
	 */
	public ArrayList<LDrawLineStep> steps = new ArrayList<>();

	/**
	 * Parent part if this isn't a top level part / primary document.
	 */
	public LDrawPart owner;

	/**
	 * Subparts if this is a primary document. Not filled in specific
	 * parsing/loading modes.
	 */
	public ArrayList<LDrawPart> subParts;

	/**
	 * Whether this part definitely uses the parent colors in any way (either
	 * directly using it, or by referencing another part that does).
	 */
	public boolean makesUseOfParentColor;

	/**
	 * Returns this part's source, adds all subparts if this is a top level part.
	 */
	public String getSource() {
		// Own content comes first, then each subpart in list order, and every line ends with "\n".
		// Only the source of a primary document with subParts set contains its subfiles.
		StringBuilder s = new StringBuilder();
		appendPart(s, this);
		if (subParts != null) {
			for (LDrawPart sub: subParts) {
				appendPart(s, sub);
			}
		}
		return s.toString();
	}

	/**
	 * Creates a new part with some parameters, but a newly set filename and the
	 * "self" origin. The owner is set to the given {@code newOwner} if set, or
	 * else to the copy itself. Leaves out subparts and steps.
	 */
	public LDrawPart copyWithoutSubs(LDrawPart newOwner, String newFilename, int lineNr) {
		LDrawPart copy = new LDrawPart();
		// With no owner given, the copy owns itself. All header and copied lines below are created
		// with this owner.
		if(newOwner == null) {
			newOwner = copy;
		}
		copy.owner = newOwner;
		copy.givenFilename = newFilename;
		copy.origin = LDrawPartOrigin.SELF;
		// The old givenName is kept only when givenFilename is set and differs from it (case
		// sensitive). Otherwise, including when givenFilename is null, the new filename becomes
		// the name.
		if(givenFilename != null && !givenFilename.equals(this.givenName)) {
			// keep the original name if it differs (case sensitive) from the given filename
			copy.givenName = givenName;
		} else {
			copy.givenName = newFilename;
		}
		// A null description becomes "" so the header line reads "0 " and not "0 null".
		copy.description = description != null ? description : "";
		copy.author = author;
		copy.license = license;
		copy.isCw = isCw;
		copy.makesUseOfParentColor = makesUseOfParentColor;

		// Line numbers run on from lineNr. With lineNr 10, the FILE line is 10, the description
		// 11, Name 12, and the first copied body line 13.
		copy.content.add( new LDrawLineFile(newOwner, lineNr++, "0 FILE "+newFilename, newFilename));
		copy.content.add(new LDrawLineOther(newOwner, lineNr++, "0 "+copy.description));
		copy.content.add(new LDrawLineOther(newOwner, lineNr++, "0 Name: "+copy.givenName));
		// The source's own FILE, description and Name lines are skipped because the three lines
		// above replace them.
		for(int i = getFirstLineAfterName(); i < content.size(); i++) {
			copy.content.add(content.get(i).copy(newOwner, lineNr++));
		}
		return copy;
	}

	/**
	 * Tries to find an optimal filename for this part.
	 */
	public String getBestFilename() {
		String filename = this.givenFilename;
		// Fallback order is givenFilename, then loadedFromFilename, then givenName. Empty strings
		// are skipped for the first two, but an empty givenName is returned as is.
		if(filename == null || filename.length() == 0) {
			filename = this.loadedFromFilename;
		}
		if(filename == null || filename.length() == 0) {
			filename = this.givenName;
		}
		if(filename == null) {
			filename = "none.ldr";
		}
		return filename;
	}

	public void debugPrint(String message) {
		if(message != null) {
			System.out.println(message);
		}
		for(LDrawLine l: content) {
			System.out.printf(
					"%4d: (%11s) %s\n", l.lineNr, l.headerKey==null ? "null" : l.headerKey.name(), l.source);
		}
	}

	/**
	 * Returns a {@link Matcher} initialized with the given {@code checkFilename}.
	 *
	 * @param checkFilename a file name to check validity of
	 *
	 * @return a {@link Matcher} for the filename, which is different for each call - shared instances don't exist.
	 */
	public static Matcher getValidFilenameMatcher(String checkFilename) {
		// A null name is matched as "", so a Matcher is always returned.
		if(checkFilename == null) {
			checkFilename = "";
		}
		return VALID_FILENAME_PATTERN.matcher(checkFilename);
	}

	/**
	 * Returns something like "4876-dk". The pure set/model number is returned
	 * even if the result isn't meant to be used like this, but at least the
	 * results are deterministic for all filenames.
	 */
	public static String getBestGuessSetId(String checkFilename) {
		Matcher matcher = getValidFilenameMatcher(checkFilename);
		if(!matcher.matches()) {
			return ""; //$NON-NLS-1$
		}
		// Example: "4876-dk - Some model.ldr" gives group 1 "4876" and group 2 "-dk", and returns
		// "4876-dk". Matching ignores case, and group 1 may contain dots.
		String setId = matcher.group(1);
		String optQualStr = matcher.group(2);
		if(optQualStr != null && optQualStr.length() > 1) {
			setId = setId + '-' + optQualStr.substring(1);
		}
		return setId;
	}

	private static void appendPart(StringBuilder s, LDrawPart p) {
		for(LDrawLine l: p.content) {
			s.append(l.source);
			s.append("\n"); //$NON-NLS-1$
		}
	}

	private int getFirstLineAfterName() {
		int cnt = 0;
		// Counts up to three leading header lines, so the result is 0..3. The FILE and Name checks
		// ignore case. The middle slot takes any line starting with "0 ", so with no FILE line a
		// leading "0 Name:" line is taken as the description.
		if(content.size() > 0 && content.get(0).source.toLowerCase().startsWith("0 file ")) {
			cnt++;
		}
		if(content.size() > cnt && content.get(cnt).source.startsWith("0 ")) {
			cnt++;
		}
		if(content.size() > cnt && content.get(cnt).source.toLowerCase().startsWith("0 name: ")) {
			cnt++;
		}
		return cnt;
	}
}
