/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2TransportEventAdapter, which no registry
 * the project reaches serves: the transport's event handler, accepting any host by default.
 */
package com.mindbright.ssh2;

public class SSH2TransportEventAdapter
{
	public boolean kexAuthenticateHost(SSH2Transport tp, SSH2Signature serverHostKey)
	{
		return true;
	}
}
