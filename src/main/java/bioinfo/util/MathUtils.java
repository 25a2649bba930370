package bioinfo.util;

public class MathUtils {

	/**
	 * Compute b to the power of p.
	 */
	public static long pow(int b, int p) {
		// p <= 0 gives 1, and overflow wraps silently.
		long value = 1;
		for (int i = 0; i < p; i++) {
			value *= b;
		}
		return value;
	}

	/**
	 * Compute the value n!.
	 */
	public static long fact(int n) {
		long result = 1;
		// The result is exact up to n = 20, and 21! wraps silently.
		for (int i = 1; i <= n; i++) {
			result *= i;
		}
		return result;
	}

	/**
	 * Compute the sum of the factorials [1!+2!+3!+...+n!].
	 */
	public static long factSum(int n) {
		long sum = 0;
		long fact = 1;
		for (int i = 1; i <= n; i++) {
			fact *= i;
			sum += fact;
		}
		return sum;
	}

	/**
	 * Compute the sum [2^1*1!+2^2*2!+2^3*3!+...+2^n*n!].
	 */
	public static long factPowSum(int n) {
		long sum = 0;
		long fact = 1;
		for (int i = 1; i <= n; i++) {
			// fact now holds 2^i * i!, so for n = 3 the sum is 2 + 8 + 48 = 58.
			fact = fact * i * 2L;
			sum += fact;
		}
		return sum;
	}

}
