/*
 * Callback that receives progress as a fraction with current and total counts, then done.
 */
package dravetro.check;

public interface LDICheckProgress {
	public void progress(double fraction, int current, int total);
	public void done();
}
