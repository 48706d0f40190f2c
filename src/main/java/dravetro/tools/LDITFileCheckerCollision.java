package dravetro.tools;

import java.util.ArrayList;
import java.util.HashMap;

import dravetro.base.LDIBase;
import dravetro.base.LDILogger;
import dravetro.check.LDICCollidingParts;
import dravetro.check.LDICheckMessage;
import dravetro.context.LDICColor;
import dravetro.context.LDIContext;
import dravetro.data.LDIDFile;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawPart;

/**
 * LDrawTool to check if one or more files are free of detectable collisions between parts.
 */
public class LDITFileCheckerCollision implements LDILogger {
	private LDIContext ctx;

	/**
	 * Call with at least one argument, being the file either referenced via an absolute path, or
	 * being relative to the current directory. Every checked file gives short and long output.
	 */
	public static void main(String[] filenames) {
		if(filenames == null || filenames.length == 0) {
			System.out.println("LDITFileCheckerCollision/LDInspector version: "+LDIBase.getVersion());
			System.out.println("LDITFileCheckerCollision: please specify file(s) to check");
			return;
		}

		LDITFileCheckerCollision me = new LDITFileCheckerCollision();
		me.doCheckFiles(filenames);
	}

	@Override
	public void log(String text) {
		System.out.println(text);
	}

	private void doCheckFiles(String[] filenames) {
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
			if(part == null) {
				continue;
			}
			// The negative start plus the end time leaves the elapsed milliseconds. This covers
			// only the collision check, not loading the file.
			long time = -System.currentTimeMillis();
			LDICCollidingParts c = new LDICCollidingParts(ctx, part, null);
			time += System.currentTimeMillis();

			System.out.println(c.getShortResult());
			System.out.println(c.getLongResult());

			HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors = c.getPartErrors();
			// Counts messages over all lines. If there is no error map, the count stays 0.
			int colls = 0;
			if(partErrors != null) {
				for(ArrayList<LDICheckMessage> msgs: partErrors.values()) {
					colls += msgs.size();
				}
				// each collision is reported for both parts
				colls /= 2;
			}
			// Wording follows the count: "no collision", "1 collision", or "n collisions".
			System.out.println("found "+(colls == 0 ? "no collision" :
				colls == 1 ? "1 collision" :
					colls+" collisions")+" in "+time+"ms");
		}
	}
}
