package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Authorize request, command id 4. Field ids: 1 session certificate, 2 username, 3 password, 4
 * public key, 5 session mode, 6 authentication token, 127 request flags, 128 and up address
 * levels. When field 1 is present, every getter except getPublicKey reads from the certificate and
 * ignores the matching plain field.
 */
public class Adsap2AuthorizeRequest extends Adsap2Message {
	/** TRACE CONTEXT */
	private static final String TRACE_CONTEXT = "Adsap2AuthorizeRequest";

	/**
	 * Create an authorize message object with the specified fields.
	 * 
	 * @param vFields
	 *            the fields associated with the message.
	 */
	protected Adsap2AuthorizeRequest(Vector vFields) {
		// Command id 4. isReplyValid expects 132 in answer.
		super(4, vFields);
	}

	/**
	 * Retrieve the session certificate from the message.
	 * 
	 * @exception ExceptionRequestFailed
	 *                field not available.
	 * 
	 * @return the session certificate.
	 */
	public X509Certificate getSessionCertificate()
		throws ExceptionRequestFailed {
		return getFieldDataX509Cert(1);
	}

	/**
	 * Retrieve the session certificate from the message. The default value will
	 * be returned if the session certificate is not available in the message.
	 * 
	 * @param x509certDefault
	 *            the default value.
	 * 
	 * @return the certificate or the certificate specified as the default.
	 */
	public X509Certificate getSessionCertificate(X509Certificate x509certDefault) {
		// Declare Variable(s)
		X509Certificate x509certSession = null;

		try {
			// The defaulting overloads catch only ExceptionRequestFailed and may return the
			// caller's default, including null.
			x509certSession = getSessionCertificate();
		} catch (ExceptionRequestFailed erfException) {
			Trace.logInfo(TRACE_CONTEXT, "Unable to get session certificate, return default");
			x509certSession = x509certDefault;
		}

		// Done
		return x509certSession;
	}

	/**
	 * Retrive the username found in the certificate or field.
	 * 
	 * @exception ExceptionRequestFailed
	 *                field not available.
	 * 
	 * @return the username value.
	 */
	public String getUsername() throws ExceptionRequestFailed {
		// Certificate first. If field 1 is present, the username comes only from the subject
		// common name. A missing name fails without falling back to field 2.
		if (isFieldAvailable(1)) {
			X509Certificate x509certSession = getSessionCertificate();

			// Get User Name
			String szCommonName = PKIHelper.getCertificateSubjectCommonName(x509certSession);
			if (szCommonName == null) {
				Trace.logInfo(TRACE_CONTEXT, "Unable to find username is subject of session cert");

				throw (new ExceptionRequestFailed());
			}

			// Done
			return szCommonName;
		}

		// Done
		return getFieldDataUTF(2);
	}

	/**
	 * Retrieve the username found in the certificate or field. The default
	 * value will be returned if the field is not available.
	 * 
	 * @param szDefault
	 *            the default value.
	 * 
	 * @return the username or the value specified as the default.
	 */
	public String getUsername(String szDefault) {
		// Declare Variable(s)
		String szUsername = null;

		try {
			szUsername = getUsername();
		} catch (ExceptionRequestFailed erfException) {
			Trace.logInfo(TRACE_CONTEXT, "Unable to get username, return default");
			szUsername = szDefault;
		}

		// Done
		return szUsername;
	}

	/**
	 * Retrieve the password found in the certificate or field.
	 * 
	 * @exception ExceptionRequestFailed
	 *                field not available.
	 * 
	 * @return the password value.
	 */
	public String getPassword() throws ExceptionRequestFailed {
		if (isFieldAvailable(1)) {
			X509Certificate x509certSession = getSessionCertificate();

			// Get Password
			try {
				// Password comes from a certificate extension, never from field 3, when field 1 is
				// present. A read error (IOException) is reported as ExceptionRequestFailed, so
				// callers see one exception type.
				String szPassword = PKIHelper.getCertificateExtensionUTFValue(x509certSession,
						"1.3.6.1.4.1.10418.6.1.1");
				if (szPassword == null) {
					Trace.logInfo(TRACE_CONTEXT, "Unable to find password in session cert");

					throw (new ExceptionRequestFailed());
				}

				// Done
				return szPassword;
			} catch (IOException ioException) {
				Trace.logInfo(TRACE_CONTEXT, "Problem getting extension value");
				throw (new ExceptionRequestFailed());
			}
		}

		// Done
		return getFieldDataUTF(3);
	}

	/**
	 * Retrieve the password found in the certificate or field. The default
	 * value will be returned if the field is not available.
	 * 
	 * @param szDefault
	 *            the default value.
	 * 
	 * @return the password or the value specified as the default.
	 */
	public String getPassword(String szDefault) {
		// Declare Variable(s)
		String szPassword = null;

		try {
			szPassword = getPassword();
		} catch (ExceptionRequestFailed erfException) {
			Trace.logInfo(TRACE_CONTEXT, "Unable to get password, return default");
			szPassword = szDefault;
		}

		// Done
		return szPassword;
	}

	/**
	 * Retrieve the session mode found in the certificate or field.
	 * 
	 * @exception ExceptionRequestFailed
	 *                field not available.
	 * 
	 * @return the session mode value.
	 */
	public String getSessionMode() throws ExceptionRequestFailed {
		if (isFieldAvailable(1)) {
			X509Certificate x509certSession = getSessionCertificate();

			// Get Mode
			try {
				String szMode = PKIHelper.getCertificateExtensionUTFValue(x509certSession,
						"1.3.6.1.4.1.10418.6.1.3");
				if (szMode == null) {
					Trace.logInfo(TRACE_CONTEXT, "Unable to find mode in session cert");

					throw (new ExceptionRequestFailed());
				}

				// Done
				return szMode;
			} catch (IOException ioException) {
				Trace.logInfo(TRACE_CONTEXT, "Problem getting extension value");

				throw (new ExceptionRequestFailed());
			}
		}

		// Done
		return getFieldDataUTF(5);
	}

	/**
	 * Retrieve the session mode found in the certificate or field. The default
	 * value will be returned if the field is not available.
	 * 
	 * @param szDefault
	 *            the default value.
	 * 
	 * @return the session mode or the value specified as the default.
	 */
	public String getSessionMode(String szDefault) {
		// Declare Variable(s)
		String szSessionMode = null;

		try {
			szSessionMode = getSessionMode();
		} catch (ExceptionRequestFailed erfException) {
			Trace.logInfo(TRACE_CONTEXT, "Unable to get session mode, return default");
			szSessionMode = szDefault;
		}

		// Done
		return szSessionMode;
	}

	/**
	 * Retrieve the public key found in the field.
	 * 
	 * @exception ExceptionRequestFailed
	 *                field not available.
	 * 
	 * @return the public key value.
	 */
	public PublicKey getPublicKey() throws ExceptionRequestFailed {
		return (getFieldDataPublicKey(4));
	}

	/**
	 * Retrieve the public key found in the field. The default value will be
	 * returned if the field is not available.
	 * 
	 * @param publicKeyDefault
	 *            the default value.
	 * 
	 * @return the public key or the value specified as the default.
	 */
	public PublicKey getPublicKey(PublicKey publicKeyDefault) {
		// Declare Variable(s)
		PublicKey publicKey = null;

		try {
			publicKey = getPublicKey();
		} catch (ExceptionRequestFailed erfException) {
			Trace.logInfo(TRACE_CONTEXT, "Unable to get public key, return default");
			publicKey = publicKeyDefault;
		}

		// Done
		return publicKey;
	}

	/**
	 * Retrieve the address level found in the certificate or field.
	 * 
	 * @param nAddressLevel
	 *            the address level to retrieve.
	 * 
	 * @exception ExceptionRequestFailed
	 *                field not available.
	 * 
	 * @return the address level value.
	 */
	public String getAddressLevel(int nAddressLevel) throws ExceptionRequestFailed {
		// Levels are limited to 0..127 because each maps to field id, and extension arc, 128 +
		// level, which keeps them in 128..255. For example, level 2 reads arc ...6.1.130 or field
		// 130.
		if (nAddressLevel < 0 || nAddressLevel >= 128) {
			Trace.logError(TRACE_CONTEXT, "Unsupported address level requested[" + nAddressLevel + "]");
			throw (new ExceptionRequestFailed());
		}

		if (isFieldAvailable(1)) {
			X509Certificate x509certSession = getSessionCertificate();

			// Get Address Level (extension OID arcs start at 128)
			try {
				String szAddressLevel = PKIHelper.getCertificateExtensionUTFValue(x509certSession,
						"1.3.6.1.4.1.10418.6.1."+(128+nAddressLevel));
				if (szAddressLevel == null) {
					Trace.logInfo(TRACE_CONTEXT, "Unable to find address level [" + nAddressLevel + " in session cert");

					throw (new ExceptionRequestFailed());
				}

				// Done
				return szAddressLevel;
			} catch (IOException ioException) {
				Trace.logInfo(TRACE_CONTEXT, "Problem getting extension value");

				throw (new ExceptionRequestFailed());
			}
		}

		// Done (address level fields start at 128)
		return getFieldDataUTF(128+nAddressLevel);
	}

	/**
	 * Retrieve the address level found in the certificate or field. The default
	 * value will be returned if the field is not available.
	 * 
	 * @param nAddressLevel
	 *            the address level to retrieve.
	 * @param szDefault
	 *            the default value.
	 * 
	 * @return the address level or the value specified as the default.
	 */
	public String getAddressLevel(int nAddressLevel, String szDefault) {
		// Declare Variable(s)
		String szAddressLevel = null;

		try {
			szAddressLevel = getAddressLevel(nAddressLevel);
		} catch (ExceptionRequestFailed erfException) {
			Trace.logInfo(TRACE_CONTEXT, "Unable to get address level, return default");
			szAddressLevel = szDefault;
		}

		// Done
		return szAddressLevel;
	}

	/**
	 * Retrieve all of the address levels found in the certificate or field.
	 * 
	 * @return an array of the address levels.
	 */
	public String[] getAddressLevels() {
		// Declare Variables(s)
		Vector vAddressLevels = new Vector();

		// Stops at the first level that cannot be read, so levels must run without gaps from 0. If
		// level 1 is missing, level 2 and above are never returned.
		for (int nAddressLevel = 0; nAddressLevel < 128; nAddressLevel++) {
			String szAddressLevel = getAddressLevel(nAddressLevel, null);
			if (szAddressLevel == null) {
				break;
			}

			vAddressLevels.add(szAddressLevel);
		}

		Trace.logInfo(TRACE_CONTEXT, "Found [" + vAddressLevels.size() + "] Address Levels");
		// Returns null rather than an empty array when level 0 is absent.
		if (vAddressLevels.size() <= 0) {
			return null;
		}

		// Done
		return ((String[]) vAddressLevels.toArray(new String[vAddressLevels.size()]));
	}
	
	
	/**
	 * Retrieve the authentication token from a session certificate or message field.
	 * 
	 * @exception ExceptionRequestFailed
	 *                field not available.
	 * 
	 * @return the authentication token.
	 */
	public long getAuthenticationToken() throws ExceptionRequestFailed {
		if (isFieldAvailable(1)) {
			X509Certificate x509certSession = getSessionCertificate();

			// Get Authentication token
			try {
				// The extension value is parsed with Long.parseLong. Non-numeric text throws
				// NumberFormatException, which is unchecked, so it escapes here and also escapes
				// the defaulting overload.
				String szToken = PKIHelper.getCertificateExtensionUTFValue(x509certSession,
						"1.3.6.1.4.1.10418.6.1.9");
				if (szToken == null) {
					Trace.logInfo(TRACE_CONTEXT, "Unable to find mode in session cert");

					throw (new ExceptionRequestFailed());
				}

				// Done
				return Long.parseLong(szToken);
			} catch (IOException ioException) {
				Trace.logInfo(TRACE_CONTEXT, "Problem getting extension value");

				throw (new ExceptionRequestFailed());
			}
		}

		// Done
		return getFieldDataLong(6);
	}

	
	/**
	 * Retrieve the authentication token from either a certificate or message field. 
	 * The default value will be returned if the field is not available.
	 * 
	 * @param lDefault
	 *            the default value.
	 * 
	 * @return the authentication token.
	 */
	public long getAuthenticationToken(long lDefault) {
		// Declare Variable(s)
		long lAuthToken = -1L;

		try {
			lAuthToken = getAuthenticationToken();
		} catch (ExceptionRequestFailed erfException) {
			Trace.logInfo(TRACE_CONTEXT, "Unable to get authentication Token, return default");
			lAuthToken = lDefault;
		}

		// Done
		return lAuthToken;
	}
	
	/**
	 * Determines whether the authorization request message includes detailed data requests
	 * 
	 * @return flag is sets to true if it is requested.
	 */
	public boolean areAccessRightsRequested() {
		boolean rightsRequest = false;

		if (isFieldAvailable(127)) {
			try {
				// Field 127 is a bit set. Bit 0 asks for detailed access rights, so a value of 3
				// also satisfies this check.
				int value = getFieldDataShort(127);
				if((value & 1) == 1){
					rightsRequest = true;
				}
				
			} catch (ExceptionRequestFailed erfException) {
				// A field 127 that is present but unreadable counts as "not requested".
				Trace.logInfo(TRACE_CONTEXT, "Unable to get DETAIL_REQUEST, return false");				
			}
		}
		return rightsRequest;
	}
	
	/**
	 * Determines whether the authorization request message asks for an authentication Token
	 * 
	 * @return flag is sets to true if it is requested.
	 */
	public boolean isAuthenticationTokenRequested() {
		boolean rightsRequest = false;

		if (isFieldAvailable(127)) {
			try {
				int value = getFieldDataShort(127);
				// Bit 1 asks for an authentication token. For example, value 2 or 3 returns true
				// and value 1 returns false.
				if((value & 2) == 2){
					rightsRequest = true;
				}
				
			} catch (ExceptionRequestFailed erfException) {
				Trace.logInfo(TRACE_CONTEXT, "Unable to get DETAIL_REQUEST, return false");				
			}
		}
		
		return rightsRequest;
	
	}

	/**
	 * With a session certificate, it must be the only field. With a token (field 6), nothing else
	 * is checked. Otherwise a username and exactly one of password or public key are required.
	 * Session mode, flags and address levels are never required here.
	 */
	@Override
	public boolean isValid() {
		// A session certificate must be specified, an authentication token
		// or a combination of username, password and/or public key.
		if (isFieldAvailable(1)) {
			// Verify number of fields defined
			if (getNumberOfFields() > 1) {
				Trace.logError(TRACE_CONTEXT, "Too many fields defined");
				return (false);
			}
		} else if (!isFieldAvailable(6)) {
			// Verify required fields
			if (!isFieldAvailable(2)) {
				Trace.logError(TRACE_CONTEXT, "Missing Username");
				return (false);
			}

			if (!isFieldAvailable(3) && !isFieldAvailable(4)) {
				Trace.logError(TRACE_CONTEXT, "Missing Password or Public Key");
				return (false);
			}
			
			if (isFieldAvailable(3) && isFieldAvailable(4)) {
				Trace.logError(TRACE_CONTEXT, "Password and Public Key both found, only one should be");
				return (false);
			}
		}

		// Done
		return (true);
	}

	/**
	 * An authorize reply must carry command id 132. The reply's own isValid then decides the rest.
	 */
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
		if (reply.getCommandId() != 132) {
			Trace.logError(TRACE_CONTEXT, "Invalid Reply[" + reply.getCommandId() + "]");
			return (false);
		}

		// Domain specific checks
		return (reply.isValid());
	}

	/**
	 * Create an authorize request message with a session certificate.
	 * 
	 * @param x509certSession
	 *            The session certificate.
	 * 
	 * @exception ExceptionRequestFailed
	 *                a problem occured creating the adsap2 authorize request.
	 * 
	 * @return the authorize request message.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate x509certSession) throws ExceptionRequestFailed {
		// Declare Variable(s)
		Vector vFields = null;

		// Verify required fields
		if (x509certSession == null) {
			Trace.logError(TRACE_CONTEXT, "Required field passed as null.");
			throw (new ExceptionRequestFailed());
		}

		// Create field collection
		vFields = new Vector();

		// Set field(s) into collection
		vFields.add(MessageField.createMessageFieldX509Cert(1, x509certSession));

		// Create Adsap2AuthorizeRequest
		return (new Adsap2AuthorizeRequest(vFields));
	}

	/**
	 * Create an authorize request based on a username/password.
	 * 
	 * @param szUsername
	 *            the name of the user.
	 * @param szPassword
	 *            the password of the user.
	 * @param szSessionMode
	 *            the mode of the session.
	 * @param aszAddressLevel
	 *            the binding(s) of the address level(s).
	 * 
	 * @exception ExceptionRequestFailed
	 *                a problem occured creating the adsap2 authorize request.
	 * 
	 * @return the authorize request message.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String szUsername, String szPassword, String szSessionMode, String[] aszAddressLevel)
			throws ExceptionRequestFailed {
		// Declare Variable(s)
		Vector vFields = null;

		// Verify required fields
		if ((szUsername == null) || (szPassword == null) || (szSessionMode == null) || aszAddressLevel == null || aszAddressLevel.length <= 0
				|| aszAddressLevel.length > 128) {
			Trace.logError(TRACE_CONTEXT, "Required field passed as null or invalid size.");
			throw (new ExceptionRequestFailed());
		}

		// Create field collection
		vFields = new Vector();

		// Set field(s) into collection
		vFields.add(MessageField.createMessageFieldUTF(2, szUsername));
		vFields.add(MessageField.createMessageFieldUTF(3, szPassword));
		vFields.add(MessageField.createMessageFieldUTF(5, szSessionMode));
		for (int nAddressLevel = 0; nAddressLevel < aszAddressLevel.length; nAddressLevel++) {
			// The level at index i goes into field 128 + i, matching how getAddressLevel reads it
			// back. The third entry lands in field 130.
			vFields.add(MessageField.createMessageFieldUTF(128 + nAddressLevel, aszAddressLevel[nAddressLevel]));
		}

		// Create Adsap2AuthorizeRequest
		return (new Adsap2AuthorizeRequest(vFields));
	}

	/**
	 * Create an authorize request based on a username and public key.
	 * 
	 * @param szUsername
	 *            the name of the user.
	 * @param publicKeyUser
	 *            the public key of the user.
	 * @param szSessionMode
	 *            the mode of the session.
	 * @param aszAddressLevel
	 *            the binding(s) of the address level(s).
	 * 
	 * @exception ExceptionRequestFailed
	 *                a problem occured creating the adsap2 authorize request.
	 * 
	 * @return the authorize request message.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String szUsername, PublicKey publicKeyUser, String szSessionMode, String[] aszAddressLevel)
			throws ExceptionRequestFailed {
		// Declare Variable(s)
		Vector vFields = null;

		// Verify required fields
		if ((szUsername == null) || (publicKeyUser == null) || (szSessionMode == null) || (aszAddressLevel == null) || (aszAddressLevel.length <= 0)
				|| (aszAddressLevel.length > 128)) {
			Trace.logError(TRACE_CONTEXT, "Required field passed as null or invalid size.");
			throw (new ExceptionRequestFailed());
		}

		// Create field collection
		vFields = new Vector();

		// Set field(s) into collection
		vFields.add(MessageField.createMessageFieldUTF(2, szUsername));
		vFields.add(MessageField.createMessageFieldPublicKey(4, publicKeyUser));
		vFields.add(MessageField.createMessageFieldUTF(5, szSessionMode));
		for (int nAddressLevel = 0; nAddressLevel < aszAddressLevel.length; nAddressLevel++) {
			vFields.add(MessageField
					.createMessageFieldUTF(128 + nAddressLevel, aszAddressLevel[nAddressLevel]));
		}

		// Create Adsap2AuthorizeRequest
		return (new Adsap2AuthorizeRequest(vFields));
	}
	
	

	/**
	 * Create an authorize request based on a username and public key and
	 * detalied access rights.
	 * 
	 * @param szUsername
	 *            the name of the user.
	 * @param publicKeyUser
	 *            the public key of the user.
	 * @param szSessionMode
	 *            the mode of the session.
	 * @param bDetailedAccessRights if true, the additional access rights are requested back
	 * @param bAuthTokenRequested if the authentication token is requested
	 * @param aszAddressLevel
	 *            the binding(s) of the address level(s).
	 * 
	 * @exception ExceptionRequestFailed
	 *                a problem occured creating the adsap2 authorize request.
	 * 
	 * @return the authorize request message.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String szUsername, PublicKey publicKeyUser, String szSessionMode, 
			boolean bDetailedAccessRights, boolean bAuthTokenRequested, String[] aszAddressLevel)
			throws ExceptionRequestFailed {
		// Declare Variable(s)
		Vector vFields = null;

		// Verify required fields
		if ((szUsername == null) || (publicKeyUser == null) || (szSessionMode == null) || (aszAddressLevel == null) || (aszAddressLevel.length <= 0)
				|| (aszAddressLevel.length > 128)) {
			Trace.logError(TRACE_CONTEXT, "Required field passed as null or invalid size.");
			throw (new ExceptionRequestFailed());
		}

		// Create field collection
		vFields = new Vector();

		// Set field(s) into collection
		vFields.add(MessageField.createMessageFieldUTF(2, szUsername));
		vFields.add(MessageField.createMessageFieldPublicKey(4, publicKeyUser));
		vFields.add(MessageField.createMessageFieldUTF(5, szSessionMode));
		
		// Bit 0: access rights, bit 1: authentication token
		int detailedRequest = 0;
		if(bDetailedAccessRights){
			detailedRequest |= 1;
		}
		if(bAuthTokenRequested){
			detailedRequest |= 2;
		}
				
		// This overload always writes field 127, even when both flags are false. Both true gives 1
		// | 2 = 3.
		vFields.add(MessageField.createMessageFieldShort(127, detailedRequest));
		
		for (int nAddressLevel = 0; nAddressLevel < aszAddressLevel.length; nAddressLevel++) {
			vFields.add(MessageField
					.createMessageFieldUTF(128 + nAddressLevel, aszAddressLevel[nAddressLevel]));
		}

		// Create Adsap2AuthorizeRequest
		return (new Adsap2AuthorizeRequest(vFields));
	}
	

	/**
	 * Create an authorize request based on an authentication token and detailed access
	 * rights.
	 * 
	 * @param lAuthToken
	 *            an auth token.
	 * @param szSessionMode
	 *            the mode of the session.
	 * @param bDetailedAccessRights if true, the additional access rights are requested back
	 * @param bAuthTokenRequested if the authentication token is requested
	 * @param aszAddressLevel
	 *            the binding(s) of the address level(s).
	 * 
	 * @exception ExceptionRequestFailed
	 *                a problem occured creating the adsap2 authorize request.
	 * 
	 * @return the authorize request message.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(long lAuthToken, String szSessionMode, 
			boolean bDetailedAccessRights, boolean bAuthTokenRequested, String[] aszAddressLevel)
			throws ExceptionRequestFailed {
		// Declare Variable(s)
		Vector vFields = null;

		// Verify required fields
		if (szSessionMode == null || aszAddressLevel == null || aszAddressLevel.length <= 0
				|| aszAddressLevel.length > 128) {
			Trace.logError(TRACE_CONTEXT, "Required field passed as null or invalid size.");
			throw (new ExceptionRequestFailed());
		}

		// Create field collection
		vFields = new Vector();

		// Set field(s) into collection
		vFields.add(MessageField.createMessageFieldLong(6, lAuthToken));
		// No username, password or public key is added here. isValid accepts this because field 6
		// is present.
		vFields.add(MessageField.createMessageFieldUTF(5, szSessionMode));
		
		// Bit 0: access rights, bit 1: authentication token
		int detailedRequest = 0;
		if(bDetailedAccessRights){
			detailedRequest |= 1;
		}
		if(bAuthTokenRequested){
			detailedRequest |= 2;
		}
				
		// Same flag encoding as the username/public key overload: bit 0 access rights, bit 1
		// token.
		vFields.add(MessageField.createMessageFieldShort(127, detailedRequest));		
		
		for (int nAddressLevel = 0; nAddressLevel < aszAddressLevel.length; nAddressLevel++) {
			vFields.add(MessageField
					.createMessageFieldUTF(128 + nAddressLevel, aszAddressLevel[nAddressLevel]));
		}

		// Create Adsap2AuthorizeRequest
		return (new Adsap2AuthorizeRequest(vFields));
	}
	
	
}
