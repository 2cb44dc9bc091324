/*
 * Ties each kind of input-data failure to a fixed code from 3001 to 3003 and hands it to
 * ZMLException. Callers can then catch one type and tell the cases apart with getCode.
 */
package zml.lib.exception;

/**
 * Thrown when input data is invalid, insufficient or incompatible with the algorithm; the error
 * code is taken from the kind of problem.
 */
public class InputDataException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public enum InputDataExceptions {
		INPUT_DATA_INCOMPATIBLE(3001), INPUT_DATA_INVALID(3002), INPUT_DATA_INSUFFICIENT(3003);

		private final int code;

		InputDataExceptions(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public InputDataException(InputDataExceptions type, String message) {
		super(type.getCode(), message);
	}
}
