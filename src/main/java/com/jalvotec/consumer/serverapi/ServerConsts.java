/*
 * Server error-type names; handleInvalidScan compares SAMPLE_INVALID_SCAN with the error type.
 */
package com.jalvotec.consumer.serverapi;

public class ServerConsts {
	public static final String SAMPLE_HIGH_AMBIENT = "SampleHighAmbient";
	public static final String SAMPLE_INVALID_SCAN = "InvalidScan";
}
