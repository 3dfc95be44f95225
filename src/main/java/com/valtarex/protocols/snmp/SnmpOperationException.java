package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

/**
 * This exception indicates errors for snmp operations for Get, GetNext and Set
 */
public class SnmpOperationException extends Exception
{	
	
	private SnmpResponse m_response;

	/**
	 * Creates an exception.
	 * 
	 * @param szOp - The operation that from which this exception is created; 
	 * 
	 * @param cause - Throwable which is the cause of this exception.
	 */
	public SnmpOperationException(String szOp, Throwable cause)
	{
		super(generateMessage(szOp, null, cause), cause);
	}
	
	
	/**
	 * Creates an exception.
	 * 
	 * @param szOp The operation which failed.
	 * 
	 * @param response The SnmpResponse which is source of this exception
	 * 
	 * @param cause Throwable which is the cause of this exception.
	 */
	public SnmpOperationException(String szOp, SnmpResponse response, Throwable cause)
	{
		super(generateMessage(szOp, response, cause), cause);
		m_response = response;
	}
	
	/**
	 * Creates an exception.
	 * 
	 * @param szOp The operation that generated the error.
	 * 
	 * @param response The response that was encountered from the snmp operation.
	 */
	public SnmpOperationException(String szOp, SnmpResponse response)
	{
		super(generateMessage(szOp, response, null));
		m_response = response;
	}	
	
	/**
	 * Returns the SnmpResponse attached to this exception, if any.
	 * 
	 * @return a SnmpResponse
	 */
	public SnmpResponse getSnmpResponse()
	{
		return m_response;
	}// getSnmpResponse   
	
	private static String generateMessage(String szOp,
								 		  SnmpResponse response,
								 		  Throwable cause)
	{
		String szCause = "";
		
		if (cause != null)
		{
			szCause = "  Throwable: " + cause.getClass().getName()
								 		  + "  Message: " + cause.getMessage();
		}// if
		
		String szResponse = "";
		
		if (response != null)
		{
			String szName = "[Unknown]";
			
			int nIdx = response.getErrorIndex();
			
			VarBindList vbl = response.getVarBindList();
			
			if (vbl == null)
			{
				szName = "[No VarBindList]";
			}// if
			else
			{		
				VarBind vb = null;
				
				try
				{
					// subtract one because varbindAt is 0 indexed
					vb = vbl.varbindAt(nIdx - 1);
				}
				catch (ExceptionInvalidIndex e)
				{}
				
				if (vb == null)
				{
					szName = "[No Such VarBind]";
				}// if
				else
				{
					szName = vb.getName();
					
					try
					{
						AsnObjectIdentifier aoi = vb.getOidName();
						szName = szName + "[" + aoi.getStringValue() + "]";
					}//try
					catch (ExceptionNoValue env)
					{
						szName = szName + "[Unknown OID]";
					}// catch						
				}// else
				
			}// else
			
			
			szResponse = "  Status: " + response.getErrorStatus() +
			                   "  Index: "   + nIdx +
					               "  VarBind: " + szName;
		}// if
		
		return 	"The Snmp " + szOp + " Operation Failed Due To " +
				"An Error.  " + szCause + szResponse;        
	}
}
