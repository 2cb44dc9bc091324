/*
 * Unlike InputDataException, the caller picks the code; PCMCIParameters is expected to use 4003
 * and 4004.
 */
package zml.lib.exception;

/**
 * Thrown when a parameter given to an algorithm is out of its valid range.
 */
public class ParameterException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public ParameterException(int code, String message) {
		super(code, message);
	}
}
