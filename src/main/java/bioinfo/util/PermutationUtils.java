package bioinfo.util;

public class PermutationUtils {

	/**
	 * Return the identity permutation with a given size.
	 */
	private static int[] getIdentityPermutation(int n) {
		int[] pi = new int[n];
		for (int i = 0; i < n; i++) {
			pi[i] = i + 1;
		}
		return pi;
	}

	/**
	 * Interchange the values of v[i] and v[j]
	 */
	private static void swap(int[] v, int i, int j) {
		int temp = v[i];
		v[i] = v[j];
		v[j] = temp;
	}

	/**
	 * Unrank an unsigned permutation in place, starting from the given permutation.
	 */
	private static void unrankUnsignedPermutation(int n, long r, int[] pi) {
		// Swaps slot n-1 with slot r mod n, then recurses on r / n. Ranks 0 to n!-1 each give a
		// distinct permutation, but rank 0 is not the identity: for n = 3 it gives 2,3,1.
		if (n > 0) {
			swap(pi, n - 1, (int) (r % n));
			unrankUnsignedPermutation(n - 1, r / n, pi);
		}
	}

	/**
	 * Return the unsigned permutation at a given rank.
	 */
	private static int[] unrankUnsignedPermutation (int n, long r) {
		int[] pi = getIdentityPermutation(n);
		unrankUnsignedPermutation(n, r, pi);
		return pi;
	}

	/**
	 * Return the signed permutation at a given rank.
	 */
	private static int[] unrankSignedPermutation(int n, long rank) {
		// First, unrank the sign of the permutation
		long r = rank % MathUtils.pow(2, n);
		// The low n bits of rank pick the signs, with bit 0 going to the last element, and the
		// quotient picks the order. For n = 2, rank 5 gives r = 1 and order 1, so the result is
		// 1,-2.
		rank -= r;
		rank /= MathUtils.pow(2, n);

		// Second, unrank the set of numbers in an unsigned permutation
		int[] pi = getIdentityPermutation(n);
		unrankUnsignedPermutation(n, rank, pi);

		// Associate the signs with the numbers
		for (int i = n - 1; i >= 0; i--) {
			if (r % 2 == 1) {
				pi[i] = -1 * pi[i];
			}
			r /= 2;
		}

		return pi;
	}

	/**
	 * Given a comma separated permutation find the size associated with it.
	 */
	public static int permutationSize(String permutation) {
		int n = 1;
		for (char c : permutation.toCharArray()) {
			if (c == ',') {
				n++;
			}
		}
		return n;
	}

	/**
	 * Return the permutation associated with a given rank and order.
	 */
	public static int[] unrank(int n, long rank, boolean signed) {
		return signed ? unrankSignedPermutation(n, rank) : unrankUnsignedPermutation(n, rank);
	}

	/**
	 * Return a formatted string with the permutation.
	 */
	public static String getPermutation(int[] pi) {
		StringBuffer permutation = new StringBuffer();
		// An empty array throws here. The output format matches what permutationSize counts.
		permutation.append(pi[0]);
		for (int i = 1; i < pi.length; i++) {
			permutation.append("," + pi[i]);
		}
		return permutation.toString();
	}

	/**
	 * Return the number of permutations of a given type and size n.
	 */
	public static long getNumberOfPermutations(boolean signed, int n) {
		// This overflows long from n = 17 for signed permutations and from n = 21 for unsigned
		// ones.
		return signed ? MathUtils.fact(n) * MathUtils.pow(2, n) : MathUtils.fact(n);
	}

}
