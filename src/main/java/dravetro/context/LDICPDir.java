package dravetro.context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dravetro.base.LDILogger;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * Parts of a library in the LDraw folder layout (<code>parts/</code>, <code>p/</code>,
 * <code>models/</code>), either a folder or a zip archive, optionally under one top folder.
 */
public class LDICPDir extends LDICPartSource {
	private static final String[] PREFIXES = { "parts/", "p/", "models/", "" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private final String dest;
	/**
	 * Lower-case relative path with '/' to the path as stored, built on first use.
	 */
	private TreeMap<String, String> index;
	/**
	 * The archive, kept open once indexed; <code>null</code> for a folder.
	 */
	private ZipFile zip;

	public LDICPDir(String dest, LDrawPartOrigin origin) {
		super(origin);
		this.dest = dest;
	}

	@Override
	public String getType() {
		return "dir"; //$NON-NLS-1$
	}

	@Override
	public String getDest() {
		return dest;
	}

	private synchronized TreeMap<String, String> getIndex(LDILogger logger) {
		if (index != null)
			return index;
		index = new TreeMap<>();
		try {
			if (new File(dest).isFile()) {
				zip = new ZipFile(dest);
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry e = entries.nextElement();
					if (e.isDirectory())
						continue;
					String key = e.getName().replace('\\', '/').toLowerCase();
					index.put(key, e.getName());
					// a top folder such as "ldraw/" is left out too
					if (key.indexOf('/') > 0)
						index.putIfAbsent(key.substring(key.indexOf('/') + 1), e.getName());
				}
			} else {
				Path root = new File(dest).toPath();
				try (Stream<Path> files = Files.walk(root)) {
					files.filter(Files::isRegularFile).forEach(p -> index.put(
							root.relativize(p).toString().replace('\\', '/').toLowerCase(), p.toString()));
				}
			}
		} catch (IOException e) {
			log(logger, dest, e);
		}
		return index;
	}

	@Override
	public void addAllPartHeaders(List<LDrawPart> list, LDILogger logger) {
		for (Map.Entry<String, String> e: getIndex(logger).entrySet())
			if (e.getKey().startsWith(PREFIXES[0])) {
				LDrawPart part = read(e.getValue(), true, logger);
				if (part != null)
					list.add(part);
			}
	}

	@Override
	public LDrawPart getPart(String name, LDILogger logger) {
		String key = name.replace('\\', '/').toLowerCase();
		for (String prefix: PREFIXES) {
			String stored = getIndex(logger).get(prefix + key);
			if (stored != null)
				return read(stored, false, logger);
		}
		return null;
	}

	/**
	 * Parses a file of the folder or an entry of the zip archive.
	 */
	private LDrawPart read(String stored, boolean onlyMainHeader, LDILogger logger) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip != null ?
				zip.getInputStream(zip.getEntry(stored)) : Files.newInputStream(Path.of(stored)), StandardCharsets.UTF_8))) {
			return LDrawFiles.parseDef(stored, reader, origin, logger, onlyMainHeader);
		} catch (IOException e) {
			log(logger, stored, e);
			return null;
		}
	}

	private static void log(LDILogger logger, String what, IOException e) {
		if (logger != null)
			logger.log("could not read " + what + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
