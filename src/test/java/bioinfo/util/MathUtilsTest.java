/*
 * Checks MathUtils powers, factorials and factorial sums against hand-computed values, including
 * the zero cases.
 */
package bioinfo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsTest {

	@Test
	public void powersAndFactorials() {
		assertEquals(1024, MathUtils.pow(2, 10));
		assertEquals(1, MathUtils.pow(3, 0));
		assertEquals(1, MathUtils.fact(0));
		assertEquals(120, MathUtils.fact(5));
		assertEquals(2432902008176640000L, MathUtils.fact(20));
	}

	@Test
	public void sumsOfFactorials() {
		assertEquals(0, MathUtils.factSum(0));
		assertEquals(1 + 2 + 6 + 24, MathUtils.factSum(4));
		// The expected 2 + 8 + 48 equals 2^k times k! for k = 1, 2 and 3.
		assertEquals(2 + 8 + 48, MathUtils.factPowSum(3));
	}
}
