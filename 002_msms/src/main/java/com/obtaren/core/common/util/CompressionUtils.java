/*
 * Watches replies for the COMPRESSION_NOT_SUPPORTED code and then clears the system's compress
 * flag, so later requests that read isCompressEnabled go uncompressed. Both overloads only pull
 * the code out of their reply type and pass it to handleCode.
 */
package com.obtaren.core.common.util;

import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.Tracer;

/**
 * Turns compression off for a system whose reply to a compressed request says it cannot compress.
 */
public class CompressionUtils {

	/** Reply code of a system that does not support compressed replies. */
	public static final String COMPRESSION_NOT_SUPPORTED_CODE = "COMPRESSION_NOT_SUPPORTED";

	public static void handleCompressStatus(SystemState systemState, SystemResponseData data) {
		if (data != null) {
			handleCode(systemState, data.getCode());
		}
	}

	public static void handleCompressStatus(SystemState systemState, MishmashMapResponse response) {
		if (response != null) {
			handleCode(systemState, response.getErrorCode());
		}
	}

	private static void handleCode(SystemState systemState, String code) {
		// The constant is the receiver of equals, so a null code simply does not match; a null
		// system state is ignored.
		if (systemState != null && COMPRESSION_NOT_SUPPORTED_CODE.equals(code)) {
			Tracer.info(CompressionUtils.class).add("The system does not support compression - turn it off.")
					.add("machine", systemState.getMachineId()).flush();
			systemState.setCompressEnabled(false);
		}
	}
}
