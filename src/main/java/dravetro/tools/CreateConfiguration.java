/*
 * Runs an interactive console loop that loads the default configuration, or starts an empty
 * context when none is found, and lets the user save it, add or remove part sources, and count the
 * part headers each source yields. Every helper works on the static context and logger that main
 * assigns, so they rely on main having run first.
 */
package dravetro.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dravetro.base.LDILogger;
import dravetro.context.LDICPDir;
import dravetro.context.LDICPartSource;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * A command line configurator, which can also check if a standard configuration file exists and eventually create one
 * from the scratch.
 */
public class CreateConfiguration {

	/**
	 * Logger that writes to standard error; it is handed to context loading, saving and header
	 * scanning.
	 */
	private static LDILogger logger;
	private static LDIContext ctx;

	/**
	 * Repeats the menu until 0 is chosen; any other number outside 0..4 falls through the switch
	 * and just shows the menu again.
	 */
	public static void main(String[] args) {
		logger = new LDILogger(){@Override public void log(String text){System.err.println(text);}};
		System.out.println("Welcome to LDInspector"); //$NON-NLS-1$

		LDrawPart ctxP = LDIContext.loadDefaultContextFile();
		if(ctxP == null) {
			System.out.println("No standard configuration found, creating an empty one...");
			ctx = new LDIContext();
		} else {
			ctx = LDIContext.load(ctxP, logger);
		}

		boolean mainMenu = true;
		do {
			System.out.println("Current part library sources:"); //$NON-NLS-1$
			printSources();

			System.out.println("0: End this program"); //$NON-NLS-1$
			System.out.println("1: Save configuration"); //$NON-NLS-1$
			System.out.println("2: Add a part source"); //$NON-NLS-1$
			System.out.println("3: Remove a part source"); //$NON-NLS-1$
			System.out.println("4: Check part sources"); //$NON-NLS-1$
			final int menu = InputTools.readInteger("Choose: "); //$NON-NLS-1$
			switch(menu) {
			case 0: mainMenu=false; break;
			// Passing null to saveDefaultContextFile; the boolean result only selects which
			// message is printed.
			case 1: if(ctx.saveDefaultContextFile(null, logger)){System.out.println("--> Saved");}else{System.out.println("### Failed");}; break;
			case 2: addPartSource(); break;
			case 3: removePartSource(); break;
			case 4: checkPartSources(); break;
			}
		} while(mainMenu);
	}

	/**
	 * Numbers sources from 1, matching the numbers removePartSource accepts, e.g. the first source
	 * prints as "  1: ".
	 */
	private static void printSources() {
		List<LDICPartSource> sources = ctx.getSources();
		for(int i=0; i<sources.size(); i++) {
			LDICPartSource s = sources.get(i);
			printSource("  "+(i+1)+": ", s); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	private static void printSource(String prefix, LDICPartSource s) {
		if(prefix != null) {
			System.out.print(prefix);
		}
		System.out.println(s.origin.nameFull+" "+s.getType()+" -> "+s.getDest()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Asks for an origin first; numbers other than 0, 1 or 2 leave origin null and repeat that
	 * menu. Then it asks for a path until it is empty, a directory, or a readable file.
	 */
	private static void addPartSource() {
		LDrawPartOrigin origin = null;
		do {
			System.out.println("-----"); //$NON-NLS-1$
			System.out.println("0: Back to main menu"); //$NON-NLS-1$
			System.out.println("1: Add official part source"); //$NON-NLS-1$
			System.out.println("2: Add unofficial part source"); //$NON-NLS-1$
			final int menu = InputTools.readInteger("Choose: "); //$NON-NLS-1$
			switch(menu) {
			case 0: return;
			case 1: origin = LDrawPartOrigin.OFFICIAL; break;
			case 2: origin = LDrawPartOrigin.UNOFFICIAL; break;
			}
		} while(origin == null);

		do {
			String dest = InputTools.readString("Source (directory path or zip file, leave empty to go back): "); //$NON-NLS-1$
			if(dest == null || dest.length() == 0) {
				return;
			}
			File f = new File(dest);
			if(f.isDirectory()) {
				ctx.addSource(new LDICPDir(dest, origin));
				System.out.println("added directory source"); //$NON-NLS-1$
				return;
			}
			// readable files are added as a directory source as well
			if(f.canRead()) {
				ctx.addSource(new LDICPDir(dest, origin));
				System.out.println("added file source"); //$NON-NLS-1$
				return;
			}
			System.out.println("destination not found or not valid"); //$NON-NLS-1$
		} while(true);
	}

	/**
	 * The list and max are read once before the loop; a choice k removes element k-1, so with 3
	 * sources only 1..3 are accepted.
	 */
	private static void removePartSource() {
		List<LDICPartSource> sources = ctx.getSources();
		int max = sources.size();
		do {
			System.out.println("0: Back to main menu"); //$NON-NLS-1$
			System.out.println("1.."+max+": Remove corresponding source"); //$NON-NLS-1$ //$NON-NLS-2$
			final int menu = InputTools.readInteger("Choose: "); //$NON-NLS-1$
			if(menu == 0) {
				return;
			}
			if(menu >= 1 && menu <= max) {
				ctx.removeSource(sources.get(menu-1));
				System.out.println("removed source"); //$NON-NLS-1$
				return;
			}
			System.out.println("invalid number"); //$NON-NLS-1$
		} while(true);
	}

	/**
	 * The shared list is cleared before each source, so each printed count covers that source
	 * alone rather than a running total.
	 */
	private static void checkPartSources() {
		System.out.println("Checking part sources, this may take a while"); //$NON-NLS-1$
		ArrayList<LDrawPart> list = new ArrayList<>();
		for(LDICPartSource s: ctx.getSources()) {
			list.clear();
			printSource(null, s);
			s.addAllPartHeaders(list, logger);
			System.out.println("   contains "+list.size()+" elements"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
