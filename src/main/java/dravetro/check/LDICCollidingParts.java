/*
 * Finds parts of a model whose geometry intersects. A walk over the part tree builds one triangle
 * mesh for each reference that enters a .dat file, keyed to its chain of references. Every
 * unordered pair of meshes is then tested for intersecting faces, either in this thread or split
 * into row ranges over worker threads. Each hit sets ERROR, adds a line to the long report and
 * records a hard error on both references. Parts that are .dat files themselves, or LDCad path
 * content, are marked IGN and not checked.
 */
package dravetro.check;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import dravetro.base.LDIWorker;
import dravetro.colldet.Mesh;
import dravetro.context.LDIContext;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLineParMeta;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawLineQuad;
import dravetro.ldraw.LDrawLineTri;
import dravetro.ldraw.LDrawMatrix;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPoint;

public class LDICCollidingParts extends LDICheck {
	
	/**
	 * Tolerance handed to countIntersectingFaces for every pair.
	 */
	public static final double TEST_TOLERANCE = 0.1;
	public static final boolean DEBUG_DUMP = false;
	public static final boolean DEBUG_TIME = false;
	
	private LDICheckState resState = LDICheckState.OK;
	
	private String resShort;
	private String resLong;
	
	/**
	 * Stays null until a collision is found; addPartError fills it under a lock on this check,
	 * because worker threads share it.
	 */
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
	
	private ArrayList<LDICheckSolve> solver;
	
	public LDICCollidingParts(LDIContext ctx, LDrawPart part) {
		this(ctx, part, null);
	}
	
	public LDICCollidingParts(LDIContext ctx, LDrawPart part, LDICheckProgress progress) {
		if (isDat(part)) {
			resState = LDICheckState.IGN;
			resShort = " ign : file ends with .dat and is therefore not checked for colliding parts\n";
			resLong = "";
			return;
		}
		
		StringBuffer lrsb = new StringBuffer();
		HashMap<Mesh, ArrayList<LDrawLinePartRef>> objMap = buildObjects(ctx, part, lrsb);
		ArrayList<Mesh> objs = new ArrayList<>(objMap.keySet());
		// Example: 10 meshes give 10 * 9 / 2 = 45 pairs, since each pair is counted once with j <
		// i.
		int max = objs.size() * (objs.size() - 1) / 2; //max combinations without twice
		// Example: 200000 pairs give a step of 2000, so about 100 reports; up to 50000 pairs a
		// report comes every 500 pairs.
		int step = max > 50000 ? max / 100 : 500;
		
		if (progress != null)
			progress.progress(0.0, 0, objs.size());
		
		int maxThreads = ctx.getMaxThreads();
		// A setting of 1 keeps the work in this thread; values below 1 or above the core count are
		// replaced by the core count.
		if (maxThreads != 1) { //do not need -> default behaviour
			int avail = Runtime.getRuntime().availableProcessors();
			if (maxThreads < 1 || maxThreads > avail)
				maxThreads = avail;
		}
		
		//each thread checks a range of objects i against all objects j < i
		if (maxThreads != 1) {
			ArrayList<StringBuffer> lrsbs = new ArrayList<>();
			
			// Each thread reports its own count divided by the overall max, so the sum of all
			// slots nears 1 at the end.
			ModDouble progsum = progress == null ? null : new ModDouble();
			ArrayList<ModDouble> prgrs = progress == null ? null : new ArrayList<ModDouble>();
			ArrayList<Thread> threads = new ArrayList<>();
			
			Thread me = Thread.currentThread();
			
			if (progress != null)
				for (int i = 0; i < maxThreads; i++)
					prgrs.add(new ModDouble());
			// Rows start at 1, because row 0 has no j < 0 to test.
			int start = 1;
			int end = objs.size();
			//row i holds i pairs, so ranges grow with sqrt to give each thread about the same number of pairs
			for (int i = 0; i < maxThreads; i++) {
				StringBuffer sb = new StringBuffer();
				lrsbs.add(sb);
				if (i > 0) {
					start = end;
				}
				if ((i + 1) == maxThreads) { //last -> close range
					end = objs.size();
				} else {
					// Example: 100 meshes and 4 threads give ends 51, 71, 87 and 100, so the
					// ranges hold 1275, 1210, 1256 and 1209 pairs, 4950 in all.
					end = (int) (objs.size() * Math.sqrt((double) (i + 1) / maxThreads)) + 1;
					if (end > objs.size())
						end = objs.size();
				}
	
				LDICheckProgress pt;
				if (progress != null) {
					final int ii = i;
					pt = new LDICheckProgress() {
						
						@Override
						public void progress(double percent, int partNow, int partCount) {
							// Each thread writes only its own slot, then sums all slots.
							prgrs.get(ii).value = percent;
							double sum = 0d;
							for (ModDouble p : prgrs)
								sum += p.value;
							
							synchronized (this) {
								progsum.value = sum;
								// The interrupt cuts short the main thread's join, so it can pass
								// the new sum to the caller.
								me.interrupt(); //wakes the waiting thread to report the progress
							}
						}
						
						@Override
						public void done() {
							//nop
						}
					};
				} else
					pt = null;
				
				final int sf = start;
				final int ef = end;
				Thread t = new Thread(() -> checkPairs(sf, ef, objMap, objs, pt, step, max, sb));
				threads.add(t);
				
				t.start();
			}
			
			for (int i = 0; i < maxThreads; i++) {
				Thread t = threads.get(i);
				StringBuffer sb = lrsbs.get(i);
				
				// join is repeated while the thread lives, because every progress interrupt ends
				// it early.
				while (t.isAlive()) {
					try {
						t.join();
					} catch (InterruptedException e) {
						//nop
					}
					if (progress != null)
						synchronized (LDICCollidingParts.this) {
							progress.progress(progsum.value, start, start);
						}
				}
				// Buffers are appended in thread order, so the report follows row order whatever
				// the finish order.
				lrsb.append(sb);
			}
			// clears a progress interrupt that came after the last join
			Thread.interrupted();
			
		} else {
			// Run in this thread, results go straight into lrsb.
			checkPairs(1, objs.size(), objMap, objs, progress, step, max, lrsb);
		}
		if (progress != null)
			progress.done();
		
		// Only checkPairs sets ERROR, so OK here means no pair intersected.
		if (resState == LDICheckState.OK) {
			resShort = "  ok : no colliding parts\n";
		} else {
			resShort = "error: contains colliding parts\n";
			solver = new ArrayList<>();
			solver.add(new LDICheckSolveHint("Collision", "Check part placement"));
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

	@Override
	public List<LDICheckSolve> getSolver() {
		return solver;
	}
	
	@Override
	public HashMap<LDrawLine, ArrayList<LDICheckMessage>> getPartErrors() {
		return partErrors;
	}
	
	private String getPathText(ArrayList<LDrawLinePartRef> path) {
		String res = "";
		for (LDrawLinePartRef ref : path) {
			if (ref == null)
				continue;
			if (res.length() > 0)
				res += "<-";
			res += ref.lineNr;
		}
		return res;
	}
	
	/**
	 * True when the loaded or given filename ends with .dat in any case, or when the content has
	 * an !LDCAD CONTENT meta with type=path.
	 */
	private boolean isDat(LDrawPart part) {
		if ((part.loadedFromFilename != null && part.loadedFromFilename.toLowerCase().endsWith(".dat")) ||
			(part.givenFilename != null && part.givenFilename.toLowerCase().endsWith(".dat")))
			return true;
		for (LDrawLine line : part.content) {
			if (line instanceof LDrawLineParMeta) {
				LDrawLineParMeta meta = (LDrawLineParMeta) line;
				if (meta.system == null || meta.type == null || meta.options == null)
					continue;
				if (meta.system.equals("!LDCAD") &&
					meta.type.equals("CONTENT") &&
					meta.options.containsKey("type") &&
					meta.options.get("type").equals("path"))
					return true;
			}
		}
		return false;
	}
	
	private HashMap<Mesh, ArrayList<LDrawLinePartRef>> buildObjects(LDIContext ctx, LDrawPart part, StringBuffer lrsb) {
		HashMap<Mesh, ArrayList<LDrawLinePartRef>> objMap = new LinkedHashMap<>();
		LDIWorker w = new LDIWorker() {
			private Mesh obj = new Mesh();
			private HashSet<String> missing = new HashSet<>();
			private boolean curInDat;
			private ArrayList<LDrawLinePartRef> path = new ArrayList<>();
			private LDrawLinePartRef nextRef;
			
			@Override
			public void work(LDrawPart wpart, LDrawMatrix m, int colId) {
				// curInDat and path are saved here and restored at the end, so the recursion into
				// subparts leaves the caller's state unchanged.
				boolean oldDat = curInDat;
				curInDat = LDICCollidingParts.this.isDat(wpart);
				ArrayList<LDrawLinePartRef> oldPath = path;
				// Copied before the insert so the saved outer path is not changed; nextRef, the
				// reference last accepted by handlePartRef, goes first, and it is still null on
				// the first call.
				path = new ArrayList<>(path);
				path.add(0, nextRef);
				// faces outside any .dat file belong to no part
				if (!oldDat && curInDat)
					obj = new Mesh();
				
				super.work(wpart, m, colId);
				
				// Only the step from a non-.dat part into a .dat part starts and stores a mesh, so
				// .dat files nested deeper add their faces to the same mesh.
				if (!oldDat && curInDat) {
					objMap.put(obj, path);
					obj = new Mesh();
				}
				path = oldPath;
				curInDat = oldDat;
			}
			
			@Override
			public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
				// A part that cannot be loaded is reported once per name, tracked in missing, and
				// its content is skipped.
				LDrawPart res = ctx.getPart(ref.owner, partName, null);
				if (res != null) {
					nextRef = ref;
					return res;
				}
				else {
					if (!missing.contains(partName)) {
						lrsb.append("part " + partName + " is missing, missing content not checked\n");
						missing.add(partName);
					}
					return null;
				}
			}
			
			@Override
			public void handleTri(LDrawLineTri tri, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, int colId, int pcol) {
				// With face inversion on, the second and third vertices swap to reverse the
				// winding.
				if (getFaceInvertion())
					obj.addTri(t1, t3, t2);
				else
					obj.addTri(t1, t2, t3);
			}
			
			@Override
			public void handleQuad(LDrawLineQuad quad, LDrawPoint t1, LDrawPoint t2, LDrawPoint t3, LDrawPoint t4, int colId, int pcol) {
				// Each quad is split along the t1–t3 diagonal into two triangles, with the same
				// winding rule as handleTri.
				if (getFaceInvertion()) {
					obj.addTri(t1, t3, t2);
					obj.addTri(t3, t1, t4);
				} else {
					obj.addTri(t1, t2, t3);
					obj.addTri(t3, t4, t1);
				}
			}
		};
		w.work(part);
		return objMap;
	}
	
	private static void dumpObjects(ArrayList<Mesh> list) {
		try {
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("/home/user/objects.dump"));
			os.writeInt(list.size());
			for (Mesh o : list)
				o.dump(os);
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests rows i in [start, end) against every j < i, so across all ranges each unordered pair
	 * is tested exactly once; count is local to each call.
	 */
	private void checkPairs(int start, int end, HashMap<Mesh, ArrayList<LDrawLinePartRef>> objMap, ArrayList<Mesh> objs, LDICheckProgress progress, int step, int max, StringBuffer lrsb) {
		long time = 0;
		int count = 0;
		for (int i = start; i < end; i++) {
			Mesh o1 = objs.get(i);
			for (int j = 0; j < i; j++) {
				// Example: with step 500, reports come when count is 499, 999 and so on.
				if (progress != null && (count % step) == step - 1) {
					progress.progress((double) count / max, i, objs.size());
					
				}
				
				Mesh o2 = objs.get(j);

				if (o1.countIntersectingFaces(o2, TEST_TOLERANCE, true) > 0) {
					// Index 0 of each path is the reference that entered the .dat file, which is
					// what the swap below compares and names.
					ArrayList<LDrawLinePartRef> path1 = objMap.get(o1);
					ArrayList<LDrawLinePartRef> path2 = objMap.get(o2);
					//report the reference with the higher line number first
					LDrawLinePartRef r1 = path1.get(0);
					LDrawLinePartRef r2 = path2.get(0);
					if (r1.lineNr < r2.lineNr) {
						LDrawLinePartRef tmpR = r1;
						r1 = r2;
						r2 = tmpR;
						ArrayList<LDrawLinePartRef> tmpPa = path1;
						path1 = path2;
						path2 = tmpPa;
					}
					resState = LDICheckState.ERROR;
					lrsb.append("part " + r1.refname + " in line " + getPathText(path1) + " collides with part " + r2.refname + " in line " + getPathText(path2) + "\n");
					// One lock for all worker threads, because addPartError returns a map that
					// replaces the shared field.
					synchronized (LDICCollidingParts.this) {
						partErrors = addPartError(partErrors, r1, path1, "collides", LDICheckMessage.L_HARD_ERROR);
						partErrors = addPartError(partErrors, r2, path2, "collides", LDICheckMessage.L_HARD_ERROR);
					}
				}
				
				count++;
			}
			
		}
		
	}
	
	/**
	 * Mutable holder, so the lambdas and anonymous classes can change a value through a final
	 * reference.
	 */
	private static class ModDouble {
		public double value;
	}
	
}
