package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply to the PREAUTHORIZE request, built with command id 131. It uses field ids 1 status, 2
 * username, 3 preemption level and 4 session state. Which of fields 2 to 4 appear depends on the
 * status, and each factory overload builds exactly the set that isValid expects for its status.
 */
public class Adsap2PreauthorizeReply extends Adsap2StatusReply
{
    private static final String TRACE_CONTEXT = "Adsap2PreauthorizeReply";

    /**
     * Constructs a new Adsap2PreauthorizeReply object. A Adsap2PreauthorizeReply object will be of the form:<br> tlvU16, Status, 1<br> tlvUTF, username, 2<br> tlvU8, preemptionLevel, 3<br> tlvU8, sessionState, 4<br>
     * 
     * @param vFields
     *        The list of fields that makes up this reply.
     */
    protected Adsap2PreauthorizeReply(Vector vFields)
    {
        // 131 must stay equal to the id Adsap2PreauthorizeRequest.isReplyValid compares against,
        // or every reply of this type is rejected there.
        super(131, vFields);
    }

    /**
     * Retrieves the username from the Adsap2PreauthorizeReply message. This method MUST only be used when getStatus()==ADSAPSTATUS_USER.
     * <p>
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td>
     * <b>Throws:</b>
     * <table border="0">
     * <tr>
     * <td valign=top nowrap>ExceptionRequestFailed</td>
     * <td>- Thrown when field cannot be found in this message or the field data is invalid.</td>
     * </tr>
     * </table>&nbsp;
     * </td>
     * </tr>
     * </table>
     * <p>
     * 
     * @return The username from the reply of PREAUTHORIZE command.
     */
    public String getUsername() throws ExceptionRequestFailed
    {
        // Field 2 is only written by the overload for status 261, so on other statuses this
        // throws.
        return getFieldDataUTF(2);
    }

    /**
     * Retrieves the preemption level from the Adsap2PreauthorizeReply message. This method MUST only be used when getStatus()==ADSAPSTATUS_ACCESS_DENIED or ADSAPSTATUS_PREEMPTION.
     * <p>
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td>
     * <b>Throws:</b>
     * <table border="0">
     * <tr>
     * <td valign=top nowrap>ExceptionRequestFailed</td>
     * <td>- Thrown when field cannot be found in this message or the field data is invalid.</td>
     * </tr>
     * </table>&nbsp;
     * </td>
     * </tr>
     * </table>
     * <p>
     * 
     * @return The preemption level from the reply of PREAUTHORIZE command.
     */
    public int getPreemptionLevel() throws ExceptionRequestFailed
    {
        // Field 3 is written as a byte field and is present only for statuses 257 and 258.
        return getFieldDataByte(3);
    }

    /**
     * Retrieves session state from the Adsap2PreauthorizeReply message.
     * <p>
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td>
     * <b>Throws:</b>
     * <table border="0">
     * <tr>
     * <td valign=top nowrap>ExceptionRequestFailed</td>
     * <td>- Thrown when field cannot be found in this message or the field data is invalid.</td>
     * </tr>
     * </table>&nbsp;
     * </td>
     * </tr>
     * </table>
     * <p>
     * 
     * @return The session state from the reply of PREAUTHORIZE command.
     */
    public int getSessionState() throws ExceptionRequestFailed
    {
        // Field 4 is written only for status 257.
        return getFieldDataByte(4);
    }

    /**
     * Checks if the current immediate status object is in a valid state.
     * 
     * @return True if this immediate status object is valid or false otherwise.
     */
    @Override
    public boolean isValid()
    {

        int nStatus = 0;

        Trace.logInfo(TRACE_CONTEXT, "isValid()");

        try
        {
            // A missing or unreadable status field makes the whole reply invalid, since the
            // required fields cannot be determined without it.
            nStatus = getStatus();
        }
        catch (ExceptionRequestFailed erfException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get value for Status Field");
            return false;
        }

        // Status-only replies: the status field itself counts as one field, so any extra field
        // fails. Statuses not tested in this chain fall through and are accepted with no field
        // checks.
        if (nStatus == 0 || nStatus == 256)
        {
            // If NO_ERROR or ERROR must only have 1 field
            if (getNumberOfFields() > 1)
            {
                Trace.logError(TRACE_CONTEXT, "Too many fields for status of ERROR or NOERROR");
                return false;
            }
        }
        else if (nStatus == 257)
        {
            // If ACCESS_DENIED status then there should be preemption level and session state
            if (!isFieldAvailable(3) ||
                    !isFieldAvailable(4))
            {
                Trace.logError(TRACE_CONTEXT, "Missing Preemption Level or Session State");
                return false;
            }
        }
        else if (nStatus == 258)
        {
            // Preemption must have preemption level
            if (!isFieldAvailable(3))
            {
                Trace.logError(TRACE_CONTEXT, "Missing Preemption Level");
                return false;
            }
        }
        else if (nStatus == 261)
        {
            // Ensure we have a username field
            if (!isFieldAvailable(2))
            {
                Trace.logError(TRACE_CONTEXT, "Missing Username");
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the given integer value represents a valid exclusive session type.
     * 
     * @param nSessionState
     *        The exclusive session state to check validity.
     * @return True if nValue represents a valid exclusive session state or false otherwise.
     */
    private static boolean isValidExclusiveSessionState(int nSessionState)
    {
        // all defined session state bits
        final int nAllBits = 3;
        // The mask 3 keeps bits 0 and 1, so only 0 to 3 pass. For example, 5 & ~3 = 4, which is
        // nonzero, so 5 is rejected. Negative values always have high bits set and are rejected.
        if ((nSessionState & ~nAllBits) == 0)
        {
            Trace.logInfo(TRACE_CONTEXT, "Valid session state [" + nSessionState + "]");
            return true;
        }
        Trace.logInfo(TRACE_CONTEXT, "Invalid session state [" + nSessionState + "]");
        return false;
    }

    /**
     * Creates a new Adsap2PreauthorizeReply. This method is useful for servers that need to send back a Adsap2PreauthorizeReply to a
     * client. To be used when the status is ADSAPSTATUS_NOERROR or ADSAPSTATUS_ERROR.    
     * <p>
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td>
     * <b>Throws:</b>
     * <table border="0">
     * <tr>
     * <td valign=top nowrap>ExceptionRequestFailed</td>
     * <td>- Thrown when nStaus is invalid.</td>
     * </tr>
     * </table>&nbsp;
     * </td>
     * </tr>
     * </table>
     * <p>
     * 
     * @param nStatus
     *        The value to be assigned to the status of this response message.
     * 
     * @return A new instance of the protocol message.
     */
    public static Adsap2PreauthorizeReply createPreauthorizeReply(int nStatus)
            throws ExceptionRequestFailed
    {
        // Only 0 and 256 may use this overload, because every other status needs extra fields that
        // it does not take.
        if (nStatus != 0 && nStatus != 256)
        {
            Trace.logError(TRACE_CONTEXT, "Incorrect usage of status for PreauthorizeReply["
                    + nStatus + "]");
            throw new ExceptionRequestFailed();
        }

        Vector vFields = new Vector();
        // The status is always field 1 and is always added first, whichever overload builds the
        // reply.
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        return new Adsap2PreauthorizeReply(vFields);
    }

    /**
     * Creates a new Adsap2PreauthorizeReply. This method is useful for servers that need to send back a Adsap2PreauthorizeReply to a
     * client. To be used when the status is ADSAPSTATUS_USER.    
     * <p>
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td>
     * <b>Throws:</b>
     * <table border="0">
     * <tr>
     * <td valign=top nowrap>ExceptionRequestFailed</td>
     * <td>- Thrown when nStaus is invalid.</td>
     * </tr>
     * </table>&nbsp;
     * </td>
     * </tr>
     * </table>
     * <p>
     * 
     * @param nStatus
     *        The value to be assigned to the status of this response message.
     * @param szUsername
     *        The username to be assigned to the username field of this response message.
     * 
     * @return A new instance of the protocol message.
     */
    public static Adsap2PreauthorizeReply createPreauthorizeReply(int nStatus, String szUsername) throws ExceptionRequestFailed
    {
        // Only status 261 carries a username, so this overload accepts nothing else.
        if (nStatus != 261)
        {
            Trace.logError(TRACE_CONTEXT, "Incorrect usage of status for PreauthorizeReply["
                    + nStatus + "]");
            throw new ExceptionRequestFailed();
        }

        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        vFields.add(MessageField.createMessageFieldUTF(2, szUsername));

        return new Adsap2PreauthorizeReply(vFields);
    }

    /**
     * Creates a new Adsap2PreauthorizeReply. This method is useful for servers that need to send back a Adsap2PreauthorizeReply to a
     * client. To be used when the status is ADSAPSTATUS_ACCESS_DENIED.    
     * <p>
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td>
     * <b>Throws:</b>
     * <table border="0">
     * <tr>
     * <td valign=top nowrap>ExceptionRequestFailed</td>
     * <td>- Thrown when nStaus or nSessionState is invalid.</td>
     * </tr>
     * </table>&nbsp;
     * </td>
     * </tr>
     * </table>
     * <p>
     * 
     * @param nStatus
     *        The value to be assigned to the status of this response message.
     * @param nPreemptionLevel
     *        The value to be assigned to the preemption level field of this response message.
     * @param nSessionState
     *        The value to be assigned to the session state field of this response message.
     * 
     * @return A new instance of the protocol message.
     */
    public static Adsap2PreauthorizeReply createPreauthorizeReply(int nStatus, int nPreemptionLevel, int nSessionState) throws ExceptionRequestFailed
    {
        // Only status 257 carries both preemption level and session state. Status 258 must use the
        // two-int overload instead, and the two are told apart only by argument count.
        if (nStatus != 257)
        {
            Trace.logError(TRACE_CONTEXT, "Incorrect usage of status for PreauthorizeReply["
                    + nStatus + "]");
            throw new ExceptionRequestFailed();
        }

        // Session state is checked before any field is built, so a failing value never produces a
        // reply. Only the session state is checked here, not the preemption level.
        if (!isValidExclusiveSessionState(nSessionState))
        {
            Trace.logError(TRACE_CONTEXT, "Invalid Session State for PreauthorizeReply["
                    + nSessionState + "]");
            throw new ExceptionRequestFailed();
        }

        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        vFields.add(MessageField.createMessageFieldByte(3, nPreemptionLevel));
        vFields.add(MessageField.createMessageFieldByte(4, nSessionState));

        return new Adsap2PreauthorizeReply(vFields);
    }

    /**
     * Creates a new Adsap2PreauthorizeReply. This method is useful for servers that need to send back a Adsap2PreauthorizeReply to a
     * client. To be used when the status is ADSAPSTATUS_PREEMPTION.
     * <p>
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td>
     * <b>Throws:</b>
     * <table border="0">
     * <tr>
     * <td valign=top nowrap>ExceptionRequestFailed</td>
     * <td>- Thrown when nStaus is invalid.</td>
     * </tr>
     * </table>&nbsp;
     * </td>
     * </tr>
     * </table>
     * <p>
     * 
     * @param nStatus
     *        The value to be assigned to the status of this response message.
     * @param nPreemptionLevel
     *        The value to be assigned to the preemption level field of this response message.
     * 
     * @return A new instance of the protocol message.
     */
    public static Adsap2PreauthorizeReply createPreauthorizeReply(int nStatus, int nPreemptionLevel) throws ExceptionRequestFailed
    {
        // Status 258 gets the preemption level alone, matching the fields isValid requires for it.
        if (nStatus != 258)
        {
            Trace.logError(TRACE_CONTEXT, "Incorrect usage of status for PreauthorizeReply["
                    + nStatus + "]");
            throw new ExceptionRequestFailed();
        }

        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        vFields.add(MessageField.createMessageFieldByte(3, nPreemptionLevel));

        return new Adsap2PreauthorizeReply(vFields);
    }

}//Adsap2PreauthorizeReply
