package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.NoSuchElementException;

/**
 * SNMP service.  Runs a background thread that handles sending/receiving of SNMP 
 * request/response datagram packets.  Requests and responses are placed in 
 * queues for synchronous processing.
 * All SNMP sessions in the application should use this singleton class to 
 * perform I/O over the network.
 */
public class ThreadSnmpService 
{
	public static final int MAX_DATAGRAM = 8192;	// maximun size of datagram packet received
	public static final int SNMP_REQUEST_PORT = 161;
	public static final int SNMP_TRAP_PORT = 162;
	
	private static final int SHUTDOWN_WAIT_TIMEOUT = 8000;
	private static final int SHUTDOWN_WAIT_TIMEOUT_SHORT = 1000;
	
	//Number of milliseconds to wait for a SNMP message to be recieved. 
	private static final String SNMP_QUEUE_WAIT_TIME_STRING = System.getProperty("SNMP_QUEUE_WAIT_TIME");
	/**
	 * Milliseconds the Tx and Rx queues block before returning empty. Read once at class load; a
	 * non-numeric SNMP_QUEUE_WAIT_TIME property throws NumberFormatException there and class
	 * initialization fails.
	 */
	private static final long QUEUE_WAIT_TIME = (SNMP_QUEUE_WAIT_TIME_STRING != null)?Long.parseLong(SNMP_QUEUE_WAIT_TIME_STRING):1000;	
	
	private static ThreadSnmpService m_tssInstance;		// instance of singleton class
	private static MainThread m_mainThread;				// main thread
	private static DatagramSocket m_socketSnmpRqst;		// socket 
	
	static 
	{
		// Create singleton class
		m_tssInstance = new ThreadSnmpService();
	}
		
	private ThreadSnmpService()
	{
	}
	
	/**
	 * Returns instance of singleton class
	 * @return instance of ThreadSnmpService class
	 */
	public static ThreadSnmpService getInstance()
	{
		return m_tssInstance;
	}
	
	/**
	 * Starts up main SNMP service thread.
	 * @throws SocketException if open socket failed
	 */
	public synchronized static void startup() throws SocketException
	{ 
	    // Startup and shutdown synchronize on the class, so a second startup while running creates
	    // no second MainThread.
	    if (getInstance().m_mainThread == null)
	    {
	        getInstance().m_mainThread = new MainThread();
	    }
	}
	
	/**
	 * Shut down main SNMP service thread.
	 */
	public synchronized static void shutdown() 
	{
	    // Clearing the field before waiting makes request calls during shutdown fail at once with
	    // NORESOURCE instead of using a stopping thread. Errors and timeouts while stopping are
	    // ignored, so shutdown always returns.
	    if (getInstance().m_mainThread != null)
	    {
	        // Set temporary variable for thread to allow thread
	        // to still complete its processing and notify waiting session threads.
	        MainThread mainThreadTemp = getInstance().m_mainThread;
	        
	        // Clear out instance so startup can be called again.
	        getInstance().m_mainThread = null;
	        
	        // Wait for main thread to stop before returning.
    		try     		
    		{	
    			mainThreadTemp.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT);
	        } 
    		catch(Exception e) 
	        {
	        }
	    }
	}
	
	/**
     * Initiate SNMP request using SNMP service thread
     * This is a blocking call 
     */
    public boolean request(SnmpRequest rqst) {
        boolean bSuccessfulRequest = false;
        
        MainThread mainThread = getInstance().m_mainThread;
        if (mainThread == null)
        {
            // The service is not started or has been shut down: nothing is sent and the caller
            // gets false with NORESOURCE.
            rqst.setErrorStatus(SnmpErrorStatus.NORESOURCE);
        }
        else
        {
            bSuccessfulRequest = mainThread.request(rqst);
        }
        return bSuccessfulRequest;
    }    
	
	/**
	 * Main SNMP service thread which manages TxThread and RxThread
	 */
	private static class MainThread extends ThreadContinuous
	{
		BlockingQueue m_queueRequests;		// queue of pending SNMP requests
		TxThread m_threadTx;				// transmit thread
		RxThread m_threadRx; 				// receive thread
		
		/**
		 * The shared socket is created before Tx and Rx start, since both use it from their first
		 * task. It binds to any free local port, and replies return to that port.
		 */
		private MainThread() 
				throws SocketException
		{
			super(0L);
			
            // Create socket for sending and receiving SNMP requests
			m_socketSnmpRqst = new DatagramSocket();
			
			// Create request queue for use with SNMP response receive thread.
			m_queueRequests = new BlockingQueue();
			
			// Start SNMP transmit thread
			m_threadTx = new TxThread();
			m_threadTx.setPriority(Thread.MIN_PRIORITY);
			m_threadTx.setDaemon(true);
			m_threadTx.setName("SNMP Service Tx Thread");
			m_threadTx.start();
			
			// Start SNMP receive thread
		    m_threadRx = new RxThread();
		    m_threadRx.setPriority(Thread.MIN_PRIORITY);
		    m_threadRx.setDaemon(true);
		    m_threadRx.setName("SNMP Service Rx Thread");
		    m_threadRx.start();
		    
		    // Start SNMP main thread
			this.setPriority(Thread.MIN_PRIORITY);
			this.setDaemon(true);
			this.setName("SNMP Service Main Thread");
			this.start();
			
			Trace.logInfo("SNMP:Main", "SNMP main thread started");
		}
		
		protected void performTask()
		{
			try
			{
			    Assert.isNotEventDispatchThread();
			    // Blocks up to QUEUE_WAIT_TIME; an empty wait ends as ExceptionNoValue and this
			    // task returns without work.
			    GetResponse resp = m_threadRx.remove();  // Block of queue
			    	
				Trace.logInfo("SNMP:Main", "Processing response " + resp.getRequestId() + " from Rx queue");
			    	
				// Process it
				notifyRequestor(resp);
			}
			catch (ExceptionNoValue e)
			{
				// No items in queue.  That's ok.
			}
			catch (InterruptedException e)
			{
				Trace.logError("SNMP:Main", "SNMP main thread - InterruptedException");
			}
		}
				
		/**
		 * Search for request in queue of pending requests and set its response object
		 * and notify waiting thread that response is available.
		 * @param resp
		 */
		private void notifyRequestor(GetResponse resp)
		{
			// Search a copy of the queue: no request may be locked while the queue is,
			// since a requester holds its request while it takes it off the queue
			Object[] aRequests = m_queueRequests.toArray();
			for (int n = 0; n < aRequests.length; ++n)
			{
				SnmpRequest rqst = (SnmpRequest)aRequests[n];
				// Only the first pending request with this id is answered. A response with no
				// match, such as one arriving after its request timed out, is dropped.
				if (rqst.getRequestId() == resp.getRequestId())
				{
				    // Set response for the request
				    synchronized(rqst)
				    {
					    rqst.setResponse(resp);
					    
					    // Notify request/waiting thread that response is available
					    rqst.notify();
				    }
				    
				    // Done
				    return;
			    }
			}
		}
		
		/**
		 * Adds request to TxThread queue and waits for request
		 * to be completed, times out, or handles retries in the 
		 * case of network busy or timeout.  This is a blocking call.
		 * @param rqst
		 * @return true if the request was successful, false otherwise
		 */
		public boolean request(SnmpRequest rqst) 
		{
		    // The request goes on the pending queue before its first send, so a fast response can
		    // always be found by notifyRequestor.
		    Assert.isNotEventDispatchThread();
		    // Add request to queue of pending requests.
		    // A response to this request will be signaled on rqst object.
			m_queueRequests.add(rqst);
			
			// Number of retries, 0 indicates the request will be sent at least once
			int nTry = 0;
			
			// Handle timeout/retries
			do 
			{
				// The loop sends once plus getRetries() more times: with 2 retries the packet goes
				// out up to 3 times, each with the same request id, so a reply to any attempt
				// completes the request. Zero or negative retries send once.
				if (nTry > 0)
				{
					Trace.logInfo("SNMP:Main", "SNMP Request " + rqst.getRequestId() + " RETRY=" + nTry);
				}
				
				// Add request to queue
				m_threadTx.addRequest(rqst);

				// Wait for response 
				try
				{
				    synchronized(rqst)
				    {
					    Trace.logInfo("SNMP:Main", "SNMP waiting for request " + rqst.getRequestId());
					    // Waits up to the request timeout in milliseconds; 0 waits until notified,
					    // and a negative value throws IllegalArgumentException, caught below. The
					    // flag decides the outcome because wait also returns on timeout or
					    // spuriously.
					    rqst.wait(rqst.getTimeout());
					    
					    // Check if the response is available
					    if (rqst.isResponseAvailable())
					    {
							// Remove it from queue of pending requests
							m_queueRequests.removeElement(rqst);
							
							Trace.logInfo("SNMP:Main", "SNMP Request " + rqst.getRequestId() + 
											" Successful.  ErrorStatus=" + rqst.getErrorStatus() +
											" ErrorIndex=" + rqst.getErrorIndex());
							return true;
					    }
						
						Trace.logInfo("SNMP:Main", "SNMP Request " + rqst.getRequestId() + 
											" TIMED OUT");
				    }
				}
				catch (InterruptedException ex)
				{
					Trace.logError("SNMP:Main", "SNMP waiting for request - InterruptedException");
				}
				catch (IllegalArgumentException ex)
				{
				    Trace.logError("SNMP:Main","SNMP waiting for request - IllegalArgumentException");
				}
				catch (IllegalMonitorStateException ex)
				{
					Trace.logError("SNMP:Main","SNMP waiting for request - IllegalMonitorStateException");
				}
				
			} while (nTry++ < rqst.getRetries());
			
			// Remove it from queue of pending requests
			m_queueRequests.removeElement(rqst);
			
			// Max retries.  Request timed out.
			Trace.logError("SNMP:Main", "SNMP Request " + rqst.getRequestId() + 
							" Exceeded MAX RETRIES ERROR=TIMEOUT");
			// The request has already left the pending queue, so a later reply to it is discarded.
			rqst.setErrorStatus(SnmpErrorStatus.TIMEOUT);
			return false;
		}
		
		/**
		 * Clean up SNMP service
		 */
		protected void cleanup()
		{
			try 
			{
			    Assert.isNotEventDispatchThread();
				Trace.logInfo("SNMP:Main", "SNMP main thread cleanup");
				
				// Stop TxThread
				Trace.logInfo("SNMP:Main", "Stopping SNMP Transmit Thread");
				// Tx stops before the socket closes so no send is attempted on a closed socket.
				m_threadTx.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT);
				
				Trace.logInfo("SNMP:Main", "Closing Socket");
				// Closing the socket makes a blocked receive in RxThread throw, which is why the
				// Rx thread gets only the short wait.
				m_socketSnmpRqst.close();
				
				// Stop RxThread				
				Trace.logInfo("SNMP:Main", "Stopping SNMP Receive Thread");				
				m_threadRx.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT_SHORT);				
				
			}
			catch (Exception ex) { }
		}
	}

	/**
	 * Network transmit thread for SNMP requests
	 */
	private static class TxThread extends ThreadContinuous
	{
		BlockingQueue m_queueTx = new BlockingQueue();		// Queue of requests
		
		TxThread() 
				
		{
			super(0L);
			
			Trace.logInfo("SNMP:Tx", "SNMP transmit thread started");
		}
		
		public synchronized void addRequest(SnmpRequest rqst)
		{
		    Trace.logInfo("SNMP:Tx", "SNMP Request " + rqst.getRequestId() + " added to Tx queue");
		    m_queueTx.add(rqst);
		}

	    /**
	     * Send SNMP request
	     */
	    protected void performTask()
		{
	        try
	        {
	            Assert.isNotEventDispatchThread();
			    SnmpRequest rqst = (SnmpRequest)m_queueTx.remove(QUEUE_WAIT_TIME);  // Block of queue
			    
			    Trace.logInfo("SNMP:Tx", "Processing SNMP request " + rqst.getRequestId() + " from Tx Queue");
			    	
				// Convert rqst object to ASN.1 encoded SNMP packet
				AsnSequence asnseqMessage = new AsnSequence();
				
				// add version
				asnseqMessage.add(new AsnInteger32(0));
				
				// add community
				asnseqMessage.add(new AsnOctetString(rqst.getCommunity()));
				
				// add get request header
				AsnSequence asnseqGetRqstPdu = new AsnSequence(rqst.getRequestType());
				// PDU fields in order: request id, then error status and error index, both 0 in a
				// request. The version 0 above is SNMPv1.
				asnseqGetRqstPdu.add(new AsnInteger32(rqst.getRequestId()));
				asnseqGetRqstPdu.add(new AsnInteger32(0));
				asnseqGetRqstPdu.add(new AsnInteger32(0));
				asnseqMessage.add(asnseqGetRqstPdu);
				
				// add the varbind list
				AsnSequence asnseqVarBindList = new AsnSequence();
				asnseqGetRqstPdu.add(asnseqVarBindList);
				VarBindList vblist = rqst.getVarBindList();
				for (int n = 0; n < vblist.size(); ++n)
				{
					// add varbind
					AsnSequence asnseqVarBind = new AsnSequence();
					asnseqVarBindList.add(asnseqVarBind);
				
					// add OID name
					VarBind vb = vblist.varbindAt(n);
					asnseqVarBind.add(vb.getOidName());
					
					Trace.logInfo("SNMP:Tx", "Processing SNMP request " + rqst.getRequestId() + " from Tx Queue for OID:" + vb.getOidName().getStringValue());
					
					// add object value
					asnseqVarBind.add(vb.getAsnObject());
				}
				
				// Encode the sequence into byte array
				ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream doutPdu = new DataOutputStream(out);
				// The outer message is written by hand as tag, length of its value field, then
				// value, so the length is taken only after every varbind is added.
				asnseqMessage.encodeTag(doutPdu);
				AsnSequence.encodeLength(doutPdu, asnseqMessage.getSizeOfValueField());
				asnseqMessage.encodeValue(doutPdu);
				byte[] abyPdu = out.toByteArray();
				
				// Create Packet
				DatagramPacket pkt = new DatagramPacket(abyPdu, abyPdu.length, rqst.getAddress(), SNMP_REQUEST_PORT);
				
				// Send request
                Trace.logInfo("SNMP:Tx", "Sending SNMP datagram packet for Request " + rqst.getRequestId());
				m_socketSnmpRqst.send(pkt);
	        }
	        catch (ExceptionNoValue e)
	        {
	            // No items in queue.  That's ok.
	        }
			catch (java.io.IOException ex)
			{
				// A failed send or encoding is only logged; the waiting requester sees it as a
				// timeout and may resend.
				Trace.logError("SNMP:Tx", "Error - IOException:" + ex.getMessage());
			}
			catch (ExceptionSnmpInvalidMessage ex)
			{
				Trace.logError("SNMP:Tx", "Error - ExceptionSnmpInvalidMessage:" + ex.getMessage());
			}
			catch (ExceptionInvalidIndex ex)
			{
				Trace.logError("SNMP:Tx", "Error - ExceptionInvalidIndex:" + ex.getMessage());
			}
			catch (ExceptionInvalidArgument ex)
			{
				Trace.logError("SNMP:Tx", "Error - ExceptionInvalidArgument:" + ex.getMessage());
			}
			catch (Exception ex)
			{
				Trace.logError("SNMP:Tx", "Error - Exception:" + ex.getMessage());
			}
		}
		
		protected void cleanup()
		{
			try 
			{
				Trace.logInfo("SNMP:Tx", "SNMP TX thread cleanup");
			}
			catch (Exception ex) { }
		}
	}
	
	/**
	 * Network receive thread for SNMP responses
	 */
	private static class RxThread extends ThreadContinuous
	{
		BlockingQueue m_queueRx = new BlockingQueue();		// Queue of responses
		
		RxThread() 
				
		{
			super(0L);
			
			Trace.logInfo("SNMP:Rx", "SNMP RX thread started");
		}
		
		public GetResponse remove() throws InterruptedException, ExceptionNoValue
		{
		    GetResponse rqst = null;
		    try
		    {
		        rqst = (GetResponse)m_queueRx.remove(QUEUE_WAIT_TIME);
		    }
		    catch (ExceptionInvalidArgument ex)
		    {
		        Trace.logError("SNMP:Rx", "Queue error - ExceptionInvalidArgument:" + ex.getMessage());
		        // A queue argument error is reported as an empty queue, so the main thread treats
		        // it like no response.
		        throw new ExceptionNoValue();
		    }
		    
		    return rqst;
		}

	    /**
	     * Wait for an SNMP response (encoded as an ASN.1 SEQUENCE object).  
	     * This is a blocking call.
	     */
	    protected void performTask()
		{
	        try
	        {
	            Assert.isNotEventDispatchThread();
			    
				// Wait to receive a packet
	            byte[] byPktData = new byte[MAX_DATAGRAM];                        
				// A datagram longer than MAX_DATAGRAM is cut to the buffer size by receive.
				DatagramPacket pkt = new DatagramPacket(byPktData, MAX_DATAGRAM);
                m_socketSnmpRqst.receive(pkt);
				Trace.logInfo("SNMP:Rx", "SNMP RX Received datagram packet");
						
				// Get the data
				byte[] byData = pkt.getData();
										
				// Convert the ASN.1 encoded data into an object (assume its a SEQUENCE)
                ByteArrayInputStream in = new ByteArrayInputStream(byData);
                DataInputStream dinPdu = new DataInputStream(in);
                // Only a message whose outer tag is SEQUENCE is parsed; anything else is logged
                // and dropped.
                int nTag = AsnObject.decodeTag(dinPdu);
				if (nTag != AsnObject.ASN_SEQUENCE)
				{
					Trace.logError("SNMP:Rx", "Error - INVALID SNMP MESSAGE != SEQUENCE");
					return;
				}
				int nValueLen = AsnObject.decodeLength(dinPdu);
				AsnSequence asnseqMessage = new AsnSequence();
				asnseqMessage.decodeValue(dinPdu, nValueLen);
				
				// Get individual data normally expected...version, community, response pdu
				AsnInteger32 asnintVersion = (AsnInteger32)asnseqMessage.asnobjectAt(0, AsnObject.ASN_INTEGER32);
				AsnOctetString asnstrCommunity = (AsnOctetString)asnseqMessage.asnobjectAt(1, AsnObject.ASN_OCTETSTRING);
				AsnSequence asnseqResponse = (AsnSequence)asnseqMessage.asnobjectAt(2, AsnObject.SNMP_PDU_RESPONSE);
				
				// Now get each piece of response pdu
				AsnInteger32 asnintRequestId = (AsnInteger32)asnseqResponse.asnobjectAt(0, AsnObject.ASN_INTEGER32);
				AsnInteger32 asnintErrorStatus = (AsnInteger32)asnseqResponse.asnobjectAt(1, AsnObject.ASN_INTEGER32);
				AsnInteger32 asnintErrorIndex = (AsnInteger32)asnseqResponse.asnobjectAt(2, AsnObject.ASN_INTEGER32);
				AsnSequence asnseqVarBindList = (AsnSequence)asnseqResponse.asnobjectAt(3, AsnObject.ASN_SEQUENCE);
				
				// Now get all the variable bindings and add to a VarBindList object
				VarBindList vblist = new VarBindList();
				for (int n = 0; n < asnseqVarBindList.size(); ++n)
				{
					AsnSequence asnseqVarBind = (AsnSequence)asnseqVarBindList.asnobjectAt(n, AsnObject.ASN_SEQUENCE);
					AsnObjectIdentifier asnoidName = (AsnObjectIdentifier)asnseqVarBind.asnobjectAt(0, AsnObject.ASN_OBJECTIDENTIFIER);
					AsnObject asnobjValue = asnseqVarBind.asnobjectAt(1, 0);
					VarBind vb = new VarBind(asnoidName, asnobjValue);
					
					vblist.addVarBind(vb);
				}
				
				// Create response object based on all the stuff we just retrieved, and
				// add the the response object to the list response queue for processing.
				GetResponse resp = new GetResponse(vblist, 
												   asnintRequestId.getIntegerValue(), 
												   asnintErrorStatus.getIntegerValue(), 
												   asnintErrorIndex.getIntegerValue());
				Trace.logInfo("SNMP:Rx", "SNMP request " + resp.getRequestId() + " ready in receive queue");
				// Only fully decoded responses reach the queue; any decoding error is caught
				// below, logged, and drops just that packet while the thread keeps receiving.
				m_queueRx.add(resp);
						
			}
			catch (ExceptionSnmpInvalidMessage ex)
			{
				Trace.logError("SNMP:Rx", "Error - ExceptionSnmpInvalidMessage:" + ex.getMessage());
			}
			catch (NoSuchElementException ex)
			{
				Trace.logError("SNMP:Rx", "Error - NoSuchElementException:" + ex.getMessage());
			}
			catch (java.io.IOException ex)
			{
				Trace.logError("SNMP:Rx", "Error - IOException:" + ex.getMessage());
			}
			catch (Exception ex)
			{
				Trace.logError("SNMP:Rx", "Error - Exception:" + ex.getMessage());
			}
		}
		
		protected void cleanup()
		{
			try 
			{
				Trace.logInfo("SNMP:Rx", "SNMP RX thread cleanup");
			}
			catch (Exception ex) { }
		}
	}

}
