package dravetro.context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravetro.base.LDILogger;
import dravetro.ldraw.LDrawConvertException;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawMetaDefinitions;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * The settings the program works with: part sources, colours, default author, threads and the
 * web cache, kept in the default context file.
 */
public class LDIContext {
	private static final Pattern SETTING_PATTERN = Pattern.compile("0\\s+" //$NON-NLS-1$
			+ Pattern.quote(LDrawMetaDefinitions.META_PARAMSYS) + "\\s+(\\S+)" + LDrawFiles.PAT_PARMOPTS + "\\s*", //$NON-NLS-1$ //$NON-NLS-2$
			Pattern.CASE_INSENSITIVE);
	private static final String MOVED_PREFIX = "~moved to "; //$NON-NLS-1$

	private final ArrayList<LDICPartSource> sources = new ArrayList<>();
	private final TreeMap<Integer, LDICColor> colors = new TreeMap<>();
	private final HashMap<String, LDrawPart> partCache = new HashMap<>();
	private String defaultAuthor;
	private int maxThreads;
	private String webCache;

	/**
	 * Creates an empty context: no sources, no colours.
	 */
	public LDIContext() {
	}

	private static File getDefaultContextFile() {
		return new File(new File(System.getProperty("user.home"), ".dravetro"), "context.ldr"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Parses the default context file; <code>null</code> when it is absent or unreadable.
	 */
	public static LDrawPart loadDefaultContextFile() {
		File f = getDefaultContextFile();
		if (!f.canRead())
			return null;
		try (BufferedReader reader = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			return LDrawFiles.parseDef(f.getName(), reader, LDrawPartOrigin.SELF, null);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Creates a context with the predefined colours and the settings of the given context file.
	 */
	public static LDIContext load(LDrawPart wsp, LDILogger logger) {
		LDIContext ctx = new LDIContext();
		ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
		for (LDrawLine line: wsp.content) {
			Matcher m = SETTING_PATTERN.matcher(line.source);
			if (!m.matches())
				continue;
			try {
				HashMap<String, String> opts = LDrawFiles.getLDrawParOptions(m.group(2));
				switch (m.group(1).toUpperCase()) {
					case LDrawMetaDefinitions.MPAR_PARTSOURCE:
						ctx.sources.add(new LDICPDir(opts.get(LDrawMetaDefinitions.MPKEY_DEST),
								LDrawPartOrigin.getByFullName(opts.get(LDrawMetaDefinitions.MPKEY_ORIGIN))));
						break;
					case LDrawMetaDefinitions.MPAR_DEFAUTHOR:
						ctx.defaultAuthor = opts.get(LDrawMetaDefinitions.MPKEY_DATA);
						break;
					case LDrawMetaDefinitions.MPAR_THREADS:
						ctx.maxThreads = Integer.parseInt(opts.get(LDrawMetaDefinitions.MPKEY_MAX));
						break;
					case LDrawMetaDefinitions.MPAR_WEBCACHE:
						ctx.webCache = opts.get(LDrawMetaDefinitions.MPKEY_DEST);
						break;
				}
			} catch (LDrawConvertException | NumberFormatException e) {
				if (logger != null)
					logger.log("invalid setting in line " + line.lineNr + ": " + line.source); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return ctx;
	}

	/**
	 * Writes the settings to <code>dest</code>, or to the default context file when it is
	 * <code>null</code>.
	 */
	public boolean saveDefaultContextFile(File dest, LDILogger logger) {
		if (dest == null)
			dest = getDefaultContextFile();
		dest.getAbsoluteFile().getParentFile().mkdirs();
		String pre = "0 " + LDrawMetaDefinitions.META_PARAMSYS + " "; //$NON-NLS-1$ //$NON-NLS-2$
		try (PrintWriter w = new PrintWriter(dest, StandardCharsets.UTF_8)) {
			w.print("0 Context settings\r\n"); //$NON-NLS-1$
			for (LDICPartSource s: sources)
				w.print(pre + LDrawMetaDefinitions.MPAR_PARTSOURCE + " [" + LDrawMetaDefinitions.MPKEY_TYPE + "=" + s.getType() //$NON-NLS-1$ //$NON-NLS-2$
						+ "] [" + LDrawMetaDefinitions.MPKEY_ORIGIN + "=" + s.origin.nameFull //$NON-NLS-1$ //$NON-NLS-2$
						+ "] [" + LDrawMetaDefinitions.MPKEY_DEST + "=" + s.getDest() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (defaultAuthor != null)
				w.print(pre + LDrawMetaDefinitions.MPAR_DEFAUTHOR + " [" + LDrawMetaDefinitions.MPKEY_DATA + "=" + defaultAuthor + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (maxThreads != 0)
				w.print(pre + LDrawMetaDefinitions.MPAR_THREADS + " [" + LDrawMetaDefinitions.MPKEY_MAX + "=" + maxThreads + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (webCache != null)
				w.print(pre + LDrawMetaDefinitions.MPAR_WEBCACHE + " [" + LDrawMetaDefinitions.MPKEY_DEST + "=" + webCache + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return !w.checkError();
		} catch (IOException e) {
			if (logger != null)
				logger.log("could not save context file " + dest + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	public List<LDICPartSource> getSources() {
		return sources;
	}

	public synchronized void addSource(LDICPartSource source) {
		sources.add(source);
		partCache.clear();
	}

	public synchronized void removeSource(LDICPartSource source) {
		sources.remove(source);
		partCache.clear();
	}

	/**
	 * The default author, <code>null</code> when unset.
	 */
	public String getDefaultAuthor() {
		return defaultAuthor;
	}

	public void setDefaultAuthor(String defaultAuthor) {
		this.defaultAuthor = defaultAuthor;
	}

	/**
	 * The number of threads to use, 0 for all processors.
	 */
	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	/**
	 * Replaces the colours of the same id by the given ones.
	 */
	public void addReplaceAllColors(List<LDICColor> list) {
		for (LDICColor c: list)
			colors.put(c.id, c);
	}

	/**
	 * All colours in id order.
	 */
	public List<LDICColor> getColors() {
		return new ArrayList<>(colors.values());
	}

	/**
	 * The colour of the id, <code>null</code> for an unknown id.
	 */
	public LDICColor getColorById(int id) {
		return colors.get(id);
	}

	/**
	 * Returns the ARGB colour to draw a line of colour <code>colId</code> in a part drawn in
	 * <code>pcol</code>: 16 is the face and 24 the edge colour of <code>pcol</code>, 0x2RRGGBB a
	 * direct colour, an unknown id a mid grey.
	 */
	public int getARgbColorByIds(int colId, int pcol) {
		int id = (colId == 16 || colId == 24) ? pcol : colId;
		if ((id >>> 24) == 2)
			return 0xFF000000 | id;
		LDICColor c = colors.get(id);
		if (c == null)
			return 0xFF7F7F7F;
		return colId == 24 ? c.argbEdge : c.argbFace;
	}

	private static String normalize(String name) {
		return name.replace('\\', '/').toLowerCase();
	}

	/**
	 * Finds a part by reference name: with an owner first among the sub-parts of its file, then
	 * in the sources in order. Names are compared ignoring case and '\' or '/'.
	 *
	 * @return the part, or <code>null</code> when not found
	 */
	public synchronized LDrawPart getPart(LDrawPart owner, String name, LDILogger logger) {
		String key = normalize(name);
		if (owner != null && owner.owner != null && owner.owner.subParts != null) {
			for (LDrawPart sub: owner.owner.subParts)
				if (sub.givenFilename != null && normalize(sub.givenFilename).equals(key))
					return sub;
		}
		if (partCache.containsKey(key))
			return partCache.get(key);
		LDrawPart res = null;
		for (LDICPartSource s: sources) {
			res = s.getPart(name, logger);
			if (res != null)
				break;
		}
		partCache.put(key, res);
		if (res == null && logger != null)
			logger.log("part not found: " + name); //$NON-NLS-1$
		return res;
	}

	/**
	 * Follows "~Moved to" parts to their final target.
	 *
	 * @return the target, the part itself when not moved, <code>null</code> when a target is missing
	 */
	public LDrawPart getMoveCleanedPart(LDrawPart part) {
		HashSet<LDrawPart> seen = new HashSet<>();
		while (part != null && part.description != null && part.description.toLowerCase().startsWith(MOVED_PREFIX)
				&& seen.add(part))
			part = getPart(null, part.description.substring(MOVED_PREFIX.length()).trim() + ".dat", null); //$NON-NLS-1$
		return part;
	}

	private File getCacheFile(String cacheName) {
		File dir = webCache != null ? new File(webCache) : new File(getDefaultContextFile().getParentFile(), "cache"); //$NON-NLS-1$
		return new File(dir, cacheName);
	}

	/**
	 * Opens a cached resource; <code>null</code> when it is not cached.
	 */
	public InputStream loadCachedResource(String cacheName) {
		try {
			return new FileInputStream(getCacheFile(cacheName));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Opens a resource from the cache, downloading it into the cache first unless it is cached
	 * and <code>reload</code> is false.
	 */
	public InputStream loadCachedWebResource(String cacheName, String url, boolean reload, LDILogger logger)
			throws IOException {
		File f = getCacheFile(cacheName);
		if (reload || !f.isFile()) {
			if (logger != null)
				logger.log("loading " + url); //$NON-NLS-1$
			f.getParentFile().mkdirs();
			saveWebResource(f, url);
		}
		return new FileInputStream(f);
	}

	/**
	 * Downloads a resource into a file.
	 */
	public void saveWebResource(File f, String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
