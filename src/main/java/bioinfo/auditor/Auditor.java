package bioinfo.auditor;

import bioinfo.entries.AuditingResultEntry;
import bioinfo.util.PermutationUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.stream.XMLStreamException;

import org.apache.axis2.AxisFault;

/**
 * Cliente que realiza a auditoria de algoritmos.
 * 
 * Utiliza multithreading para dividir o esforco computacional em paralelo sobre
 * um conjunto pre-definido de permutacoes. Envia os resultados intermediarios
 * ao servidor apos cada bloco processado.
 */
public class Auditor extends BioinfoClient {

	/**
	 * Numero maximo de permutacoes a serem requisitadas ao servidor por chamada.
	 */
	private static int MAX_PERMUTATIONS_PER_REQUEST = 3000000;
	
	/**
	 * Construtor.
	 * @param endPointReference - URI para o servidor.
	 * @throws AxisFault
	 * @throws XMLStreamException
	 */
	public Auditor(String endPointReference) throws AxisFault, XMLStreamException {
		super(endPointReference);
	}
	
	/**
	 * Junta os dois arrays em um so.
	 * @param arrayA - Array A de tamanho sizeA.
	 * @param sizeA - Tamanho do array A.
	 * @param arrayB - Array B de tamanho sizeB.
	 * @param sizeB - Tamanho do array B.
	 * @param maxSize - Tamanho maximo do array resultante.
	 * @return array C = array A + array B.
	 */
	private Long[] appendArrays(Long[] arrayA, int sizeA, Long[] arrayB, int sizeB, int maxSize) {
		
		// Output is cut to maxSize; e.g. sizeA 48, sizeB 10, maxSize 50 copies only two entries of
		// B.
		int j = Math.min(sizeA+sizeB, maxSize);
		Long[] temp = new Long[j];
		int i;
		
		// With sizeA 0 arrayA is never read, so null is accepted here.
		for (i=0;i<sizeA;i++) {
			temp[i] = arrayA[i];
		}

		for (i=0;i<(j-sizeA)&&i<sizeB;i++) {
			temp[sizeA+i] = arrayB[i];
		}

		return temp;
	}
	
	/**
	 * Compila um resultado parcial no resultado atual.
	 * @param result - Resultado atual.
	 * @param parcialResult - Resultado parcial.
	 */
	private void compileResult(AuditingResultEntry result, ParcialResult parcialResult) {
		
		/* Atualiza contadores */
		result.setDistance_sum(result.getDistance_sum()+parcialResult.distanceSum);
		result.setRatio_sum(result.getRatio_sum()+parcialResult.ratioSum);
		result.setEquals_absolute(result.getEquals_absolute()+parcialResult.equals);
		result.setNum_permutations_covered(result.getNum_permutations_covered()+parcialResult.numPermutationsCovered);
		
		/* Verifica diametro */
		if (result.getDiameter()<parcialResult.diameter) {
			result.setDiameter(parcialResult.diameter);
		}
		
		/* Verifica razao maxima. */
		if (result.getRatio_max()<parcialResult.maxRatio) {
			result.setRatio_max(parcialResult.maxRatio);
			// A higher ratio replaces the stored list with this worker's first index ranks.
			result.setPermutations_ratio_max_long(appendArrays(null, 0, parcialResult.permutationsMaxRatio, parcialResult.index, parcialResult.permutationsMaxRatio.length));
		} else if (result.getRatio_max() == parcialResult.maxRatio) {
			// Ties are appended, keeping at most 50 ranks in total; after reset() no list is stored yet.
			Long[] stored = result.getPermutations_ratio_max_long();
			result.setPermutations_ratio_max_long(appendArrays(stored, stored == null ? 0 : stored.length, parcialResult.permutationsMaxRatio, parcialResult.index, parcialResult.permutationsMaxRatio.length));
		}
	}
	
	/**
	 * Atualiza o resultado com valores relativos. De outra forma so seriam consideradas estatisticas
	 * globais ate o momento.
	 * @param result - Resultado a ser atualizado.
	 */
	private void setRelativeResults(AuditingResultEntry result) {
	
		// Averages span all permutations of group n covered so far, including earlier runs.
		result.setAverage_distance((double)result.getDistance_sum()/result.getNum_permutations_covered());
		result.setRatio_avg(result.getRatio_sum()/result.getNum_permutations_covered());
		result.setEquals((double)result.getEquals_absolute()/result.getNum_permutations_covered());
	}
	
	/**
	 * Audita o algoritmo sobre todo o conjunto de permutacoes de cada grupo simetrico disponivel
	 * no servidor, usando a enumeracao de bioinfo.util.PermutationUtils. Os resultados parciais
	 * sao enviados ao servidor apos cada bloco com o metodo saveAuditingResult.
	 * @param algorithm - Algoritmo a ser auditado.
	 * @param numOfThreads - Numero de threads.
	 * @param ticket - Ticket para associar a um projeto.
	 */
	public void audit(RearrangementAlgorithm algorithm, int numOfThreads, String ticket) {
		
		AuditingResultEntry result;
		int n;
		boolean eventSigned;
		ExecutorService threadPool = null;
		long i;
		int j,k;
		byte[] exactDistances = null;
		long start,end;
		long threadStart;
		int inc;
		try {
			eventSigned = isEventSigned(algorithm.getRearrangementModelCode());
		} catch (Exception e2) {
			e2.printStackTrace();
			return;
		}
		
		try {
			
			/* Checa se sessao existe (arquivo) */
			if (!existsSession(algorithm.getName())) {
				// Without a session file the algorithm is registered and auditing starts at n = 1;
				// otherwise n comes from the server.
				int id = registerAlgorithm(algorithm.getName(), algorithm.getRearrangementModelCode(), ticket);
				n = 1;
				result = new AuditingResultEntry();
				result.setN(n);
				result.setId(id);
			}
			/* Se existe, recupera */
			else {
				result = resumeAuditing(algorithm.getName());
				n = result.getN();
			}
		} catch (Exception e2) {
			System.err.println("Error: "+e2.getMessage());
			return;
		}
		
		long numberOfPermutations;
		
		try {
			
			numberOfPermutations = PermutationUtils.getNumberOfPermutations(eventSigned, n);		
			threadPool = Executors.newFixedThreadPool(numOfThreads);
			
			WorkerThread[] workers = new WorkerThread[numOfThreads];
			
			/* Cria threads */
			for (k=0;k<numOfThreads;k++) {
		
				workers[k] = new WorkerThread(algorithm);
				workers[k].setN(n);
				workers[k].setEventSigned(eventSigned);
			}
			
			Future[] futures = new Future[numOfThreads];
			
			/* Loop principal */
			while (symmetricGroupIsAvailable(algorithm.getRearrangementModelCode(),n)) {
				
				/* Itera sobre as permutacoes, dividindo o esforco em blocos. */
				for (i=result.getNum_permutations_covered();i<numberOfPermutations;i+=MAX_PERMUTATIONS_PER_REQUEST) {
					
					// Blocks hold at most MAX_PERMUTATIONS_PER_REQUEST ranks; starting at the
					// covered count lets a resumed audit continue where it stopped.
					start = i;
					end = Math.min(start+MAX_PERMUTATIONS_PER_REQUEST, numberOfPermutations);
					
					/* Busca as distancias exatas no servidor */
					exactDistances = getPermutationsDistances(start, end, n, algorithm.getRearrangementModelCode());
					
					/* Distribui o bloco entre as threads */
					for (j=0,threadStart=start, inc=(int)Math.ceil((double)(end-start)/numOfThreads); threadStart<end; threadStart+=inc,j++) {
								
						// inc is ceil(block size / threads), e.g. 1,000,000 over 3 threads gives
						// 333,334 per slice; 5 ranks over 4 threads make only 3 slices, so j
						// counts the submitted slices.
						long threadEnd = Math.min(threadStart + inc, end);
						workers[j].setStart(threadStart);
						workers[j].setEnd(threadEnd);
						// Offset is relative to the block, since exactDistances holds only that
						// block's ranks.
						workers[j].setOffset(j*inc);
						workers[j].setExactDistances(exactDistances);
						futures[j] = threadPool.submit(workers[j]);
					}
						
					/* Coleta resultados */
					for (k=0;k<j;k++) {
						// All results are merged before the workers are resubmitted, because
						// call() resets and returns the same ParcialResult object.
						ParcialResult parcialResult = (ParcialResult) futures[k].get();					
						compileResult(result, parcialResult);
					}
					
					// The save below sends completed as true only on the final block of group n.
					setRelativeResults(result);
					
					/* Salva resultado parcial */
					saveAuditingResult(result, i+MAX_PERMUTATIONS_PER_REQUEST >= numberOfPermutations);
				}
				
				// The outer loop ends when the server has no group for the new n.
				n++;
				result.reset();
				result.setN(n);
				
				/* Atualiza numero de permutacoes e threads */
				numberOfPermutations = PermutationUtils.getNumberOfPermutations(eventSigned, n);
				
				for (k=0;k<numOfThreads;k++) {
					workers[k].setN(n);
				}
			}
		} catch (Exception e1) {
			System.err.println("Error: "+e1.getMessage());
		} 
		finally {
			try {
				// Runs on error too, so pool threads end and the server is told the session
				// stopped; the pool is null when it could not be made.
				if (threadPool != null)
					threadPool.shutdown();
				stopAuditing();
			} catch (Exception e) {
				System.err.println("Error: "+e.getMessage());
			}
		}
		
	}
}
