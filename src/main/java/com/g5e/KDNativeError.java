/*
 * Carries an integer KD error code in an unchecked exception, with the code both in the message
 * and in a public field.
 */
package com.g5e;

/**
 * Thrown to the engine with a KD error code, such as 5 (try again), 24 (not found) or 27 (not
 * supported).
 */
public class KDNativeError extends RuntimeException
{
	/**
	 * Read by the engine.
	 */
	public final int error;

	public KDNativeError(int error)
	{
		// For example, new KDNativeError(24) has the message "KD error 24" and error 24.
		super("KD error " + error);
		this.error = error;
	}
}
