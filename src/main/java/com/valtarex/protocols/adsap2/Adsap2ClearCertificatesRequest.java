/*
 * Builds and checks a fieldless request with command id 2. isValid accepts it only while it holds
 * no fields, and isReplyValid accepts a reply only when its command id is 130 and the reply's own
 * isValid passes.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

public class Adsap2ClearCertificatesRequest extends Adsap2Message {
	private static final String TRACE_CONTEXT = "Adsap2ClearCertificatesRequest";

	protected Adsap2ClearCertificatesRequest() {
		super(2, null);
	}

	protected Adsap2ClearCertificatesRequest(Vector vFields) {
		super(2, vFields);
	}

	@Override
	public boolean isValid() {
		// Verify valid number of fields
		if (getNumberOfFields() > 0) {
			Trace.logError(TRACE_CONTEXT, "Too many fields defined, expect zero");
			return (false);
		}

		// Done
		return (true);
	}

	@Override
	public boolean isReplyValid(Adsap2Message reply) {
		// Trace Entry
		Trace.logInfo(TRACE_CONTEXT, "isReplyValid()");

		// Verify there is a reply
		if (reply == null) {
			Trace.logError(TRACE_CONTEXT, "Invalid parameter for isReplyValid()");
			return (false);
		}

		// Verify that reply is corrrect type
		if (reply.getCommandId() != 130) {
			Trace.logError(TRACE_CONTEXT, "Invalid Reply[" + reply.getCommandId() + "]");
			return (false);
		}

		// Domain specific checks
		return (reply.isValid());
	}

	public static Adsap2ClearCertificatesRequest createClearCertificatesRequest() {
		// Done
		return (new Adsap2ClearCertificatesRequest());
	}
}
