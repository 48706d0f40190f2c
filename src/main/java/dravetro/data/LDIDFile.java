package dravetro.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dravetro.base.LDILogger;
import dravetro.base.LDIWorker;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * An LDraw file of the workspace, read on first use.
 */
public class LDIDFile extends LDIData {
	private File file;
	private final LDILogger logger;
	private LDrawPart part;
	private boolean unreadable;
	private boolean modified;

	public LDIDFile(String filename, LDILogger logger) {
		this.file = new File(filename);
		this.logger = logger;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	/**
	 * Parses the file on first use; <code>null</code> (and one log line) when it cannot be read,
	 * until the next refresh.
	 */
	@Override
	public LDrawPart getPart(LDIContext ctx) {
		if (part == null && !unreadable) {
			try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				part = LDrawFiles.parseDef(file.getName(), reader, LDrawPartOrigin.SELF, logger);
			} catch (IOException e) {
				unreadable = true;
				if (logger != null)
					logger.log("could not read file " + file + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return part;
	}

	/**
	 * Forgets the part, and with it any change made to it.
	 */
	@Override
	public void refresh() {
		part = null;
		unreadable = false;
		modified = false;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Sets the file the part is saved to, e.g. for "save as".
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Whether the part in memory was changed since it was read or saved.
	 */
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Returns a fixed list of every .dat part the model uses, in the colours it is drawn in.
	 */
	@Override
	public LDIDPartList getPartList(LDIContext ctx) {
		LDrawPart main = getPart(ctx);
		if (main == null)
			return null;
		LDIDPartList res = new LDIDPartList(getName(), true);
		new LDIWorker() {
			@Override
			public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
				LDrawPart dest = ctx.getPart(ref.owner, partName, null);
				if (!partName.toLowerCase().endsWith(".dat")) //$NON-NLS-1$
					return dest;
				res.addPart(partName, colId != 16 ? colId : pcol, 1,
						dest == null ? LDrawPartOrigin.UNRESOLVED : dest.origin, false);
				return null;
			}
		}.work(main);
		res.sortParts();
		return res;
	}
}
