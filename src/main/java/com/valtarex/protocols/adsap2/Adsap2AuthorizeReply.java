/*
 * Builds and checks authorize replies, passing message type 132 and a Vector of fields to the
 * status-reply superclass. Field 1 always carries the status as a short. Only a status of 0 adds
 * field 2 (preemption byte) and field 3 (appliance role). The six-argument factory may also add
 * field 4 (appliance rights, UTF), field 5 (target rights, UTF) and field 6 (authentication token,
 * long). The getters read fields by id through the inherited accessors, and isValid requires
 * fields 2 and 3 whenever the status is 0.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2AuthorizeReply extends Adsap2StatusReply {
	private static final String TRACE_CONTEXT = "Adsap2AuthorizeReply";

	/**
	 * Protected, so outside this package and its subclasses replies are built through the
	 * createAuthorizeReply factories, which check the status and role first.
	 */
	protected Adsap2AuthorizeReply(Vector vFields) {
		super(132, vFields);
	}

	/**
	 * Field 2 exists only on a success reply. On a reply without it, the inherited accessor
	 * decides the outcome, declared as ExceptionRequestFailed.
	 */
	public int getPreemptionLevel() throws ExceptionRequestFailed {
		return(getFieldDataByte(2));
	}

	public String getApplianceRole() throws ExceptionRequestFailed {
		return(getFieldDataUTF(3));
	}
	
	public String getApplianceRights() throws ExceptionRequestFailed {
		return(getFieldDataUTF(4));
	}

	public String getTargetRights() throws ExceptionRequestFailed {
		return(getFieldDataUTF(5));
	}

	/**
	 * Field 6 is added only by the six-argument factory, and only when a non-null token was
	 * passed.
	 */
	public long getAuthenticationToken() throws ExceptionRequestFailed {
		return(getFieldDataLong(6));
	}

	@Override
	public boolean isValid() {
		int nStatus = 0;
		Trace.logInfo(TRACE_CONTEXT, "isValid()");

		// An unreadable status field makes the whole reply invalid rather than propagating the
		// exception.
		try {
			nStatus = getStatus();
		} catch(ExceptionRequestFailed erfException) {
			Trace.logError(TRACE_CONTEXT, "Unable to get value for Status Field");
			return false;
		}

		// For a success, we must have a valid preemption level and appliance role
		if(
				(nStatus == 0) &&
				((!isFieldAvailable(2)) ||
						(!isFieldAvailable(3)))
		) {
			// Non-zero statuses such as 256 or 259 pass with field 1 alone, since only a success
			// must carry fields 2 and 3.
			Trace.logError(TRACE_CONTEXT, "Missing Preemption Level or Appliance Role Fields");
			return false;
		}

		// TODO: Maybe do better verification here

		return true;
	}

	public static boolean isValidApplianceRole(String szApplianceRole) {
		if(szApplianceRole == null) {
			Trace.logInfo(TRACE_CONTEXT, "No appliance role passed to verify. Invalid.");
			return false;
		}

		// Exact, case-sensitive match against three roles, so "user" or "USER " is rejected.
		if( (!szApplianceRole.equals("APPLIANCE ADMIN")) &&
				(!szApplianceRole.equals("USER ADMIN")) &&
				(!szApplianceRole.equals("USER"))) {
			Trace.logInfo(TRACE_CONTEXT, "Invalid appliance role [" + szApplianceRole + "]");
			return false;
		}

		Trace.logInfo(TRACE_CONTEXT, "Valid appliance role [" + szApplianceRole + "]");
		return true;
	}

	/**
	 * Status-only form: accepts 256 or 259 but not 0, because a success reply built this way would
	 * lack fields 2 and 3 and fail isValid.
	 */
	public static Adsap2AuthorizeReply createAuthorizeReply(int nStatus) throws ExceptionRequestFailed {
		if((nStatus != 256) &&
				(nStatus != 259)	) {
			Trace.logError(TRACE_CONTEXT, "Incorrect usage of status for AuthorizeReply[" + nStatus + "]");
			throw(new ExceptionRequestFailed());
		}

		Vector vFields = new Vector();
		vFields.add(MessageField.createMessageFieldShort(
				1,
				nStatus)
		);

		return(new Adsap2AuthorizeReply(vFields));
	}

	public static Adsap2AuthorizeReply createAuthorizeReply(int nStatus, int nPreemptionLevel, String szApplianceRole) throws ExceptionRequestFailed {
		if((nStatus != 0) &&
				(nStatus != 256) &&
				(nStatus != 259)
		) {
			Trace.logError(TRACE_CONTEXT, "Unsupported status for AuthorizeReply[" + nStatus + "]");
			throw(new ExceptionRequestFailed());
		}

		// The role is checked only for a success. With 256 or 259 the preemption level and role
		// arguments are ignored, even when the role is null.
		if( (nStatus == 0) &&
				(!isValidApplianceRole(szApplianceRole))) {
			Trace.logError(TRACE_CONTEXT, "Unsupported appliance role for AuthorizeReply[" + szApplianceRole + "]");
			throw(new ExceptionRequestFailed());
		}

		Vector vFields = new Vector();
		vFields.add(MessageField.createMessageFieldShort(
				1,
				nStatus)
		);

		if(nStatus == 0) {
			vFields.add(MessageField.createMessageFieldByte(
					2,
					nPreemptionLevel)
			);

			vFields.add(MessageField.createMessageFieldUTF(
					3,
					szApplianceRole)
			);

		}

		return(new Adsap2AuthorizeReply(vFields));
	}

	public static Adsap2AuthorizeReply createAuthorizeReply(int nStatus, int nPreemptionLevel, String szApplianceRole, String szApplianceRights, String szTargetRights, Long authToken) throws ExceptionRequestFailed {
		if( (nStatus != 0) &&
				(nStatus != 256) &&
				(nStatus != 259)
		) {
			Trace.logError(TRACE_CONTEXT, "Unsupported status for AuthorizeReply[" + nStatus + "]");
			throw(new ExceptionRequestFailed());
		}

		if( (nStatus == 0) &&
				(!isValidApplianceRole(szApplianceRole)) ) {
			Trace.logError(TRACE_CONTEXT, "Unsupported appliance role for AuthorizeReply[" + szApplianceRole + "]");
			throw(new ExceptionRequestFailed());
		}

		Vector vFields = new Vector();
		vFields.add(MessageField.createMessageFieldShort(
				1,
				nStatus)
		);

		if(nStatus == 0) {
		vFields.add(MessageField.createMessageFieldByte(
				2,
				nPreemptionLevel)
		);

		vFields.add(MessageField.createMessageFieldUTF(
				3,
				szApplianceRole)
		);

			// Rights strings and the token are optional: a null argument omits its field, and the
			// boxed Long lets null mean no token.
			if( szApplianceRights != null ) {
				vFields.add(MessageField.createMessageFieldUTF(
						4,
						szApplianceRights)
				);
			}

			if( szTargetRights != null ) {
				vFields.add(MessageField.createMessageFieldUTF(
						5,
						szTargetRights)
				);
			}

			if( authToken != null ) {
				vFields.add(MessageField.createMessageFieldLong(
						6,
						authToken.longValue())
				);
			}
		}

		return(new Adsap2AuthorizeReply(vFields));
	}
}
