/*
 * Contract for the algorithm under audit, called once per permutation.
 */
package bioinfo.auditor;

public interface RearrangementAlgorithm {
	
	public String getName();
	public String getRearrangementModelCode();
	/**
	 * Result is compared with the server's exact distance.
	 */
	public int getDistance(int[] array);
}
