/*
 * Stand-in for the simulator's HIL engine class, which no registry serves: only the members that
 * the mocks call.
 */
package com.is2t.hil;

public class HIL {

	private static final HIL Instance = new HIL();

	public static HIL getInstance() {
		return Instance;
	}

	/**
	 * Hands a filled buffer back to the calling application. Here the application and the mock
	 * run in one JVM and share the array, so there is nothing to send.
	 */
	public void flushContent(byte[] array) {
	}
}
