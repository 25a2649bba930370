/*
 * Runs the Auditor end to end over SOAP against an in-process ComputingServer, started once per
 * class on a loopback port. Each audit first sets the server's static largestN, which limits the
 * sizes n the audit can reach. Afterwards the test reads back what the server stored through
 * savedResults and stops. A name that is already registered is refused a second time, so every
 * test builds algorithms with names of its own. The session file named after each algorithm is
 * deleted after every test.
 */
package bioinfo.auditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bioinfo.entries.AuditingResultEntry;
import bioinfo.exception.AuditingException;
import bioinfo.util.PermutationUtils;
import bioinfo.webservices.ComputingServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Audits against the stand-in computing server, started in-process on a free loopback port.
 */
public class AuditorTest {

	private static SimpleHTTPServer server;
	private static String url;
	/**
	 * Each TestAlgorithm adds its name here when it is built, so deleteSessions knows every
	 * <name>.session file the audits may have written.
	 */
	private final List<String> names = new ArrayList<String>();

	/** The exact distance, plus extra off the identity. */
	private class TestAlgorithm implements RearrangementAlgorithm {
		private final String name;
		private final String code;
		private final int extra;

		TestAlgorithm(String name, String code, int extra) {
			this.name = name;
			this.code = code;
			this.extra = extra;
			names.add(name);
		}

		public String getName() {
			return name;
		}

		public String getRearrangementModelCode() {
			return code;
		}

		public int getDistance(int[] array) {
			int exact = ComputingServer.exactDistance(code, array);
			// The identity keeps 0, so extra changes only the answers off the identity; with extra
			// 1, a permutation at exact distance 1 is reported as 2, which gives the ratio 2 the
			// tests expect.
			return exact == 0 ? 0 : exact + extra;
		}
	}

	private static String urlOfFreePort() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket frees it for the server, and
		// also gives a port that refuses connections when nothing is started on it.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/axis2/services/ComputingServer";
	}

	@BeforeClass
	public static void startServer() throws Exception {
		url = urlOfFreePort();
		server = ComputingServer.start(new URL(url).getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void deleteSessions() {
		for (String name : names) {
			new File(name + ".session").delete();
		}
	}

	private void audit(TestAlgorithm algorithm, int largestN) throws Exception {
		// largestN is static and shared, so it is set just before each audit; 3 is the thread
		// count and null means no ticket.
		ComputingServer.largestN = largestN;
		new Auditor(url).audit(algorithm, 3, null);
	}

	@Test
	public void auditSavesEveryGroupOfBothModels() throws Exception {
		audit(new TestAlgorithm("exact-UR", "UR", 0), 3);
		audit(new TestAlgorithm("plus-one-SR", "SR", 1), 3);

		List<AuditingResultEntry> exact = ComputingServer.savedResults("exact-UR");
		List<AuditingResultEntry> plusOne = ComputingServer.savedResults("plus-one-SR");
		// With largestN 3, one result is expected for each n from 1 to 3, oldest first, which is
		// why result n sits at index n - 1.
		assertEquals(3, exact.size());
		assertEquals(3, plusOne.size());
		for (int n = 1; n <= 3; n++) {
			AuditingResultEntry result = exact.get(n - 1);
			assertEquals(n, (int) result.getN());
			assertEquals(PermutationUtils.getNumberOfPermutations(false, n), (long) result.getNum_permutations_covered());
			// An exact algorithm covers the whole group, so both the largest ratio and the
			// fraction of equal answers are 1.0.
			assertEquals(1.0, result.getRatio_max(), 0);
			assertEquals(1.0, result.getEquals(), 0);

			// Only the identity is exact, and the ranks at distance 1 have the ratio 2.
			result = plusOne.get(n - 1);
			long count = PermutationUtils.getNumberOfPermutations(true, n);
			assertEquals(n, (int) result.getN());
			assertEquals(count, (long) result.getNum_permutations_covered());
			assertEquals(1L, (long) result.getEquals_absolute());
			assertEquals(1.0 / count, result.getEquals(), 1e-9);
			assertEquals(2.0, result.getRatio_max(), 0);
			List<Long> ranks = new ArrayList<Long>();
			// This recomputes which ranks lie at exact distance 1 and expects exactly those among
			// the saved ratio-max permutations; for n = 1 the group is {1, -1}, so equals is 1/2
			// and only the rank of -1 is listed.
			for (long rank = 0; rank < count; rank++) {
				if (ComputingServer.exactDistance("SR", PermutationUtils.unrank(n, rank, true)) == 1) {
					ranks.add(rank);
				}
			}
			Long[] saved = result.getPermutations_ratio_max_long();
			Arrays.sort(saved);
			assertEquals(ranks, Arrays.asList(saved));
		}

		// The identity is the last rank, so the first slices of an algorithm that answers 0 tie at ratio 0.
		audit(new TestAlgorithm("always-zero", "UR", 0) {
			// Every answer is 0, even off the identity.
			public int getDistance(int[] array) {
				return 0;
			}
		}, 3);
		List<AuditingResultEntry> zero = ComputingServer.savedResults("always-zero");
		assertEquals(3, zero.size());
		assertEquals(1.0, zero.get(2).getRatio_max(), 0);
	}

	@Test
	public void auditResumesWithTheSameAlgorithm() throws Exception {
		TestAlgorithm algorithm = new TestAlgorithm("resumed", "UR", 0);
		// The first audit ends at n = 2 and keeps its session file, so the second one is expected
		// to add only n = 3 to the same registration, with the same id on every result.
		audit(algorithm, 2);
		audit(algorithm, 3);

		List<AuditingResultEntry> results = ComputingServer.savedResults("resumed");
		assertEquals(3, results.size());
		for (int n = 1; n <= 3; n++) {
			assertEquals(n, (int) results.get(n - 1).getN());
			assertEquals(results.get(0).getId(), results.get(n - 1).getId());
		}
		// 3! = 6 unsigned permutations for n = 3.
		assertEquals(6L, (long) results.get(2).getNum_permutations_covered());
	}

	@Test
	public void refusedInputsLeaveNoSession() throws Exception {
		// XX is not a model the server offers, so registration is expected to fail, and neither a
		// session file nor a result is written.
		audit(new TestAlgorithm("unknown-model", "XX", 0), 2);
		assertFalse(new File("unknown-model.session").exists());
		assertTrue(ComputingServer.savedResults("unknown-model").isEmpty());

		// The name is taken once its session file is gone, so the server refuses a second registration.
		TestAlgorithm taken = new TestAlgorithm("taken", "UR", 0);
		audit(taken, 1);
		assertTrue(new File("taken.session").delete());
		audit(taken, 1);
		// The refused second audit writes no file and leaves the first audit's single result as
		// the only one stored.
		assertFalse(new File("taken.session").exists());
		assertEquals(1, ComputingServer.savedResults("taken").size());
	}

	@Test
	public void failuresStillStopTheSessionAndKeepTheirCause() throws Exception {
		// No pool can be made for zero threads, yet the registered session is stopped.
		new Auditor(url).audit(new TestAlgorithm("no-threads", "UR", 0), 0, null);
		assertEquals(1, ComputingServer.stops("no-threads"));

		try {
			// Nothing listens on this freshly closed port, so the call is expected to fail, with
			// the connection error kept in the AuditingException message.
			new Auditor(urlOfFreePort()).symmetricGroupIsAvailable("UR", 1);
			fail("a call to a closed port must fail");
		} catch (AuditingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
		}
	}
}
