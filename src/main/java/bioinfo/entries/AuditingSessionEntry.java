package bioinfo.entries;

/**
 * This class stores the session of an algorithm registered on the computing server.
 */
public class AuditingSessionEntry {

	private Integer algorithm_id;
	private String counter;				// last counter sent to the server
	private String password;
	private String secret_key;			// symmetric key that encrypts the counter

	public Integer getAlgorithm_id() {
		return algorithm_id;
	}

	public void setAlgorithm_id(Integer algorithmId) {
		this.algorithm_id = algorithmId;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecret_key() {
		return secret_key;
	}

	public void setSecret_key(String secretKey) {
		this.secret_key = secretKey;
	}

}
