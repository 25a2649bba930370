/*
 * STAND-IN for the computing server that bioinfo.auditor.BioinfoClient calls; not the real server.
 * An Axis2 SOAP/RPC service on a local port, with its state in memory only. It offers two models,
 * "UR" (unsigned reversals) and "SR" (signed reversals), and computes their exact distances by a
 * breadth-first search over the symmetric group. Usage: ComputingServer [port, 6060] [largest n, 5]
 */
package bioinfo.webservices;

import bioinfo.entries.AuditingResultEntry;
import bioinfo.entries.AuditingSessionEntry;
import bioinfo.util.CryptographyUtils;
import bioinfo.util.PermutationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL2Constants;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.rpc.receivers.RPCMessageReceiver;
import org.apache.axis2.transport.http.SimpleHTTPServer;

public class ComputingServer {

	/** Largest n offered; tests change it between audits. */
	public static volatile int largestN = 5;

	private static final Map<String, Boolean> MODELS = new HashMap<String, Boolean>();
	static {
		MODELS.put("UR", false);
		MODELS.put("SR", true);
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Integer> ids = new HashMap<String, Integer>();
	private static final List<Algorithm> algorithms = new ArrayList<Algorithm>();
	private static final Map<String, Map<String, Integer>> distances = new HashMap<String, Map<String, Integer>>();

	private static class Algorithm {
		String eventCode;
		String secretKey;
		long lastCounter;
		int stops;
		List<AuditingResultEntry> results = new ArrayList<AuditingResultEntry>();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6060;
		if (args.length > 1) {
			largestN = Integer.parseInt(args[1]);
		}
		start(port);
		System.out.println("Stand-in computing server at http://127.0.0.1:" + port
				+ "/axis2/services/ComputingServer, largest n " + largestN);
	}

	/**
	 * Deploy this class with the client's namespace and start the HTTP listener.
	 */
	public static SimpleHTTPServer start(int port) throws Exception {
		ConfigurationContext context = ConfigurationContextFactory.createDefaultConfigurationContext();
		Map<String, MessageReceiver> receivers = new HashMap<String, MessageReceiver>();
		receivers.put(WSDL2Constants.MEP_URI_IN_OUT, new RPCMessageReceiver());
		context.getAxisConfiguration().addService(AxisService.createService(ComputingServer.class.getName(),
				context.getAxisConfiguration(), receivers, "http://bioinfo.webservices",
				"http://bioinfo.webservices/xsd", ComputingServer.class.getClassLoader()));
		SimpleHTTPServer server = new SimpleHTTPServer(context, port);
		server.start();
		return server;
	}

	/** The results saved for an algorithm, oldest first; empty for an unknown name. */
	public static synchronized List<AuditingResultEntry> savedResults(String name) {
		Integer id = ids.get(name);
		return id == null ? new ArrayList<AuditingResultEntry>() : new ArrayList<AuditingResultEntry>(algorithms.get(id - 1).results);
	}

	/** How many times an algorithm's audit was stopped; 0 for an unknown name. */
	public static synchronized int stops(String name) {
		Integer id = ids.get(name);
		return id == null ? 0 : algorithms.get(id - 1).stops;
	}

	/** Exact distance of a permutation under a model, or null for an unknown model. */
	public static synchronized Integer exactDistance(String eventCode, int[] permutation) {
		Boolean signed = MODELS.get(eventCode);
		if (signed == null) {
			return null;
		}
		String key = eventCode + permutation.length;
		if (!distances.containsKey(key)) {
			distances.put(key, searchDistances(permutation.length, signed));
		}
		return distances.get(key).get(Arrays.toString(permutation));
	}

	/** Breadth-first search from the identity; reversals are their own inverses. */
	private static Map<String, Integer> searchDistances(int n, boolean signed) {
		Map<String, Integer> level = new HashMap<String, Integer>();
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		int[] identity = new int[n];
		for (int i = 0; i < n; i++) {
			identity[i] = i + 1;
		}
		level.put(Arrays.toString(identity), 0);
		queue.add(identity);
		while (!queue.isEmpty()) {
			int[] pi = queue.poll();
			int d = level.get(Arrays.toString(pi)) + 1;
			for (int i = 0; i < n; i++) {
				for (int j = signed ? i : i + 1; j < n; j++) {
					int[] next = pi.clone();
					for (int k = 0; k <= j - i; k++) {
						next[i + k] = signed ? -pi[j - k] : pi[j - k];
					}
					if (level.putIfAbsent(Arrays.toString(next), d) == null) {
						queue.add(next);
					}
				}
			}
		}
		return level;
	}

	/** The registered algorithm with this id, or null. */
	private static synchronized Algorithm find(int algorithmId) {
		return algorithmId < 1 || algorithmId > algorithms.size() ? null : algorithms.get(algorithmId - 1);
	}

	/** Accepts a counter only when it decrypts above the last one accepted for the algorithm. */
	private static synchronized Algorithm accept(int algorithmId, String encryptedCounter) {
		Algorithm algorithm = find(algorithmId);
		if (algorithm == null || encryptedCounter == null) {
			return null;
		}
		try {
			long counter = Long.parseLong(CryptographyUtils.decryptAES(encryptedCounter, algorithm.secretKey));
			if (counter <= algorithm.lastCounter) {
				return null;
			}
			algorithm.lastCounter = counter;
			return algorithm;
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	private static String encryptRSA(String text, String publicKey) throws GeneralSecurityException {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public Boolean isEventSigned(String eventCode) {
		return eventCode == null ? null : MODELS.get(eventCode);
	}

	public AuditingSessionEntry registerAlgorithm(String name, String eventCode, String publicKey, String ticket)
			throws GeneralSecurityException {
		synchronized (ComputingServer.class) {
			if (name == null || name.isEmpty() || ids.containsKey(name) || isEventSigned(eventCode) == null) {
				return null;
			}
			Algorithm algorithm = new Algorithm();
			algorithm.eventCode = eventCode;
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			algorithm.secretKey = Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
			algorithm.lastCounter = RANDOM.nextInt(1000);
			byte[] password = new byte[12];
			RANDOM.nextBytes(password);

			AuditingSessionEntry session = new AuditingSessionEntry();
			session.setCounter(encryptRSA("" + algorithm.lastCounter, publicKey));
			session.setPassword(encryptRSA(Base64.getEncoder().encodeToString(password), publicKey));
			session.setSecret_key(encryptRSA(algorithm.secretKey, publicKey));
			algorithms.add(algorithm);
			session.setAlgorithm_id(algorithms.size());
			ids.put(name, algorithms.size());
			System.out.println("registered " + name + " (" + eventCode + ") as algorithm " + algorithms.size());
			return session;
		}
	}

	public String getLastCounter(int algorithmId) throws GeneralSecurityException {
		synchronized (ComputingServer.class) {
			Algorithm algorithm = find(algorithmId);
			return algorithm == null ? null : CryptographyUtils.encryptAES("" + algorithm.lastCounter, algorithm.secretKey);
		}
	}

	public byte[] getPermutationsDistances(long start, long end, int n, String eventCode, int algorithmId,
			String encryptedCounter) throws IOException {
		Algorithm algorithm = accept(algorithmId, encryptedCounter);
		if (algorithm == null || !eventCode.equals(algorithm.eventCode) || !symmetricGroupIsAvailable(eventCode, n)) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bytes);
		for (long rank = start; rank < end; rank++) {
			out.write(exactDistance(eventCode, PermutationUtils.unrank(n, rank, MODELS.get(eventCode))));
		}
		out.close();
		return bytes.toByteArray();
	}

	public Boolean symmetricGroupIsAvailable(String eventCode, int n) {
		return isEventSigned(eventCode) == null ? null : n <= largestN;
	}

	public Boolean saveAuditingResult(AuditingResultEntry result, boolean completed, int algorithmId,
			String encryptedCounter) {
		Algorithm algorithm = accept(algorithmId, encryptedCounter);
		if (algorithm == null || result == null) {
			return false;
		}
		synchronized (ComputingServer.class) {
			algorithm.results.add(result);
		}
		System.out.println("saved algorithm " + algorithmId + ": n " + result.getN() + ", covered "
				+ result.getNum_permutations_covered() + ", diameter " + result.getDiameter() + ", average distance "
				+ result.getAverage_distance() + ", ratio avg " + result.getRatio_avg() + ", ratio max "
				+ result.getRatio_max() + ", equals " + result.getEquals() + ", completed " + completed);
		return true;
	}

	public AuditingResultEntry resumeAuditing(int algorithmId, String encryptedCounter) {
		Algorithm algorithm = accept(algorithmId, encryptedCounter);
		synchronized (ComputingServer.class) {
			return algorithm == null || algorithm.results.isEmpty() ? null
					: algorithm.results.get(algorithm.results.size() - 1);
		}
	}

	public Boolean stopAuditing(int algorithmId, String encryptedCounter) {
		Algorithm algorithm = accept(algorithmId, encryptedCounter);
		if (algorithm == null) {
			return false;
		}
		synchronized (ComputingServer.class) {
			algorithm.stops++;
		}
		System.out.println("stopped algorithm " + algorithmId);
		return true;
	}
}
