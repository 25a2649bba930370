package bioinfo.auditor;

import bioinfo.util.PermutationUtils;

import java.util.concurrent.Callable;

/**
 * Thread responsavel por processar uma parte do trabalho.
 */
public class WorkerThread implements Callable<ParcialResult> {
 
 private long start;
 private long end;
 
 /**Intervalo para operar no vetor exactDistances.*/
 private int offset;
 
 /**Distancias exatas de parte do grupo simetrico.*/
 private byte[] exactDistances;
 
 /**Indica tamanho da permutacao.*/
 private int n;
 
 /**Algoritmo que sera auditado.*/
 private RearrangementAlgorithm algorithm;
 
 /**Resultado parcial auditado.*/
 private ParcialResult parcialResult;
 
 /**Se true, permutacoes devem considerar sinais.*/
 private boolean eventSigned;
 
 public WorkerThread(RearrangementAlgorithm algorithm) {
  
  this.algorithm = algorithm;
  parcialResult = new ParcialResult();
 }
 
 @Override
 public ParcialResult call() {
  
  // The same object is returned on each call, so the caller must merge it before the next call.
  parcialResult.reset();
  
  /* Itera desde start ate end e colhe as estatisticas para o algoritmo */
  for (long i=start;i<end;i++) {
   
   // k indexes the block-wide distance array: offset plus position within this slice.
   int k = (int)(i-start)+offset;
   int exactDistance = exactDistances[k];
   int[] permutation = PermutationUtils.unrank(n, i, eventSigned);
   int algorithmDistance = algorithm.getDistance(permutation);
   // An exact distance of 0 gives ratio 1 instead of dividing by zero.
   float ratio;
   
   if (exactDistance != 0)
    ratio = (float) algorithmDistance/exactDistance;
   else
    ratio = 1;
   
   if (ratio > parcialResult.maxRatio) {
    parcialResult.maxRatio = ratio;
    parcialResult.index = 0;
    // A strictly higher ratio restarts the tie list; equal ratios are kept only while fewer than
    // 50 are stored.
    parcialResult.permutationsMaxRatio[parcialResult.index++] = i;
   } else if (ratio == parcialResult.maxRatio && parcialResult.index < parcialResult.permutationsMaxRatio.length) {
    parcialResult.permutationsMaxRatio[parcialResult.index++] = i;
   }

   if (algorithmDistance > parcialResult.diameter)
    parcialResult.diameter = algorithmDistance;
   
   if (algorithmDistance == exactDistance)
    parcialResult.equals++;
   
   parcialResult.ratioSum += ratio;
   parcialResult.distanceSum += algorithmDistance;
  }
  
  // After the reset this is exactly end - start.
  parcialResult.numPermutationsCovered += end-start;
  return parcialResult;
 }
 
 public void setStart(long start) {
  this.start = start;
 }

 public void setEnd(long end) {
  this.end = end;
 }

 public void setN(int n) {
  this.n = n;
 }

 public void setOffset(int offset) {
  this.offset = offset;
 }

 public void setExactDistances(byte[] exactDistances) {
  this.exactDistances = exactDistances;
 }

 public void setEventSigned(boolean eventSigned) {
	this.eventSigned = eventSigned;
 }
 
 public boolean isEventSigned() {
	return eventSigned;
 }
}
