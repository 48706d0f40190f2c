/*
 * Runs a fixed list of checks on one part in the constructor, adding the collision check only on
 * request, and merges their results into one check. Short and long reports are joined in check
 * order. The overall state starts at OK and each check's state is folded in through combine.
 * Per-line errors and solvers are gathered from every check. When more than one solver is a fix,
 * two combined fixes are put at the front of the solver list.
 */
package dravetro.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawPart;

public class LDICAll extends LDICheck {
	private LDICheckState resState = LDICheckState.OK;
	private String resShort;
	private String resLong;
	/**
	 * Merged with putAll, so when two checks report the same line, the later check's list replaces
	 * the earlier one.
	 */
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	private ArrayList<LDICheckSolve> solver;
	
	//special: used for repeated-All option
	private LDICheckSolve fixAll;
	
	public LDICAll(LDIContext ctx, LDrawPart part) {
		this(ctx, part, false);
	}
	
	/**
	 * All checks run here, and the getters only return the stored results.
	 */
	public LDICAll(LDIContext ctx, LDrawPart part, boolean checkCollidingParts) {
		int done = 0;
		ArrayList<LDICheck> checks = new ArrayList<>();
		
		checks.add(new LDICFiletype(ctx, part));
		checks.add(new LDICMovedParts(ctx, part));
		checks.add(new LDICReferences(ctx, part));
		checks.add(new LDICAuthor(ctx, part));
		checks.add(new LDICLicenses(ctx, part));
		checks.add(new LDICSubfilesUnique(ctx, part));
		checks.add(new LDICSubfilesUsed(ctx, part));
		checks.add(new LDICFilenameOMR(ctx, part));
		checks.add(new LDICFilenameGivenname(ctx, part));
		checks.add(new LDICRubberColor(ctx, part));
		checks.add(new LDICBfcs(ctx, part));
		checks.add(new LDICMirroredParts(ctx, part));
		checks.add(new LDICDispensableMeta(ctx, part));
		checks.add(new LDICHeader(ctx, part));
		checks.add(new LDICInlinedOfficial(ctx, part));
		// The two-argument constructor passes false, so the reruns in Repeated-All skip the
		// collision check.
		if (checkCollidingParts)
			checks.add(new LDICCollidingParts(ctx, part));
		
		StringBuffer rs = new StringBuffer();
		StringBuffer rl = new StringBuffer();
		
		partErrors = new HashMap<>();
		
		solver = new ArrayList<>();
		// Holds only solvers whose isFix is true; hints go to solver alone.
		ArrayList<LDICheckSolve> fixer = new ArrayList<>(); //default solve after check, not during
		
		for (LDICheck c : checks) {
			rs.append(c.getShortResult());
			rl.append(c.getLongResult());
			resState = resState.combine(c.getState());
			HashMap<LDrawLine, ArrayList<LDICheckMessage>> pe = c.getPartErrors();
			if (pe != null)
				partErrors.putAll(pe);
			List<LDICheckSolve> so = c.getSolver();
			if (so != null)
				for (LDICheckSolve s : so) {
					solver.add(s);
					if (s.isFix())
						fixer.add(s);
				}
			done++;
			
		}
		// Example: without the collision check 15 checks run, so this reads "=> done 15 checks,
		// ...".
		rs.append("=> done " + done + " checks, overall rating: " + resState.toString() + "\n");
		
		resShort = rs.toString();
		resLong = rl.toString();
		
		// A single fix gets no combined entry, since it is already listed on its own.
		if (fixer.size() > 1) {
			//combine all fix solver to a LDICheckSolveFix
			fixAll = new LDICheckSolveFix("All", "Do all possible fixes") {
				@Override
				public int fix() {
					int cnt = 0;
					for (LDICheckSolve f : fixer)
						cnt += f.fix();
					return cnt;
				}
			};
			// The later insert of Repeated-All at index 0 moves this to second place, so the list
			// reads Repeated-All, All, then the checks' own solvers.
			solver.add(0, fixAll); //add at first position
			
			LDICheckSolve fixAllRep = new LDICheckSolveFix("Repeated-All", "Do all possible fixes repeatedly") {
				@Override
				public int fix() {
					int cnt = 0;
					for (LDICheckSolve f : fixer)
						cnt += f.fix();
					
					// A fix can expose new fixable issues, so checks are rerun on the changed
					// part, at most 100 rounds. The loop ends when a round changes nothing; a rerun
					// with a single fix (fixAll null) applies that fix.
					for (int i = 0; i < 100; i++) {
						// Each round builds a fresh LDICAll, so fixes are gathered again from the
						// changed part.
						LDICAll repeat = new LDICAll(ctx, part);
						int changedThisRun = 0;
						// fixAll is set only when that rerun found more than one fix, so it serves
						// here to pick between the combined fix and the single solvers.
						if (repeat.fixAll != null)
							changedThisRun += repeat.fixAll.fix();
						else if (repeat.solver != null)
							for (LDICheckSolve f : repeat.solver)
								changedThisRun += f.fix();
						cnt += changedThisRun;
						if (changedThisRun == 0)
							break;
					}
					
					return cnt;
				}
			};
			solver.add(0, fixAllRep); //add at first position
		} else if (solver.size() == 0) {
			// An empty result is given as null rather than an empty list, and the rerun loop tests
			// for null.
			solver = null;
		}
		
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

	@Override
	public HashMap<LDrawLine, ArrayList<LDICheckMessage>> getPartErrors() {
		return partErrors;
	}

	@Override
	public List<LDICheckSolve> getSolver() {
		return solver;
	}
	
}
