/*
 * Stand-in for the simulator's exception that carries a native error code to the application,
 * which no registry serves: only the members that the mocks call, and the getter for the code.
 */
package ej.sni;

import java.io.IOException;

public class NativeIOException extends IOException {

	private final int errorCode;

	public NativeIOException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
