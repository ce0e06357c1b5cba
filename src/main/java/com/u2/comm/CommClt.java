/*
 * Connects as a TCP client to the server named in a semicolon-separated configuration string,
 * sends CommMsg frames and rebuilds whole frames from the received byte stream. setCfgString must
 * be called before initCommClt, and the listener and log service should be set before it so
 * connection callbacks reach them. Each received chunk is appended to tempBuffer, and each
 * complete frame is copied into processBuffer and handed to ProcessRecv. ProcessRecv answers
 * heartbeat requests itself and passes every other message to the listener. A disconnect clears
 * the counters used to rebuild frames.
 */
package com.u2.comm;

import com.u2.nio.socket.clt.TcpClient;
import com.u2.util.HexFunc;
import com.u2.util.LogUtil;
import com.u2.util.logging.LogService;

import java.io.IOException;

public class CommClt extends TcpClient {
	public static final int TMPMAX_BUFFER = 131072;
	public static final int PROCESS_BUFFER = 65536;
	
	private String alliasName;
	private String cfgString;	

	/**
	 * Holds bytes received but not yet framed; byteLeft counts them and byteCount is the offset of
	 * the frame being examined.
	 */
	private byte[] tempBuffer = new byte[TMPMAX_BUFFER];
	private int byteLeft = 0;	
	private byte [] processBuffer = new byte[PROCESS_BUFFER];
	private int processLen = 0;
	private int byteCount = 0;
	
	private LogService   logService = null;
	
	private CommCltListener commCltListener;
	
	///////////////////////////////
	////  Public API for User /////
	///////////////////////////////
	public void initCommClt() throws IOException, Exception{
		if ((cfgString == null) || (cfgString.equals("")))
			throw new Exception("No Configuration String had been configured.");
		// Keys match case-insensitively and only the text between the first and second '=' is
		// used. Segments without '=' and unknown keys are ignored, so a missing Port stays 0 and a
		// missing IPAddr stays an empty string. A non-numeric Port throws NumberFormatException.
		String [] cfgString2seg = cfgString.split("[;]");		
		int port = 0;
		String ipAddr="";
		for (String p: cfgString2seg) {
			String [] option=p.split("[=]");
			if (option.length>=2) { 
				if (option[0].equalsIgnoreCase("Name")) alliasName = option[1]; 
				else if (option[0].equalsIgnoreCase("IPAddr")) ipAddr= option[1];
				else if (option[0].equalsIgnoreCase("Port")) port= Integer.parseInt(option[1]);				 
			}
		}
			
		setServerInfo(ipAddr,port);
		start();
	}
	public void setCfgString(String cfgString) { this.cfgString=cfgString;};
	public String getAlliasName() { return alliasName;};
	public void setLogService(LogService logService) {this.logService=logService;};
	public void setCommCltListener(CommCltListener commCltListener)
	{
		this.commCltListener=commCltListener;
	}
	
	public void sendCommMsg(CommMsg commMsg)
	{   
		sendPacket(commMsg.encode());	
	}

	///////////////////////////////////////////
	//             Callback 				 //
	///////////////////////////////////////////
	@Override
	protected void onDisconnect() {
		// Resetting the counters drops any partial frame, so bytes from a new connection are not
		// appended to it.
		byteLeft=0;
		byteCount = 0;
		processLen = 0;
		
		if (commCltListener!=null) 
				 commCltListener.onDisconnected(this);	
	}
	@Override
	protected void onConnected() 	{  
		if (commCltListener!=null) 
			commCltListener.onConnected(this);
    }  
	@Override
	protected void onConnecting() {  
		if (commCltListener!=null) 
			commCltListener.onConnecting(this);
	 }
	@Override
	protected void onSocCltLogErr(LogUtil.LogLevel level, String where, String msgPrefix, Throwable E)  
	{
		if (logService!=null) logService.logError(alliasName, LogUtil.LogLevel.ERROR, "--", E.toString(), E);
	}
	@Override
	protected void onRecvPacket(byte[] buffer, int len) {
		// The new chunk goes after the bytes kept from earlier calls. byteCount restarts at 0
		// because kept bytes were moved to the front of the buffer.
		System.arraycopy(buffer, 0, tempBuffer, byteLeft, len);
		byteLeft += len;	
		byteCount = 0;
		while (byteLeft>0)
		{	
			// 9 bytes (STX, header length and message length) is the smallest possible frame.
			if (byteLeft<CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH+CommMsg.MSG_LEN_LENGTH)
			{
				// keep the incomplete packet for the next receive
				System.arraycopy(tempBuffer, byteCount, tempBuffer, 0, byteLeft);
				return;
			}	
			if (tempBuffer[byteCount]==0x02) //STX
			{
				int headerLen = HexFunc.bytesToInt(tempBuffer, byteCount+CommMsg.SHIFT_BYTE_TO_HEADER_LEN, CommMsg.HEADER_LEN_LENGTH);
				// A negative or oversized header length discards all buffered bytes; zeroing
				// byteLeft makes the continue end the loop.
				if ((headerLen<0) || (headerLen+CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH>PROCESS_BUFFER) || ((headerLen+CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH)==0))
				{
					byteLeft = 0;
					continue;
				}
				else if (headerLen+CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH+CommMsg.MSG_LEN_LENGTH>byteLeft)
				{
					System.arraycopy(tempBuffer, byteCount, tempBuffer, 0, byteLeft);
					return;
				}
				else 
				{
					// The message length sits right after the header. For example, a 17-byte
					// header puts it at offset 22, and an empty message then gives a totalLen of
					// 26.
					int msgLen = HexFunc.bytesToInt(tempBuffer, byteCount + CommMsg.STX_LENGTH + CommMsg.HEADER_LEN_LENGTH + headerLen, CommMsg.MSG_LEN_LENGTH);
					int totalLen = CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH+CommMsg.MSG_LEN_LENGTH+headerLen+msgLen;
					if ((msgLen<0) || (totalLen<0) || (totalLen>PROCESS_BUFFER) || (totalLen==0))
					{
						byteLeft = 0;
						break;
					}
					else if (totalLen>byteLeft)
					{
						System.arraycopy(tempBuffer,byteCount, tempBuffer, 0, byteLeft);
						return;
					}
					System.arraycopy(tempBuffer,byteCount, processBuffer,0, totalLen);
					processLen = totalLen;			
					byteCount += totalLen;
					byteLeft-=totalLen;
					ProcessRecv(processBuffer,processLen);
				}
			}
			else {
				// A byte other than STX at a frame start means framing is lost, so everything
				// buffered is dropped rather than searched for the next STX.
				byteLeft = 0;
				byteCount = 0;
				break;
			}
		}
		if (byteLeft!=0) 
			byteLeft = 0;
	}
	
	private void ProcessRecv(byte[] buffer, int len) {	
		CommMsg commMsg = new CommMsg();
		commMsg.decode(buffer, len);
		
		// Heartbeat requests are answered here with an HBResp header and an empty message, and
		// never reach the listener. Exceptions thrown by the listener are logged and do not stop
		// receiving.
		String header = new String(commMsg.getHeader());
		if (header.equals("CommMsgType:HBReq") == true)
		{
			CommMsg commMsgResp = new CommMsg();
			commMsgResp.setHeader("CommMsgType:HBResp".getBytes());
			sendCommMsg(commMsgResp);
		}else 
		{
		    try {
		    	if (commCltListener!=null) 
		    			 commCltListener.onCommMsg(commMsg, this);
			} catch (Exception e) {
				if (logService!=null) logService.logError("CommSvr " + alliasName, LogUtil.LogLevel.ERROR, "--", e.toString(),e);				
			}
		}
	}

}
