package bioinfo.example;

import bioinfo.auditor.Auditor;
import bioinfo.auditor.RearrangementAlgorithm;

/**
 * Example of a caller: a greedy reversal sort audited by the library.
 * Usage: GreedyReversalExample endpointUrl modelCode threads [ticket]
 */
public class GreedyReversalExample implements RearrangementAlgorithm {

	private final String modelCode;

	public GreedyReversalExample(String modelCode) {
		this.modelCode = modelCode;
	}

	public String getName() {
		return "greedy-reversals-" + modelCode;
	}

	public String getRearrangementModelCode() {
		return modelCode;
	}

	/**
	 * Puts element i+1 at position i with one reversal, left to right; in a signed model an
	 * element left negative costs one more reversal of itself.
	 */
	public int getDistance(int[] array) {
		int[] pi = array.clone();
		boolean signed = "SR".equals(modelCode);
		int reversals = 0;
		for (int i = 0; i < pi.length; i++) {
			int j = i;
			while (Math.abs(pi[j]) != i + 1) {
				j++;
			}
			if (j > i) {
				for (int a = i, b = j; a <= b; a++, b--) {
					int temp = pi[a];
					pi[a] = signed ? -pi[b] : pi[b];
					pi[b] = signed ? -temp : temp;
				}
				reversals++;
			}
			if (pi[i] < 0) {
				pi[i] = -pi[i];
				reversals++;
			}
		}
		return reversals;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: GreedyReversalExample endpointUrl modelCode threads [ticket]");
			System.exit(1);
		}
		new Auditor(args[0]).audit(new GreedyReversalExample(args[1]), Integer.parseInt(args[2]),
				args.length > 3 ? args[3] : null);
	}
}
