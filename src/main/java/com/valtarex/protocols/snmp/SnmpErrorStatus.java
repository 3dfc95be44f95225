package com.valtarex.protocols.snmp;

/**
 * Contains SNMP error values.
 */
public class SnmpErrorStatus
{
  // no error
  public static final int NOERROR = 0;
  // too big
  public static final int TOOBIG = 1;
  // no such name
  public static final int NOSUCHNAME = 2;
  // bad value
  public static final int BADVALUE = 3;
  // read only
  public static final int READONLY = 4;
  // generic error
  public static final int GENERR = 5;
  // no access
  public static final int NOACCESS = 6;
  // this is not part of rfc spec
  // a timeout in communicating with the snmp agent
  public static final int TIMEOUT = 100;
  //  A resource constraint, such as lack of available memory or disk space within the managed system, prevented the managed object from being created.
  public static final int NORESOURCE = 101;

  /**
   * Return message text associated with error status
   * 
   * @param nErrorStatus error status code
   * 
   * @return associated error message
   */
  public static String getErrorStatusMessage(int nErrorStatus)
  {
    switch (nErrorStatus)
    {
      case NOERROR:
        return "Success";
      case TOOBIG:
        return "SNMP packet is too big";
      case NOSUCHNAME:
        return "SNMP No Such Name";
      case BADVALUE:
        return "SNMP bad value";
      case READONLY:
        return "SNMP read only error";
      case GENERR:
        return "SNMP general error";
      case NOACCESS:
        return "SNMP No Access error";
      case TIMEOUT:
        return "SNMP request timed out";
       case NORESOURCE:
        return "Insufficient resources to complete request";
      default:
        return "SNMP Unknown Error";
    }
  }
}
