package bioinfo.entries;

/**
 * This class stores the result set of an auditing operation.
 */
public class AuditingResultEntry {

	private Integer id;
	private Integer n;
	private Integer diameter;					// longest distance
	private Double average_distance;			// average distance to the identity permutation
	private Long distance_sum;					// sum of all distances to the identity permutation
	private Double ratio_avg;			// average ratio between the TDSR distance and the BPR distance
	private Double ratio_sum;			// sum of all ratios between the TDSR distance and the BPR distance
	private Double ratio_max;			// maximum ratio between the TDSR distance and the BPR distance
	/**
	 * Nothing here keeps this value consistent with equals_absolute.
	 */
	private Double equals;						// percentage of permutations where ratio = 1
	private Long equals_absolute;				// amount of permutations where ratio = 1
	private Long[] permutations_ratio_max_long;		// array of permutations where the ratio is maximal
	private Long num_permutations_covered;
	
	/**
	 * id and n stay null until they are set, since reset() leaves them untouched.
	 */
	public AuditingResultEntry() {
		reset();
	}

	/**
	 * This zeroes every aggregate so the entry can be reused, but it keeps id and n. The max-ratio
	 * array becomes null, not empty, so readers must check for null.
	 */
	public void reset() {
		average_distance = 0.;
		diameter = 0;
		equals = 0.;
		num_permutations_covered = 0L;
		ratio_avg = 0.;
		ratio_max = 0.;
		distance_sum = 0L;
		ratio_sum = 0.;
		equals_absolute = 0L;
		permutations_ratio_max_long = null;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getN() {
		return n;
	}

	public void setN(Integer n) {
		this.n = n;
	}

	public Integer getDiameter() {
		return diameter;
	}

	public void setDiameter(Integer diameter) {
		this.diameter = diameter;
	}

	public Double getAverage_distance() {
		return average_distance;
	}

	public void setAverage_distance(Double averageDistance) {
		this.average_distance = averageDistance;
	}

	public Double getRatio_avg() {
		return ratio_avg;
	}

	public void setRatio_avg(Double ratioAvg) {
		this.ratio_avg = ratioAvg;
	}

	public Double getRatio_max() {
		return ratio_max;
	}

	public void setRatio_max(Double ratioMax) {
		this.ratio_max = ratioMax;
	}

	public Double getEquals() {
		return equals;
	}

	public void setEquals(Double equals) {
		this.equals = equals;
	}

	public void setNum_permutations_covered(Long num_permutations_covered) {
		this.num_permutations_covered = num_permutations_covered;
	}

	public Long getNum_permutations_covered() {
		return num_permutations_covered;
	}

	public Long getDistance_sum() {
		return distance_sum;
	}

	public void setDistance_sum(Long distanceSum) {
		this.distance_sum = distanceSum;
	}

	public Double getRatio_sum() {
		return ratio_sum;
	}

	public void setRatio_sum(Double ratioSum) {
		this.ratio_sum = ratioSum;
	}

	public Long getEquals_absolute() {
		return equals_absolute;
	}

	public void setEquals_absolute(Long equalsAbsolute) {
		this.equals_absolute = equalsAbsolute;
	}

	/**
	 * This returns the stored array itself, so changes made by the caller also change this entry.
	 */
	public Long[] getPermutations_ratio_max_long() {
		return permutations_ratio_max_long;
	}

	/**
	 * This keeps the caller's array reference, not a copy.
	 */
	public void setPermutations_ratio_max_long(Long[] permutationsRatioMaxLong) {
		this.permutations_ratio_max_long = permutationsRatioMaxLong;
	}

}
