/*
 * Runs a TCP server that accepts many clients, rebuilds CommMsg frames from each client's byte
 * stream and checks that clients are alive with heartbeats. Per-connection state (buffer, byte
 * count, activity times) lives in CommCltConnInfo entries keyed by SocketChannel; onAccept creates
 * them and onDisconnect removes them. processBuffer and byteCount are single instance fields used
 * by every connection. CommSvrTimer calls OnHeartBeatChk, which sends HBReq to idle clients and
 * registers a response timer in HBMgr. An HBResp cancels that timer, while OnHeartBeatReqTimeout
 * tears the connection down. Frames other than heartbeats go to the CommSvrListener.
 */
package com.u2.comm;

import com.u2.nio.socket.svr.TcpServer;
import com.u2.util.HexFunc;
import com.u2.util.LogUtil;
import com.u2.util.logging.LogService;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class CommSvr extends TcpServer
{	
	public static final int TMPMAX_BUFFER = 131072;
	public static final int PROCESS_BUFFER = 65536;
	
	private String alliasName;
	private String cfgString;
	
	/**
	 * Seconds of inactivity after which a heartbeat request is sent; HBInterv overrides it.
	 */
	private int heartBeatInterv=10;//heartbeat interval in seconds
	/**
	 * Seconds CommSvrTimer waits for an HBResp before the timeout fires; HBTimeout overrides it.
	 */
	private int heartBeatTimeout=5;//heartbeat response timeout
	
	/**
	 * Maps each pending heartbeat timer id to the channel the request went to.
	 */
	private HBMgr hbMgr = new HBMgr();
	private ConcurrentHashMap<SocketChannel, CommCltConnInfo> hashMapCommCltInfo = new ConcurrentHashMap<SocketChannel, CommCltConnInfo>();

	private byte [] processBuffer = new byte[PROCESS_BUFFER];
	private int processLen = 0;
	private int byteCount = 0;
	
	private LogService   logService = null;
	private CommSvrListener commSvrListener;

	public void setLogService(LogService logService) {this.logService=logService;};
	public void initCommSvr() throws IOException, Exception
	{
		if ((cfgString == null) || (cfgString.equals("")))
			throw new Exception("No Configuration String had been configured.");
		// Parsed as in CommClt: keys match case-insensitively, segments without '=' are skipped,
		// and non-numeric Port, HBInterv or HBTimeout values throw NumberFormatException.
		String [] cfgString2seg = cfgString.split("[;]");
		for (String p: cfgString2seg) {
			String [] option=p.split("[=]");
			if (option.length>=2) { 
				if (option[0].equalsIgnoreCase("Name")) alliasName = option[1]; 
				else if (option[0].equalsIgnoreCase("IPAddr")) setInetAddr(option[1]);
				else if (option[0].equalsIgnoreCase("Port")) setPort(Integer.parseInt(option[1])); 
				else if (option[0].equalsIgnoreCase("HBInterv")) heartBeatInterv = Integer.parseInt(option[1]);
				else if (option[0].equalsIgnoreCase("HBTimeout")) heartBeatTimeout = Integer.parseInt(option[1]);
			}
		}
		// Once the server is initialised, CommSvrTimer is asked to call OnHeartBeatChk, with an
		// interval argument of 1.
		initTcpServer();
		///start the heartbeat timer
		CommSvrTimer.getInstance().SetHeartBeatChkInterval(1, this);
	}
	@Override
	protected void onDisconnect(SocketChannel socketChannel) {
		// Removing the map entry first makes later sends to this channel log an error. The loop
		// then drops every pending heartbeat for the channel, because GetTxInfo returns only one
		// match per call.
		hashMapCommCltInfo.remove(socketChannel);
		TxInfo pTxInfo;
		while ((pTxInfo = hbMgr.GetTxInfo(socketChannel)) != null)
			hbMgr.RemTxInfo(pTxInfo.timerId);
		if (commSvrListener!=null)
			commSvrListener.onCltDisconnected(socketChannel, this);	
	}

	@Override
	protected void onAccept(SocketChannel socketChannel)  {

		CommCltConnInfo pCommCltConnInfo = new CommCltConnInfo();
		// Times are whole seconds; connectedTime stands in for lastActTime until the first receive
		// or send.
		pCommCltConnInfo.connectedTime=System.currentTimeMillis()/1000;	
		pCommCltConnInfo.socketChannel=socketChannel;

		hashMapCommCltInfo.put(socketChannel, pCommCltConnInfo);

		if (commSvrListener!=null)
			commSvrListener.onNewCltAccepted(socketChannel, this);			
    }
	@Override
	protected void onSocLogErr(LogUtil.LogLevel level, String where, String msgPrefix, Throwable E) 
	{
		if (logService!=null) logService.logError(alliasName, LogUtil.LogLevel.ERROR, "--", E.toString(), E);
	}
	@Override
	protected void onRecvPacket(SocketChannel socketChannel, byte[] decodeBuffer, int len) 
	{
		// Data for a channel with no entry is dropped.
		CommCltConnInfo pCommCltConnInfo = hashMapCommCltInfo.get(socketChannel);
		if (pCommCltConnInfo == null)
			return;
		// Any received bytes count as activity and put off the next heartbeat request.
		pCommCltConnInfo.lastActTime = System.currentTimeMillis()/1000;
		
		// Frames are rebuilt by the same rules as in CommClt.onRecvPacket, but using this
		// channel's own tempBuffer and byteLeft.
		System.arraycopy(decodeBuffer, 0, pCommCltConnInfo.tempBuffer, pCommCltConnInfo.byteLeft, len);
		pCommCltConnInfo.byteLeft += len;	
		// byteCount is shared by all connections and is reset at the start of each call.
		byteCount = 0;
		while (pCommCltConnInfo.byteLeft>0)
		{	
			if (pCommCltConnInfo.byteLeft<CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH+CommMsg.MSG_LEN_LENGTH)
			{
				// keep the incomplete packet for the next receive
				System.arraycopy(pCommCltConnInfo.tempBuffer, byteCount, pCommCltConnInfo.tempBuffer, 0, pCommCltConnInfo.byteLeft);
				return;
			}	
			if (pCommCltConnInfo.tempBuffer[byteCount]==0x02) //STX
			{
				int headerLen = HexFunc.bytesToInt(pCommCltConnInfo.tempBuffer, byteCount+CommMsg.SHIFT_BYTE_TO_HEADER_LEN, CommMsg.HEADER_LEN_LENGTH);
				if ((headerLen<0) || (headerLen+CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH>PROCESS_BUFFER) || ((headerLen+CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH)==0))
				{
					pCommCltConnInfo.byteLeft = 0;
					continue;
				}
				else if (headerLen+CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH+CommMsg.MSG_LEN_LENGTH>pCommCltConnInfo.byteLeft)
				{
					System.arraycopy(pCommCltConnInfo.tempBuffer, byteCount, pCommCltConnInfo.tempBuffer, 0, pCommCltConnInfo.byteLeft);
					return;
				}
				else 
				{
					int msgLen = HexFunc.bytesToInt(pCommCltConnInfo.tempBuffer, byteCount + CommMsg.STX_LENGTH + CommMsg.HEADER_LEN_LENGTH + headerLen, CommMsg.MSG_LEN_LENGTH);
					int totalLen = CommMsg.STX_LENGTH+CommMsg.HEADER_LEN_LENGTH+CommMsg.MSG_LEN_LENGTH+headerLen+msgLen;
					if ((msgLen<0) || (totalLen<0) || (totalLen>PROCESS_BUFFER) || (totalLen==0))
					{
						pCommCltConnInfo.byteLeft = 0;
						break;
					}
					else if (totalLen>pCommCltConnInfo.byteLeft)
					{
						System.arraycopy(pCommCltConnInfo.tempBuffer,byteCount, pCommCltConnInfo.tempBuffer, 0, pCommCltConnInfo.byteLeft);
						return;
					}

					System.arraycopy(pCommCltConnInfo.tempBuffer,byteCount, processBuffer,0, totalLen);
					processLen = totalLen;			
					byteCount += totalLen;
					pCommCltConnInfo.byteLeft-=totalLen;
					pCommCltConnInfo.lastActTime = System.currentTimeMillis()/1000;

					ProcessRecv(socketChannel, processBuffer, processLen);
				}
			}
			else {
				pCommCltConnInfo.byteLeft = 0;
				byteCount = 0;
				break;
			}
		}
		if (pCommCltConnInfo.byteLeft!=0) 
				pCommCltConnInfo.byteLeft = 0;
	}
	/**
	 * Per-client state: activity times in seconds and up to TMPMAX_BUFFER bytes that do not yet
	 * form a frame.
	 */
	public class CommCltConnInfo
	{
		public long lastActTime=0;
		public long connectedTime=0;
		public long lastSendHB=0;
		public byte[] tempBuffer = new byte[TMPMAX_BUFFER]; 
		public int byteLeft=0;
		public SocketChannel socketChannel=null;
	}
	/**
	 * Links a heartbeat timeout timer id to the channel its request was sent on.
	 */
	public class TxInfo
	{
		public int timerId=0;
		public SocketChannel socketChannel=null;
	}
	public class HBMgr
	{
	   private ConcurrentHashMap<Integer,TxInfo> timerIdInfoHashMap = new ConcurrentHashMap<Integer, TxInfo>();
	   public void addTxInfo(int timerId, TxInfo info) {timerIdInfoHashMap.put(timerId,info);};
	   public TxInfo getTxInfo(int timerId) { return timerIdInfoHashMap.get(timerId);};
	   public void RemTxInfo(int timerId){ timerIdInfoHashMap.remove(timerId);};
	   /**
	    * Scans linearly and returns the first pending entry for the channel, or null; with several
	    * outstanding requests, which one comes first depends on the map's iteration order.
	    */
	   public TxInfo GetTxInfo(SocketChannel socketChannel)
	   {
		Collection<TxInfo> txInfo = timerIdInfoHashMap.values();
		for (Iterator<TxInfo> itr=txInfo.iterator(); itr.hasNext();) 
		{
			TxInfo t = itr.next();  
			if (t.socketChannel==socketChannel) 
			{
				return t;
			}
		}
		return null;
	   }
	   public int GetSize() {return timerIdInfoHashMap.size();};
	}

	
	public void setCfgString(String cfgString) { this.cfgString=cfgString;};
	public String getAlliasName() { return alliasName;};
	public void setCommSvrListener(CommSvrListener commSvrListener)
	{
		this.commSvrListener=commSvrListener;
	}

	public void sendCommMsg(SocketChannel socketChannel, CommMsg commMsg)
	{
		CommCltConnInfo pCommCltConnInfo = hashMapCommCltInfo.get(socketChannel);
		if (pCommCltConnInfo != null) {
			send(socketChannel,commMsg.encode());
			// A send also counts as activity, so after a heartbeat request the next one waits
			// another full heartBeatInterv.
			pCommCltConnInfo.lastActTime = System.currentTimeMillis()/1000;
		}
		else 
		{
			if (logService!=null) logService.logError(alliasName, LogUtil.LogLevel.ERROR, "--", "Send Fail, Unable to obtain CommCltConnInfo from the socketChannel",null);
		}
	}
		
	private void ProcessRecv(SocketChannel socketChannel, byte[] recvBuffer, int len)
	{
		CommMsg commMsg = new CommMsg();
		commMsg.decode(recvBuffer, len);
		
		String header = new String(commMsg.getHeader( ));
		
		// An HBResp cancels one pending timeout for the channel and forgets it; a response with
		// none pending is ignored.
		if (header.equals("CommMsgType:HBResp") == true) {
			TxInfo pTxInfo = hbMgr.GetTxInfo(socketChannel);
			if (pTxInfo != null){
				int timerId = pTxInfo.timerId;
				CommSvrTimer.getInstance().ResetHeartBeatReqTimeout(timerId);
				hbMgr.RemTxInfo(timerId);
			}
		}
		else {
		    try {
		    	if (commSvrListener!=null)
		    		commSvrListener.onCommMsg(socketChannel,commMsg,this);
			} catch (Exception e) {
				if (logService!=null) logService.logError("CommSvr " + alliasName, LogUtil.LogLevel.ERROR, "--", e.toString(),e);				
			}
		}
	}

	public void OnHeartBeatChk()
	{
			long now = System.currentTimeMillis()/1000;			
			Collection<CommCltConnInfo> cmnCltInfoList = hashMapCommCltInfo.values();
			for (Iterator<CommCltConnInfo> itr=cmnCltInfoList.iterator(); itr.hasNext();)
			{
					CommCltConnInfo pCommCltConnInfo = itr.next();
					if (pCommCltConnInfo !=  null)
					{
						long lastActTime = pCommCltConnInfo.lastActTime;
						if (lastActTime==0)
							lastActTime = pCommCltConnInfo.connectedTime;
						// For example, with heartBeatInterv 10, lastActTime 100 and now 110, 10 >=
						// 10, so a request is sent. Each request registers its own timer, even
						// while an earlier one is still pending.
						if ((now-lastActTime)>=heartBeatInterv)
						{
							//Send out heartbeat Request
							CommMsg commMsgHBReq=new CommMsg();
							commMsgHBReq.setHeader("CommMsgType:HBReq".getBytes());

							TxInfo pTxInfo = new TxInfo();
							pTxInfo.socketChannel=pCommCltConnInfo.socketChannel;//save the socketChannel for later use

							// The timer id from CommSvrTimer is the key under which the response
							// handler or the timeout finds this TxInfo.
							int timerId = CommSvrTimer.getInstance().SetHeartBeatReqTimeout(heartBeatTimeout,this);
							pTxInfo.timerId = timerId;
							hbMgr.addTxInfo(timerId,pTxInfo);
							sendCommMsg(pCommCltConnInfo.socketChannel, commMsgHBReq);
						}
					}
			}
	}
	public void OnHeartBeatReqTimeout(int timerId)
	{
		// A timer whose TxInfo was already removed by an HBResp or a disconnect does nothing.
		TxInfo pTxInfo = hbMgr.getTxInfo(timerId);
		if (pTxInfo == null)
			return;
		SocketChannel socketChannel = pTxInfo.socketChannel;
	    try {
	   	   // onDisconnect runs before close, so the client entry and all pending heartbeats are
	   	   // cleared and the listener is notified. An IOException from close is only printed.
	   	   onDisconnect(socketChannel);
		   socketChannel.close();
	    } catch (IOException e) {
		e.printStackTrace();
	        }
	    hbMgr.RemTxInfo(timerId);		
	}
	
}
