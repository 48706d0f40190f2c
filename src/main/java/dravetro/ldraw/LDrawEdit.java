package dravetro.ldraw;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;

/**
 * Edits of a part in memory. Each edit returns the number of lines changed, added or removed;
 * <code>recursive</code> means the part and all its sub-parts. Edits that add or remove lines
 * renumber the lines of the whole file from 1.
 */
public class LDrawEdit {
	/**
	 * Order of the header lines.
	 */
	private static final List<LDrawLineHeaderKey> ORDER = List.of(LDrawLineHeaderKey.FILE,
			LDrawLineHeaderKey.DESCRIPTION, LDrawLineHeaderKey.NAME, LDrawLineHeaderKey.AUTHOR);

	/**
	 * Writes the header lines in the order FILE, description, Name, Author, then the rest in
	 * their old order; a missing description or name is made from the best file name.
	 */
	public static int rewriteHeader(LDrawPart part, boolean renumber) {
		LDrawLine[] head = new LDrawLine[ORDER.size()];
		ArrayList<LDrawLine> rest = new ArrayList<>();
		for (LDrawLine l: part.content) {
			int i = l.headerKey == null ? -1 : ORDER.indexOf(l.headerKey);
			if (i >= 0 && head[i] == null)
				head[i] = l;
			else
				rest.add(l);
		}
		String best = part.getBestFilename();
		if (head[1] == null) {
			head[1] = newLine(part, "0 " + best, LDrawLineHeaderKey.DESCRIPTION);
			part.description = best;
		}
		if (head[2] == null) {
			head[2] = newLine(part, "0 Name: " + best, LDrawLineHeaderKey.NAME);
			part.givenName = best;
		}
		ArrayList<LDrawLine> res = new ArrayList<>();
		int cnt = 0;
		for (LDrawLine l: head)
			if (l != null) {
				if (part.content.indexOf(l) != res.size())
					cnt++;
				res.add(l);
			}
		res.addAll(rest);
		part.content.clear();
		part.content.addAll(res);
		if (renumber)
			renumber(part);
		return cnt;
	}

	/**
	 * References to moved parts name their final target instead.
	 */
	public static int resolveMoved(LDrawPart part, LDIContext ctx, boolean recursive) {
		int cnt = 0;
		for (LDrawPart p: parts(part, recursive))
			for (LDrawLine l: p.content)
				if (l instanceof LDrawLinePartRef ref) {
					LDrawPart used = ctx.getPart(null, ref.refname, null);
					LDrawPart target = ctx.getMoveCleanedPart(used);
					if (target != null && target != used) {
						setRef(ref, target.getBestFilename(), ref.color);
						cnt++;
					}
				}
		return cnt;
	}

	public static int setLicense(LDrawPart part, String license, boolean recursive, boolean overwrite,
			boolean removeDuplicates) {
		int cnt = 0;
		for (LDrawPart p: parts(part, recursive)) {
			cnt += setLine(p, "0 !license", "0 !LICENSE ", license, null, overwrite, removeDuplicates);
			p.license = value(p, "0 !license");
		}
		return renumber(part, cnt);
	}

	public static int setAuthor(LDrawPart part, String author, boolean recursive, boolean overwrite,
			boolean removeDuplicates) {
		int cnt = 0;
		for (LDrawPart p: parts(part, recursive)) {
			cnt += setLine(p, "0 author:", "0 Author: ", author, LDrawLineHeaderKey.AUTHOR, overwrite, removeDuplicates);
			p.author = value(p, "0 author:");
		}
		return renumber(part, cnt);
	}

	/**
	 * Sets the one Name line of each part to its file name: the FILE name, or the name of a plain
	 * file it was loaded from.
	 */
	public static int syncName(LDrawPart part, boolean recursive) {
		int cnt = 0;
		for (LDrawPart p: parts(part, recursive)) {
			String name = p.givenFilename != null ? p.givenFilename : p.loadedFromFilename;
			if (name != null) {
				cnt += setLine(p, "0 name:", "0 Name: ", name, LDrawLineHeaderKey.NAME, true, true);
				p.givenName = name;
			}
		}
		return renumber(part, cnt);
	}

	public static int setGivenName(LDrawPart part, String name) {
		part.givenName = name;
		return renumber(part, setLine(part, "0 name:", "0 Name: ", name, LDrawLineHeaderKey.NAME, true, false));
	}

	public static int setDescription(LDrawPart part, String text) {
		part.description = text;
		for (LDrawLine l: part.content)
			if (l.headerKey == LDrawLineHeaderKey.DESCRIPTION) {
				if (l.source.equals("0 " + text))
					return 0;
				l.source = "0 " + text;
				return 1;
			}
		part.content.add(insertPos(part, LDrawLineHeaderKey.DESCRIPTION),
				newLine(part, "0 " + text, LDrawLineHeaderKey.DESCRIPTION));
		return renumber(part, 1);
	}

	/**
	 * Gives the part a new FILE name; with <code>fixRefs</code> the references to the old name
	 * in the whole file follow.
	 */
	public static int renamePart(LDrawPart part, String newName, boolean fixRefs) {
		String oldName = part.givenFilename;
		int cnt = 0;
		for (int i = 0; i < part.content.size(); i++)
			if (part.content.get(i) instanceof LDrawLineFile) {
				part.content.set(i, new LDrawLineFile(owner(part), part.content.get(i).lineNr, "0 FILE " + newName, newName));
				part.givenFilename = newName;
				cnt = 1;
				break;
			}
		if (cnt == 0)
			cnt = addGivenFilename(part, newName);
		if (fixRefs && oldName != null)
			cnt += exchangePartRefAndColor(owner(part), oldName, newName, -1, -1, true);
		return cnt;
	}

	/**
	 * Inserts a FILE line first.
	 */
	public static int addGivenFilename(LDrawPart part, String name) {
		part.content.add(0, new LDrawLineFile(owner(part), 0, "0 FILE " + name, name));
		part.givenFilename = name;
		return renumber(part, 1);
	}

	/**
	 * Adds each part not yet a sub-part by its (prefixed) reference name as a sub-part of the
	 * file; with a prefix the references to the old names are renamed.
	 */
	public static int embed(LDrawPart part, List<LDrawPart> toEmbed, String namePrefix, LDIContext ctx) {
		LDrawPart main = owner(part);
		String prefix = namePrefix == null ? "" : namePrefix;
		int cnt = 0;
		for (LDrawPart e: toEmbed) {
			// A library part is referred to by its Name: with its folder (s\x.dat), not its leaf file name.
			String oldName = e.givenFilename == null && e.givenName != null ? e.givenName : e.getBestFilename();
			String name = prefix + oldName;
			boolean found = false;
			for (LDrawPart p: parts(main, true))
				found |= p.givenFilename != null && sameName(p.givenFilename, name);
			if (!found) {
				LDrawPart copy = e.copyWithoutSubs(main, name, 0);
				copy.content.get(1).headerKey = LDrawLineHeaderKey.DESCRIPTION;
				copy.content.get(2).headerKey = LDrawLineHeaderKey.NAME;
				if (main.subParts == null)
					main.subParts = new ArrayList<>();
				main.subParts.add(copy);
				cnt += copy.content.size();
			}
			if (prefix.length() > 0)
				cnt += exchangePartRefAndColor(main, oldName, name, -1, -1, true);
		}
		return renumber(main, cnt);
	}

	/**
	 * Removes the references to any of the names.
	 */
	public static int removeRefs(LDrawPart part, List<String> names, boolean recursive) {
		int cnt = 0;
		for (LDrawPart p: parts(part, recursive)) {
			int size = p.content.size();
			p.content.removeIf(l -> l instanceof LDrawLinePartRef
					&& names.stream().anyMatch(n -> sameName(n, ((LDrawLinePartRef) l).refname)));
			cnt += size - p.content.size();
		}
		return renumber(part, cnt);
	}

	public static int removeUnresolvableRefs(LDrawPart part, LDIContext ctx, boolean recursive) {
		int cnt = 0;
		for (LDrawPart p: parts(part, recursive)) {
			int size = p.content.size();
			p.content.removeIf(l -> l instanceof LDrawLinePartRef && ctx.getPart(p, ((LDrawLinePartRef) l).refname, null) == null);
			cnt += size - p.content.size();
		}
		return renumber(part, cnt);
	}

	/**
	 * Removes the sub-parts from the file; returns the number of their lines.
	 */
	public static int remove(LDrawPart part, List<LDrawPart> subParts) {
		LDrawPart main = owner(part);
		int cnt = 0;
		for (LDrawPart p: subParts)
			if (main.subParts != null && main.subParts.remove(p))
				cnt += p.content.size();
		if (main.subParts != null && main.subParts.isEmpty())
			main.subParts = null;
		return renumber(main, cnt);
	}

	/**
	 * Makes an empty new part the main part of a file main.ldr.
	 */
	public static int insertMainHeader(LDrawPart part) {
		String name = "main.ldr";
		part.owner = part;
		part.givenFilename = part.givenName = part.description = name;
		part.content.add(0, new LDrawLineFile(part, 0, "0 FILE " + name, name));
		part.content.add(1, newLine(part, "0 " + name, LDrawLineHeaderKey.DESCRIPTION));
		part.content.add(2, newLine(part, "0 Name: " + name, LDrawLineHeaderKey.NAME));
		return renumber(part, 3);
	}

	public static int exchangePartRef(LDrawPart part, String oldRef, String newRef, boolean recursive) {
		return exchangePartRefAndColor(part, oldRef, newRef, -1, -1, recursive);
	}

	/**
	 * Gives lines of types 1 to 5 in the old colour the new one.
	 */
	public static int exchangeColor(LDrawPart part, int oldCol, int newCol, boolean recursive) {
		int cnt = exchangePartRefAndColor(part, null, null, oldCol, newCol, recursive);
		for (LDrawPart p: parts(part, recursive))
			for (LDrawLine l: p.content) {
				if (l instanceof LDrawLineLine x && x.color == oldCol)
					x.color = newCol;
				else if (l instanceof LDrawLineTri x && x.color == oldCol)
					x.color = newCol;
				else if (l instanceof LDrawLineQuad x && x.color == oldCol)
					x.color = newCol;
				else if (l instanceof LDrawLineAuxLine x && x.color == oldCol)
					x.color = newCol;
				else
					continue;
				l.source = l.source.replaceFirst("^(\\S+\\s+)\\S+", "$1" + colorText(newCol));
				cnt++;
			}
		return cnt;
	}

	/**
	 * References matching the old name (any when <code>null</code>) and the old colour (any when
	 * -1) get the new name unless <code>null</code> and the new colour unless -1.
	 */
	public static int exchangePartRefAndColor(LDrawPart part, String oldRef, String newRef, int oldCol, int newCol,
			boolean recursive) {
		int cnt = 0;
		for (LDrawPart p: parts(part, recursive))
			for (LDrawLine l: p.content)
				if (l instanceof LDrawLinePartRef ref && (oldRef == null || sameName(oldRef, ref.refname))
						&& (oldCol == -1 || oldCol == ref.color)) {
					setRef(ref, newRef == null ? ref.refname : newRef, newCol == -1 ? ref.color : newCol);
					cnt++;
				}
		return cnt;
	}

	private static void setRef(LDrawLinePartRef ref, String name, int color) {
		ref.refname = name;
		ref.color = color;
		ref.source = "1 " + colorText(color) + " " + ref.transSource + " " + name;
	}

	private static String colorText(int color) {
		return (color >>> 24) == 2 ? "0x" + Integer.toHexString(color).toUpperCase() : String.valueOf(color);
	}

	/**
	 * Sets the line starting with <code>prefix</code> (lower case) to <code>head + value</code>:
	 * added where none has a value, an empty one filled, one with a value replaced only with
	 * <code>overwrite</code>; with <code>removeDuplicates</code> the other such lines go.
	 */
	private static int setLine(LDrawPart p, String prefix, String head, String value, LDrawLineHeaderKey key,
			boolean overwrite, boolean removeDuplicates) {
		ArrayList<LDrawLine> found = new ArrayList<>();
		LDrawLine keep = null;
		for (LDrawLine l: p.content)
			if (l.source.toLowerCase().startsWith(prefix)) {
				found.add(l);
				if (keep == null && l.source.substring(prefix.length()).trim().length() > 0)
					keep = l;
			}
		if (keep == null && found.size() > 0) {
			keep = found.get(0);
			overwrite = true;
		}
		int cnt = 0;
		String source = head + value;
		if (keep == null) {
			keep = newLine(p, source, key);
			p.content.add(insertPos(p, key), keep);
			cnt++;
		} else if (overwrite && !keep.source.equals(source)) {
			keep.source = source;
			cnt++;
		}
		keep.headerKey = key;
		if (removeDuplicates)
			for (LDrawLine l: found)
				if (l != keep && p.content.remove(l))
					cnt++;
		return cnt;
	}

	/**
	 * The value of the first line with the prefix that has one, else <code>null</code>.
	 */
	private static String value(LDrawPart p, String prefix) {
		for (LDrawLine l: p.content)
			if (l.source.toLowerCase().startsWith(prefix) && l.source.substring(prefix.length()).trim().length() > 0)
				return l.source.substring(prefix.length()).trim();
		return null;
	}

	/**
	 * Index after the last line of a header field that comes before the key (all fields for
	 * <code>null</code>).
	 */
	private static int insertPos(LDrawPart p, LDrawLineHeaderKey key) {
		int rank = key == null ? ORDER.size() : ORDER.indexOf(key);
		int res = 0;
		for (int i = 0; i < p.content.size(); i++) {
			LDrawLineHeaderKey k = p.content.get(i).headerKey;
			if (k != null && ORDER.indexOf(k) < rank)
				res = i + 1;
		}
		return res;
	}

	private static LDrawLine newLine(LDrawPart p, String source, LDrawLineHeaderKey key) {
		LDrawLine res = new LDrawLineOther(owner(p), 0, source);
		res.headerKey = key;
		return res;
	}

	private static boolean sameName(String a, String b) {
		return a.replace('\\', '/').equalsIgnoreCase(b.replace('\\', '/'));
	}

	private static LDrawPart owner(LDrawPart p) {
		return p.owner != null ? p.owner : p;
	}

	private static List<LDrawPart> parts(LDrawPart part, boolean recursive) {
		ArrayList<LDrawPart> res = new ArrayList<>();
		res.add(part);
		if (recursive && part.subParts != null)
			res.addAll(part.subParts);
		return res;
	}

	/**
	 * Renumbers the lines of the file the part belongs to when <code>cnt</code> is above 0.
	 */
	private static int renumber(LDrawPart part, int cnt) {
		if (cnt > 0)
			renumber(part);
		return cnt;
	}

	private static void renumber(LDrawPart part) {
		LDrawPart main = owner(part);
		int nr = 1;
		for (LDrawPart p: parts(main, true))
			for (LDrawLine l: p.content)
				l.lineNr = nr++;
	}
}
