/*
 * Keeps a numeric code beside the message so that callers and tests can check getCode. The
 * three-argument constructor also keeps the wrapped cause.
 */
package zml.lib.exception;

/**
 * Base checked exception of the zml libraries; each failure carries a numeric error code.
 */
public class ZMLException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ZMLException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ZMLException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
