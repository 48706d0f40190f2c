package dravetro.ext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dravetro.base.LDILogger;
import dravetro.base.LDIWorker;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * Exports a part together with the library parts it uses.
 */
public class LDIPartExport {

	/**
	 * Writes a zip with the part's source under its best file name and every library part it
	 * uses, transitively, once each under its reference name.
	 */
	public static void exportToZipTransitively(LDrawPart part, File dest, LDIContext ctx, LDILogger logger)
			throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
			add(zip, part.getBestFilename(), part);
			HashSet<LDrawPart> seen = new HashSet<>();
			IOException[] failure = new IOException[1];
			new LDIWorker() {
				@Override
				public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
					LDrawPart res = ctx.getPart(ref.owner, partName, logger);
					if (res == null || !seen.add(res) || failure[0] != null)
						return null;
					// Sub-files of the part's own file are in its source already.
					if (res.origin != LDrawPartOrigin.SELF) {
						try {
							add(zip, partName.replace('\\', '/'), res);
						} catch (IOException e) {
							failure[0] = e;
						}
					}
					return res;
				}
			}.work(part);
			if (failure[0] != null)
				throw failure[0];
		}
	}

	private static void add(ZipOutputStream zip, String name, LDrawPart part) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		PrintWriter w = new PrintWriter(new OutputStreamWriter(zip, StandardCharsets.UTF_8));
		LDrawFiles.writePart(part, w);
		w.flush();
		zip.closeEntry();
	}
}
