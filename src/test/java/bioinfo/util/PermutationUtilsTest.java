/*
 * Checks PermutationUtils. Unrank must turn every rank below the group size into a distinct
 * permutation of 1..n, with signs ignored when the values are compared. The test also pins the
 * group sizes and the comma-separated text form and its measured size.
 */
package bioinfo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PermutationUtilsTest {

	@Test
	public void unrankGivesEveryPermutationOnce() {
		// These two fixed ranks pin the ranking order, so a change to it fails here even if unrank
		// still reaches every permutation.
		assertArrayEquals(new int[] {2, 3, 1}, PermutationUtils.unrank(3, 0, false));
		assertArrayEquals(new int[] {1, -2}, PermutationUtils.unrank(2, 5, true));
		assertDistinct(4, false);
		assertDistinct(3, true);
	}

	private static void assertDistinct(int n, boolean signed) {
		Set<String> seen = new HashSet<String>();
		long count = PermutationUtils.getNumberOfPermutations(signed, n);
		for (long rank = 0; rank < count; rank++) {
			int[] pi = PermutationUtils.unrank(n, rank, signed);
			int[] values = new int[n];
			for (int i = 0; i < n; i++) {
				// Absolute values are taken so that a signed permutation still has to hold each of
				// 1..n exactly once.
				values[i] = Math.abs(pi[i]);
			}
			Arrays.sort(values);
			for (int i = 0; i < n; i++) {
				assertEquals(i + 1, values[i]);
			}
			seen.add(Arrays.toString(pi));
		}
		// The set drops duplicate text forms, so equal sizes mean no two ranks gave the same
		// signed permutation.
		assertEquals(count, seen.size());
	}

	@Test
	public void countsPermutations() {
		assertEquals(24, PermutationUtils.getNumberOfPermutations(false, 4));
		assertEquals(48, PermutationUtils.getNumberOfPermutations(true, 3));
	}

	@Test
	public void formatsAndMeasuresPermutations() {
		String text = PermutationUtils.getPermutation(new int[] {3, -1, 2});
		assertEquals("3,-1,2", text);
		assertEquals(3, PermutationUtils.permutationSize(text));
		assertEquals(1, PermutationUtils.permutationSize("7"));
	}
}
