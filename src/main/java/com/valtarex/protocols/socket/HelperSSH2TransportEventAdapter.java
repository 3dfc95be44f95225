/*
 * Captures the server's host key during SSH2 key exchange and accepts the host only when that key
 * is an RSA key. kexAuthenticateHost stores the key in a field that getPublicKey later returns, so
 * getPublicKey yields null until a key has been read.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter {
	private static final String TRACE_CONTEXT="HelperSSH2TransportEventAdapter";
	
	PublicKey m_ObtainedKey=null;
	public boolean kexAuthenticateHost(SSH2Transport tp,SSH2Signature serverHostKey){
		Trace.logFine(TRACE_CONTEXT," kexAuthenticateHost() Obtaining host fingerprint during key exchange");
		try {
			// If reading the key throws, the host is rejected and the field keeps whatever value
			// it held before.
			m_ObtainedKey=serverHostKey.getPublicKey();
		}catch (Exception ssh2ex){
				Trace.logError(TRACE_CONTEXT, "kexAuthenticateHost(),Failed to obtains public key from device!",ssh2ex);
				return false;
		}
		// A key that is not RSA is still stored and returned by getPublicKey, but the host is
		// rejected.
		if(m_ObtainedKey instanceof RSAPublicKey){	
			Trace.logFine(TRACE_CONTEXT,"Key presented was an RSA Key!");
			return true;
		}
		Trace.logFine("SSH2Client:verifySSH2Host", "Cert verification Failed!");
		return false;
	}
	public PublicKey getPublicKey(){
		return m_ObtainedKey;
	}


}
