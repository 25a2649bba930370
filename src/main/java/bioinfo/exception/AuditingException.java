package bioinfo.exception;

/**
 * Exception raised to report errors in an auditing operation.
 */
public class AuditingException extends Exception {
	
	/**
	 * Exceptions are Serializable, and a fixed id keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	public AuditingException(String message) {
		super (message);
	}
}
