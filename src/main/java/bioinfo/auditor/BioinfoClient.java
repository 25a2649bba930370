package bioinfo.auditor;

import bioinfo.entries.AuditingResultEntry;
import bioinfo.entries.AuditingSessionEntry;
import bioinfo.exception.AuditingException;
import bioinfo.util.CompressionUtil;
import bioinfo.util.CryptographyUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Cliente responsavel por efetuar as chamadas dos metodos remotos.
 * Utiliza Apache Axis2 para prover uma interface entre
 * este cliente e o servidor de computacao.
 */
public class BioinfoClient {

	/**Cliente.*/
	private RPCServiceClient serviceClient;
	/**Namespace.*/
	private final String namespaceURI = "http://bioinfo.webservices/xsd";
	/**Sessao atual do algoritmo.*/
	private AuditingSessionEntry session;
	
	/**
	 * Construtor.
	 * 
	 * @param endPointReference - End point do servidor de computacao.
	 * @throws AxisFault
	 * @throws XMLStreamException
	 */
	public BioinfoClient(String endPointReference) throws AxisFault, XMLStreamException {
			
		try {
			
			serviceClient = new RPCServiceClient();
		} catch (AxisFault e) {
			
			e.printStackTrace();
		}

        // The endpoint is set once; every remote call goes through this client.
        Options options = serviceClient.getOptions();
        EndpointReference targetEPR = new EndpointReference(endPointReference);
        options.setTo(targetEPR);
	}
	
	/**
	 * Imprime os dados da sessao em arquivo.
	 * 
	 * @param session - Sessao atual.
	 * @param algorithmName - Nome do algoritmo.
	 * @throws IOException
	 */
	private void printSession(AuditingSessionEntry session, String algorithmName) throws IOException {
		
		// The file name matches existsSession and getSessionFromFile; the counter is not written,
		// so it must be fetched from the server on resume.
		FileWriter fstream = new FileWriter(algorithmName+".session");
		BufferedWriter out = new BufferedWriter(fstream);
		out.write("algorithm_id = "+session.getAlgorithm_id());
		out.newLine();
		out.write("password = "+session.getPassword());
		out.newLine();
		out.write("secret_key = "+session.getSecret_key());
		out.close();
		
	}
	
	/**
	 * Carrega dados da sessao de um arquivo.
	 * 
	 * @param algorithmName - Nome do algoritmo.
	 * @throws Exception
	 */
	private void getSessionFromFile(String algorithmName) throws Exception {
		
		// Reads the key = value lines written by printSession.
		Configuration config = new PropertiesConfiguration(algorithmName + ".session");
		session = new AuditingSessionEntry();
		session.setAlgorithm_id(config.getInt("algorithm_id"));
		session.setPassword(config.getString("password"));
		session.setSecret_key(config.getString("secret_key"));
		
		// Must follow loading, since the counter is decrypted with the secret key just read.
		synchronizeCounter();
	}
	
	/**
	 * Chama um metodo remoto no servidor.
	 * @param methodName - Nome do metodo remoto.
	 * @param opSetArgs - Argumentos da chamada.
	 * @param returnTypes - Tipos de retorno; se nulo, a chamada nao tem resposta.
	 * @return Resposta do servidor, ou null sem resposta.
	 * @throws AuditingException se a chamada falhar, com a mensagem da falha.
	 */
	private Object[] callMethod(String methodName, Object[] opSetArgs, Class[] returnTypes) throws AuditingException {
		
		// An AxisFault is rethrown with its message, so callers never index a null response.
		QName opSetMethodName = new QName(namespaceURI, methodName);
		Object[] response;
		
		try {
		
			// A null returnTypes means no reply is read.
			if (returnTypes == null) {
				serviceClient.invokeRobust(opSetMethodName, opSetArgs);
				response = null;
			} else {
				
				response = serviceClient.invokeBlocking(opSetMethodName, opSetArgs, returnTypes);
				
			}
			
			return response;
			
		} catch (AxisFault e) {
		
			throw new AuditingException("Remote call " + methodName + " failed: " + e.getMessage());
		}	
	}
	
	/**
	 * Interage com o servidor para obter o valor correto do contador.
	 * @throws Exception
	 */
	private void synchronizeCounter() throws Exception {
		
		// Only the algorithm id is sent; the reply holds the counter encrypted with the session
		// secret key.
		Object[] opSetArgs = {session.getAlgorithm_id()};
     	Class[] returnTypes = {String.class};
     	
     	Object[] response =  callMethod("getLastCounter", opSetArgs, returnTypes);

     	if (response == null || response[0] == null)
     		throw new AuditingException("Could not synchronize counter.");
     		
     	String encryptedCounter = (String) response[0];
     	// Long.valueOf rejects non-numeric plaintext with NumberFormatException before the session
     	// counter changes.
     	session.setCounter(""+Long.valueOf(CryptographyUtils.decryptAES(encryptedCounter, session.getSecret_key())));
	}
	
	/**
	 * Incrementa o contador e o retorna criptografado com chave simetrica.
	 * @throws Exception
	 */
	private String getEncryptedCounter() throws Exception {
		
		// Every counted request uses a fresh value: a counter of 41 sends and stores 42. The
		// counter advances even if the call then fails.
		session.setCounter((Long.valueOf(session.getCounter())+1)+"");
		return CryptographyUtils.encryptAES(session.getCounter(), session.getSecret_key());
	}
	
	/**
	 * Checa se existe uma sessao previa para recuperar estado anterior do auditor.
	 * 
	 * @param algorithm_name - Nome do algoritmo.
	 */
	protected boolean existsSession(String algorithm_name) {
		
		// The path is relative to the working directory.
		File file = new File(algorithm_name + ".session");
		return file.exists();
	}
	
	/**
	 * Checa se o evento e sinalizado.
	 * @param eventCode - Codigo de identificacao do evento.
	 * @return true, se sinalizado.
	 * @throws AuditingException
	 */
	protected Boolean isEventSigned(String eventCode) throws AuditingException {
		
		Object[] opSetArgs = {eventCode};
     	Class[] returnTypes = {Boolean.class};
     	
     	Object[] response =  callMethod("isEventSigned", opSetArgs, returnTypes);
     	
     	Boolean isEventSigned = (Boolean) response[0];
     	
     	if (isEventSigned == null)
     		throw new AuditingException("Invalid rearrangement event code.");
     	
     	return isEventSigned;
	}
	
	/**
	 * Busca distancias no servidor para um intervalo de permutacoes.
	 * 
	 * @param start - Posicao inicial inclusiva das permutacoes no grupo simetrico.
	 * @param end - Posicao final exclusiva das permutacoes no grupo simetrico.
	 * @param n - Tamanho da permutacao.
	 * @param eventCode - Codigo de identificacao do evento.
	 * @return Array de bytes com as distancias exatas, ja descomprimido.
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	protected byte[] getPermutationsDistances(long start, long end, int n, String eventCode) throws UnsupportedEncodingException, Exception {
		
		String encryptedCounter = getEncryptedCounter();
		// Argument order must match the parameters of the remote operation.
		Object[] opSetArgs = {start, end, n, eventCode, session.getAlgorithm_id(), encryptedCounter};	
     	Class[] returnTypes = {byte[].class};
     	
     	Object[] response =  callMethod("getPermutationsDistances", opSetArgs, returnTypes);
     	
     	byte[] distances = (byte[]) response[0];
     	
     	if (distances == null)
     		throw new AuditingException("Could not get distances from server.");
     	
     	// The server sends compressed bytes; workers read one distance byte per rank in [start,
     	// end).
     	return CompressionUtil.decompress(distances);
	}
	
	/**
	 * Registra o algoritmo no servidor.
	 * 
	 * @param algorithm_name - Nome do algoritmo.
	 * @param eventCode - Codigo de identificacao do evento.
	 * @param ticket - Ticket opcional para associar com projeto.
	 * @return id do algoritmo no servidor.
	 * @throws Exception
	 */
	protected int registerAlgorithm(String algorithm_name, String eventCode, String ticket) throws Exception {
		
		// A new RSA pair is made per registration; the server encrypts counter, password and
		// secret key with the public half.
		KeyPair keyPair = CryptographyUtils.generateRSAKey();
		
		Object[] opSetArgs = {algorithm_name, eventCode, CryptographyUtils.getKeyAsString(keyPair.getPublic()), ticket};
   		
     	Class[] returnTypes = {AuditingSessionEntry.class};
     	
     	Object[] response =  callMethod("registerAlgorithm", opSetArgs, returnTypes);
     	
     	if (response == null || response[0] == null)
     		throw new AuditingException("Could not register algorithm. " +
     				"Probable reasons: invalid algorithm name or invalid ticket.");
     	else {
	     				
			session = (AuditingSessionEntry) response[0];
			session.setCounter(CryptographyUtils.decryptRSA(session.getCounter(), keyPair.getPrivate()));
			session.setPassword(CryptographyUtils.decryptRSA(session.getPassword(), keyPair.getPrivate()));
			session.setSecret_key(CryptographyUtils.decryptRSA(session.getSecret_key(), keyPair.getPrivate()));	
		}
		
		// Saved so a later run resumes instead of registering again.
		printSession(session, algorithm_name);

		return session.getAlgorithm_id();
	}
	
	/**
	 * Retoma um resultado de auditoria que nao foi completada anteriormente.
	 * @param algorithm_name - Nome do algoritmo.
	 * @return Ultimo resultado parcial.
	 * @throws Exception
	 */
	public AuditingResultEntry resumeAuditing(String algorithm_name) throws Exception {
		
		getSessionFromFile(algorithm_name);
		// This call consumes a counter too, so the file session and synced counter must be loaded
		// first.
		String encryptedCounter = getEncryptedCounter();
		Object[] opSetArgs = {session.getAlgorithm_id(), encryptedCounter};
     	Class[] returnTypes = {AuditingResultEntry.class};
     	
     	Object[] response =  callMethod("resumeAuditing", opSetArgs, returnTypes);
     	AuditingResultEntry returnedValue = (AuditingResultEntry) response[0];
     	
     	if (returnedValue == null)
     		throw new AuditingException("Could not resume audit.");
     	
     	return returnedValue;
	}
	
	/**
	 * Checa no servidor se um grupo simetrico esta disponivel para um dado Sn.
	 * @param eventCode - Codigo de identificacao do evento.
	 * @param n - Tamanho da permutacao.
	 * @return true, se grupo simetrico disponivel.
	 * @throws AuditingException
	 */
	protected Boolean symmetricGroupIsAvailable(String eventCode, int n) throws AuditingException {
		
		Object[] opSetArgs = {eventCode, n};
     	Class[] returnTypes = {Boolean.class};
     	
     	Object[] response =  callMethod("symmetricGroupIsAvailable", opSetArgs, returnTypes);
     	
     	Boolean returnedValue = (Boolean) response[0];
     	
     	if (returnedValue == null)
     		throw new AuditingException("Could not get information about symmetric group.");
     	
     	return returnedValue;
	}
	
	/**
	 * Salva o resultado parcial no servidor.
	 * 
	 * @param result - Resultado da auditoria.
	 * @param completed - Indica se o grupo simetrico atual foi completamente auditado.
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	protected void saveAuditingResult(AuditingResultEntry result, boolean completed) throws UnsupportedEncodingException, Exception {
		
		String encryptedCounter = getEncryptedCounter();
		Object[] opSetArgs = {result, completed, session.getAlgorithm_id(), encryptedCounter};
     	Class[] returnTypes = {Boolean.class};
     	
     	Object[] response =  callMethod("saveAuditingResult", opSetArgs, returnTypes);
     	
     	Boolean returnedValue = (Boolean) response[0];
     	
     	if (!returnedValue.booleanValue())
     		throw new AuditingException("Could not save parcial auditing result.");
		
	}
	
	/**
	 * Informa ao servidor que a sessao atual foi encerrada.
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	protected void stopAuditing() throws UnsupportedEncodingException, Exception {
		
		// Also consumes a counter; Auditor calls this from its finally block even after errors.
		String encryptedCounter = getEncryptedCounter();
		Object[] opSetArgs = {session.getAlgorithm_id(), encryptedCounter};
     	Class[] returnTypes = {Boolean.class};
     	
     	Object[] response =  callMethod("stopAuditing", opSetArgs, returnTypes);
     	
     	Boolean returnedValue = (Boolean) response[0];
     	
     	if (!returnedValue.booleanValue())
     		throw new AuditingException("Stopping auditing failed.");
	}
}
