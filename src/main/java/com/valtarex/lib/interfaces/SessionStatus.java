package com.valtarex.lib.interfaces;

import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The outcome of starting a session on a target device: where and how to connect.
 */
public interface SessionStatus
{
	public int getSessionStatusCode();

	public byte getConnectPossibilities();

	public InetAddress getIpAddress();

	public int getPort();

	public int getPortVideo();

	public boolean isEncrypted();

	public boolean isVideoEncrypted();

	public boolean isProxied();

	public boolean hasApcp();

	public long getProxySessionId();

	public long getProxySessionIdVideo();

	public byte getSpecialRights();

	public X509Certificate getAdsapCert();

	public PrivateKey getAdsapKey();

	public X509Certificate getMACert();

	public String getConnectedUserName();
}
