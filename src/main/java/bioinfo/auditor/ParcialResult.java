package bioinfo.auditor;

/**
 * Representa um estado de auditoria parcial.
 */
class ParcialResult {

	/**Diametro do conjunto auditado.*/
	protected int diameter;
	/**Razao maxima do conjunto auditado.*/
	protected double maxRatio;
	/**Somatorio das razoes.*/
	protected double ratioSum;
	/**Somatorio das distancias.*/
	protected long distanceSum;
	/**Numero de vezes em que o algoritmo encontrou a distancia exata.*/
	protected long equals;
	/**Permutacoes com maior razao.*/
	protected Long[] permutationsMaxRatio;
	/**Quantidade de permutacoes cobertas pelo auditor.*/
	protected long numPermutationsCovered;

	/**Indice para array de permutacoes com maior razao. */
	protected int index;
	
	/**
	 * Construtor.
	 */
	public ParcialResult() {
		
		// Keeps at most 50 ranks with the highest ratio; index counts the valid entries.
		permutationsMaxRatio = new Long[50];
		reset();
	}
	
	/**
	 * Reseta atributos.
	 */
	public void reset() {
		
		// The rank array is not cleared; only the first index entries count.
		equals = 0;
		diameter = 0;
		maxRatio = 0;
		ratioSum = 0;
		distanceSum = 0;
		numPermutationsCovered = 0;
		index = 0;
	}	
}
