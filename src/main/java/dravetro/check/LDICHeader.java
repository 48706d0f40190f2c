package dravetro.check;

import java.util.ArrayList;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLineHeaderKey;
import dravetro.ldraw.LDrawPart;

/**
 * Check line order of file header.
 */
public class LDICHeader extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	private ArrayList<LDICheckSolve> solver;

	/**
	 * Check given part and all its subparts.
	 * @param ctx
	 * @param part
	 */
	public LDICHeader(LDIContext ctx, LDrawPart part) {
		StringBuffer lrsb = new StringBuffer();
		// A part can appear here several times: once per non-header line, and once more if order
		// or missing lines require a rewrite.
		ArrayList<LDrawPart> rewrite = new ArrayList<>();
		
		// check main part header
		doCheckKeyHeaderLines(part, rewrite, lrsb);
		
		// check sub-part headers
		if (part.subParts != null) {
			for (LDrawPart sb: part.subParts) {
				doCheckKeyHeaderLines(sb, rewrite, lrsb);
				
			}
		}
		
		if (resState == LDICheckState.OK) {
			resShort = "  ok : all headers complete and in order\n";
		} else {
			if (resState == LDICheckState.WARN) {
				resShort = " warn: at least one (sub)part could have other header line order\n";
			} else {
				resShort = "error: at least one (sub)part has not all, invalid or out-of-order header lines\n";
			}
			// Only created when something was found; on OK getSolver returns null.
			solver = new ArrayList<LDICheckSolve>();
			solver.add(new LDICheckSolveHint("Header", "Fix header lines"));

			// The automatic rewrite is offered only when a default author is set.
			if (ctx.getDefaultAuthor() != null) {
				// we have a default author set in settings
				solver.add(new LDICheckSolveFix("Header", "Rewrite header lines") {
					@Override
					public int fix() {
						// write all headers given in rewrite-list
						int cnt = 0;
						for (int i=0; i<rewrite.size(); i++) {
							// The second argument is true only for the last entry of the list.
							cnt += LDrawEdit.rewriteHeader(rewrite.get(i), i+1 == rewrite.size());
						}
	
						return cnt;
					}
				});
			}
		}
		
		resLong = lrsb.toString();
	}
	
	@Override
	public LDICheckState getState() {
		return resState;
	}

	@Override
	public String getShortResult() {
		return resShort;
	}
	@Override
	public String getLongResult() {
		return resLong;
	}
	/** not NULL if at least one LDICheckSolve exists, maybe empty */
	@Override
	public List<LDICheckSolve> getSolver() {
		return solver;
	}

	/**
	 * Check one part's header first lines for Description, Name and Author
	 * meta lines.
	 */
	private void doCheckKeyHeaderLines(LDrawPart part, ArrayList<LDrawPart> rewrite, StringBuffer lrsb) {
		boolean hadDescription = false, hadName = false, hadAuthor = false;
		boolean needsRewrite = false;
		boolean alreadyPrintedNonHeader = false;
		for (LDrawLine line: part.content) {
			// Blank lines neither count as non-header lines nor break the order.
			if (line.source == null || line.source.length() == 0) {
				// skip empty lines
				continue;
			}
			// A non-header line before the description is an error, after it only a warning; the
			// message appears once per part, but the part is queued for every such line.
			if (line.headerKey == null) {
				if (hadDescription) {
					// non-header line in header -> is ok but we will warn user
					// and probably rewrite header
					resState = resState.combine(LDICheckState.WARN);
					if (!alreadyPrintedNonHeader) {
						lrsb.append("warn: "+part.getBestFilename()+" in line "+line.lineNr+" has non-header line before header is complete\n");
						alreadyPrintedNonHeader = true;
					}
				} else {
					// non-header line before description -> error
					resState = resState.combine(LDICheckState.ERROR);
					if (!alreadyPrintedNonHeader) {
						lrsb.append(part.getBestFilename()+" in line "+line.lineNr+" has non-header line before description\n");
						alreadyPrintedNonHeader = true;
					}
				}

				// do always rewrite if non-header line exists
				rewrite.add( part );

			} else {
				switch (line.headerKey) {
				case DESCRIPTION:
					// The expected order is description, name, author; a wrong order only warns.
					if (hadName || hadAuthor) {
						// description should be the first header entries
						resState = resState.combine(LDICheckState.WARN);
						needsRewrite = true;
						lrsb.append("warn: "+part.getBestFilename()+" has description in line "+line.lineNr+" after name/author\n");
					}
					hadDescription = true;
					break;
				case NAME:
					if (hadAuthor) {
						// name should be before author
						resState = resState.combine(LDICheckState.WARN);
						needsRewrite = true;
						lrsb.append("warn: "+part.getBestFilename()+" has name in line "+line.lineNr+" after author\n");
					}
					hadName = true;
					break;
				case AUTHOR:
					hadAuthor = true;
					break;
				// FILE neither counts toward completeness nor affects the order.
				case FILE:
					// FILE meta is header, but does not belong here
					break;
				default:
					// Returns without the completeness check, without queueing the part and
					// without changing the state.
					lrsb.append("internal error in LDICHeader check\n");
					return;
				}
			}
			// Scanning stops once all three are seen, so later lines are not inspected.
			if (hadDescription && hadName && hadAuthor) {
				// we have all header we expect
				// give no warnings if following lines are non-header
				break;
			}
		}
		
		// Any of the three missing is an error and queues a rewrite.
		if (!hadDescription || !hadName || !hadAuthor) {
			resState = resState.combine(LDICheckState.ERROR);
			lrsb.append(part.getBestFilename()+" has not all description, name, author meta lines in header\n");
			needsRewrite = true;
		}
		
		if (needsRewrite) {
			rewrite.add( part );
		}
	}

}
