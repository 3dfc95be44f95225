package com.valtarex.protocols.snmp;

/**
 GetResponse provides a simple wrapper for the fixed members of the
 GetResponse-PDU.
 */
public class GetResponse 
{
	private int m_nRequestId;
	private int m_nErrorStatus;
	private int m_nErrorIndex;
	private VarBindList m_vblist;

	/***
	 Constructor.

	 @param vblist list of varbinds returned from the Get request.
	 @param nRequestId Identifier that muct match the request's id.
	 @param nErrorStatus Status code returned that represents errors.
	 @param nErrorIndex Index field that refers to which VarBind ir refers to.
	 ***/

	public GetResponse(VarBindList vblist, int nRequestId, int nErrorStatus, int nErrorIndex) {
		m_vblist = vblist;
		m_nRequestId = nRequestId;
		m_nErrorStatus = nErrorStatus;
		m_nErrorIndex = nErrorIndex;
	}

	/***
	 Returns the pdu's id.

	 @return ID field of the response.
	 ***/
	public int getRequestId() {
		return m_nRequestId;
	}

	/***
	 Returns the pdu's error status.

	 @return Error status code.
	 ***/
	public int getErrorStatus() {
		return m_nErrorStatus;
	}

	/***
	 Returns error index refering to the VarBind in list that had the error.

	 @return The error index field of the response.
	 ***/
	public int getErrorIndex() {
		return m_nErrorIndex;
	}

	/***
	 Returns the VarBind list of the response.
	 ***/
	public VarBindList getVarBindList() {
		return m_vblist;
	}
}
