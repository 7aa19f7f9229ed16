/*
 * Sends short UDP text messages, "heartbeat <user id>" or "handover <user id>", to a configured
 * handover server. Heartbeats repeat once a second on a Handler after enableHeartbeat(true).
 * initiateHandover sends a burst of handover messages and then stops the heartbeat. Every send
 * reads the host, port and user id stored by setHandoverServer and setSipUserId, so these should
 * be set first. Both handover entry points require isReady, which checks only Csettings.
 */
package com.ixsarix.uniphone.jni;

import android.os.Handler;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wrappers.CcallId;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ChandoverManager 
{
    private static final String LOG_TAG = "ChandoverManager";
    private static final String HEARTBEAT_MESSAGE = "heartbeat";
    private static final String HANDOVER_MESSAGE = "handover";
    /**
     * The handover burst sends 6 datagrams with a 200 ms pause between them, so the caller's
     * thread blocks for about 5 × 200 = 1000 ms.
     */
    private static final int HANDOVER_MESSAGES_COUNT = 6;    
    private static final int HEARTBEAT_MESSAGES_COUNT = 1;
    private static final int HEARTBEAT_INTERVAL = 1000;
    private static final int MESSAGE_RESEND_INTERVAL = 200;
    private static String s_sHandoverServerHost;
    private static int s_nHandoverServerPort;
    private static String s_sUserId;
    
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so heartbeat
     * sends run on that thread.
     */
    private static Handler s_Handler = new Handler(); 
    private static Runnable s_sendHeartBeat = new Runnable() 
    {
    	@Override
    	public void run() 
    	{  
    		sendHandoverCommand(true);
            // The runnable reposts itself every HEARTBEAT_INTERVAL ms. The chain stops only when
            // removeCallbacks drops the pending post.
            s_Handler.postDelayed(s_sendHeartBeat, HEARTBEAT_INTERVAL);
        }
    };


    /**
     * Set cellphone number; only logged.
     * @param saCellPhoneNumber
     */
    public static void setCellPhoneNumber(String saCellPhoneNumber)
    {
        UniPhoneLog.d(LOG_TAG, "setCellPhoneNumber " + saCellPhoneNumber);
    }
    
    
    /**
     * Enable and disable the heartbeat message
     * @param baEnable
     */
    public static void enableHeartbeat(boolean baEnable)
    {
        UniPhoneLog.d(LOG_TAG, "enableHeartbeat " + baEnable);
        
        if (baEnable)
        {
            s_Handler.post(s_sendHeartBeat);
        }
        else
        {
            // removeCallbacks removes every pending post of the runnable, which breaks the
            // self-repeating chain.
            s_Handler.removeCallbacks(s_sendHeartBeat); 
        }
    }
    
    /**
     * Run initiation of handover procedure
     */    
    public static void initiateHandover()
    {
        UniPhoneLog.d(LOG_TAG, "initiateHandover");
        
        // A handover is sent only when the VCC settings allow it. Otherwise it is only logged as
        // an error.
        if (isReady() == true)
        {
            sendHandoverCommand(false);
        }
        else
        {
            UniPhoneLog.e(LOG_TAG, "initiateHandover failed, since handover manager is not ready");
        }        
    }
    
    
    /**
     * Call this to check if handover is expected to be initiated.
     * @param aCallId
     */
    public static boolean isHandoverPossible(CcallId aCallId)
    {
        UniPhoneLog.d(LOG_TAG, "isHandoverPossible");
        boolean lResult = isReady();
        return lResult;
    }
    
    
    /**
     * Provides the handover manager with the host and port number for the handover server.
     * @param saHandoverServerHost
     * @param naHandoverServerPort
     */
    public static void setHandoverServer(String saHandoverServerHost, int naHandoverServerPort)
    {
        UniPhoneLog.d(LOG_TAG, "setHandoverServer host: " + saHandoverServerHost + " port: " + naHandoverServerPort);
        s_sHandoverServerHost = saHandoverServerHost;
        s_nHandoverServerPort = naHandoverServerPort;
    }
    
    
    public static void setSipUserId(String saUserId)
    {
        UniPhoneLog.d(LOG_TAG, "setSipUserId " + saUserId);
        s_sUserId = saUserId;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////////
    // Internal helper functions
    
    private static boolean isReady()
    {
        UniPhoneLog.d(LOG_TAG, "isReady");
        boolean bResult = false;
        
        // Ready only when VCC is enabled and its type is 0; any other type counts as not ready.
        if (Csettings.isVccEnabled() == true && Csettings.getVccType() == 0)
            bResult = true;

        return bResult;
    }

    public static void sendHandoverCommand(boolean baHeartbeat)
    {
        if (baHeartbeat == true)
        {
            UniPhoneLog.v(LOG_TAG, "send heartbeat message to server");
            sendMessageToHandoverServer(HEARTBEAT_MESSAGE, HEARTBEAT_MESSAGES_COUNT);
        }
        else
        {
            UniPhoneLog.d(LOG_TAG, "send handover message to server");
            sendMessageToHandoverServer(HANDOVER_MESSAGE, HANDOVER_MESSAGES_COUNT);
            // The heartbeat is stopped once the handover burst has been sent.
            enableHeartbeat(false);
        }
    }
    
    
    // sends "<message> <user id>" naCount times over UDP, with a pause between sends
    private static void sendMessageToHandoverServer(String saMessage, int naCount)
    {
        DatagramSocket udpSocket = null;
        DatagramPacket udpMessage;
        
        // The payload is the message, a space and the user id, e.g. "heartbeat " plus the id. A
        // null id is appended as the text "null".
        saMessage += " ";
        saMessage += s_sUserId;
        
        byte[] messageInBytes = saMessage.getBytes();
        int messageLength = messageInBytes.length;
        InetAddress resolvedServerAdress = null;
        InetSocketAddress serverAddress = null;
        
        UniPhoneLog.d(LOG_TAG, "sendMessageToHandoverServer: " + saMessage + " Burst count: " + naCount);
        
        try 
        {
            // The host is resolved on every send. If it can't be resolved, nothing is sent and the
            // error is only logged.
            resolvedServerAdress = InetAddress.getByName(s_sHandoverServerHost);
            serverAddress = new InetSocketAddress(resolvedServerAdress, s_nHandoverServerPort);
            try
            {
                udpSocket = new DatagramSocket();
                udpMessage = new DatagramPacket(messageInBytes, messageLength, serverAddress);
                
                // The first datagram goes out at once, and each later one waits
                // MESSAGE_RESEND_INTERVAL first. The heartbeat count is 1, so it never sleeps.
                for (int i=0; i<naCount; i++)
                {
                    try 
                    {
                        if (i!=0)
                        {
                            try
                            {
                                Thread.sleep(MESSAGE_RESEND_INTERVAL);
                            }
                            catch (InterruptedException e) 
                            {
                                // An interrupted pause is only logged. The datagram for this round
                                // is still sent.
                                UniPhoneLog.d(LOG_TAG, "sendMessageToHandoverServer sleep interrupted");
                            } 
                        }
                        udpSocket.send(udpMessage);
                    }
                    catch (IOException e) 
                    {
                        UniPhoneLog.e(LOG_TAG, "sendMessageToHandoverServer socket IO exception: " + e.toString());   
                        // After the first send failure, the remaining sends of the burst are
                        // skipped.
                        break;
                    }
                }
            } 
            catch (SocketException e) 
            {
                UniPhoneLog.e(LOG_TAG, "sendMessageToHandoverServer socket exception: " + e.toString()); 
            }
            finally
            {
                // The socket is closed on every path once it has been created, including after a
                // send failure.
                if (udpSocket != null)
                    udpSocket.close(); 
            }
        } 
        catch (UnknownHostException e) 
        {
            UniPhoneLog.e(LOG_TAG, "sendMessageToHandoverServer unknown host exception: " + e.toString());   
        }
    }
    
    public static native void onHandoverIsPossible(boolean ABool);
}
