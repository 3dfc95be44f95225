package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

public abstract class AbstractAdsap2RequestHandler implements InterfaceAdsap2RequestHandler {
	private static final String TRACE_CONTEXT = "AbstractAdsap2RequestHandler";
	
	@Override
	public X509Certificate[] getCertificates(String szRemoteIp) {
		// By default, no certificates are provided.
		// Override this method to supply certificates.
		return null;
	}

	@Override
	public void serverStopped() {
		Trace.logInfo(TRACE_CONTEXT, "Server Stopped.");
	}

	@Override
	public Adsap2Message handleRequest(String szRemoteIp, Adsap2Message request) throws ExceptionRequestFailed, ExceptionNotSupported {
		if ( (request == null) ){
			Trace.logError(TRACE_CONTEXT, "Invalid parameters for handleRequest()");
			throw(new ExceptionRequestFailed());
		}
		
		if(!request.isValid()) {
			Trace.logError(TRACE_CONTEXT, "Invalid request passed to handleRequest()");
			throw(new ExceptionRequestFailed());
		}
		
		Adsap2Message reply;
		switch (request.getCommandId()) {
		case 1:
			reply = handleSetCertificatesRequest(szRemoteIp, (Adsap2SetCertificatesRequest)request);
			break;
		case 2:
			reply = handleClearCertificatesRequest(szRemoteIp, (Adsap2ClearCertificatesRequest)request);
			break;
		case 3:
			reply = handlePreAuthorizeRequest(szRemoteIp, (Adsap2PreauthorizeRequest)request);
			break;
		case 4:
			reply = handleAuthorizeRequest(szRemoteIp, (Adsap2AuthorizeRequest)request);
			break;
		
		default :
			Trace.logError(TRACE_CONTEXT, "Unexpected Request[" + request.getCommandId() + "]");
			throw(new ExceptionNotSupported());
		}
		return reply;
	}

	protected Adsap2StatusReply handleSetCertificatesRequest(String szRemoteIp, Adsap2SetCertificatesRequest request) throws ExceptionRequestFailed {
		// By default, overriding method will need to process the request before
		// calling super and return the status it generated.
		return(Adsap2StatusReply.createSetCertificatesReply(256));
	}

	protected Adsap2StatusReply handleClearCertificatesRequest(String szRemoteIp, Adsap2ClearCertificatesRequest request) throws ExceptionRequestFailed {
		// By default, overriding method will need to process the request before
		// calling super and return the status it generated.
		return(Adsap2StatusReply.createClearCertificatesReply(256));
	}
	
	protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String szRemoteIp, Adsap2PreauthorizeRequest request) throws ExceptionRequestFailed {
		// By default, overriding method will need to process the request before
		// calling super and return the status it generated.
		return(Adsap2PreauthorizeReply.createPreauthorizeReply(256));
	}
	
	protected Adsap2AuthorizeReply handleAuthorizeRequest(String szRemoteIp, Adsap2AuthorizeRequest request) throws ExceptionRequestFailed {
		// By default, overriding method will need to process the request before
		// calling super and return the status it generated.
		return(Adsap2AuthorizeReply.createAuthorizeReply(256));
	}
}
