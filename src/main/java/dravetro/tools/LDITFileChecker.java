package dravetro.tools;

import dravetro.base.LDIBase;
import dravetro.base.LDILogger;
import dravetro.check.LDICAll;
import dravetro.context.LDICColor;
import dravetro.context.LDIContext;
import dravetro.data.LDIDFile;
import dravetro.ldraw.LDrawPart;

/**
 * LDrawTool to check one or more primary files for general errors, as much as the underlying checks
 * can perform usefully. The default context is used; without one, a new context with predefined
 * colors is set up.
 */
public class LDITFileChecker implements LDILogger {
	private LDIContext ctx;

	/**
	 * Call with at least one argument, being the file either referenced via an absolute path, or
	 * being relative to the current directory. Every checked file gives short and long output.
	 */
	public static void main(String[] filenames) {
		// Without arguments, only the version and usage are printed.
		if(filenames == null || filenames.length == 0) {
			System.out.println("LDITFileChecker/LDInspector version: "+LDIBase.getVersion());
			System.out.println("LDITFileChecker: please specify file(s) to check");
			return;
		}

		LDITFileChecker me = new LDITFileChecker();
		me.doCheckFiles(filenames);
	}

	@Override
	public void log(String text) {
		System.out.println(text);
	}

	private void doCheckFiles(String[] filenames) {
		// Uses the default context file. If that is absent or fails to load, a new context with
		// predefined colors is used.
		LDrawPart wsp = LDIContext.loadDefaultContextFile();
		this.ctx = null;
		if(wsp != null) {
			this.ctx = LDIContext.load(wsp, null);
		}
		if(this.ctx == null) {
			this.ctx = new LDIContext();
			this.ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
		}

		for(String f: filenames) {
			LDIDFile data = new LDIDFile(f, this);
			LDrawPart part = data.getPart(ctx);
			// Files that give no part are skipped. Any messages reach stdout through log, since
			// this object is the file's logger.
			if(part == null) {
				continue;
			}
			// A new check object per file, so results never mix between files.
			LDICAll c = new LDICAll(ctx, part);

			System.out.println(c.getShortResult());
			System.out.println(c.getLongResult());
		}
	}
}
