package com.u2.data.quality.test.impl;

import com.u2.data.quality.U2DataTestMsg;
import com.u2.data.quality.test.AbstractClientDataTest;
import com.u2.data.quality.test.TestResult;
import com.u2.util.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClientTestBandwidthDownStream extends AbstractClientDataTest {
	private int recvReadyTimeoutMiliSec = 10 * 1000;
	private int isAllRecvTimeoutMiliSec=10*1000;
	private final String beanName=this.getClass().getSimpleName();
	private int iteration = 0;
	private int payloadSize = 0;
	private AtomicBoolean isReadyAckRecv=new AtomicBoolean(false);
	private AtomicBoolean isRun=new AtomicBoolean(false);
	private AtomicBoolean isAllRecv=new AtomicBoolean(false);	
	private BandwidthResult bwResult=null;	

	public void onTestData(U2DataTestMsg msg) {
		//设置isAllRecv为true
		switch (msg.getEventType()) {
		case '\u0005':
			if(bwResult!=null){
			if(msg.getSequenceNum()<=iteration){
				bwResult.setPacketTimestamp(msg.getSequenceNum(),msg.getTimestamp());
				bwResult.setPacketRecvTimestamp(msg.getSequenceNum(),System.currentTimeMillis());
				if(msg.getSequenceNum()-bwResult.getPreviousSeqNum()!=1){
					bwResult.increaseNumOutOfOrder();
				}
				bwResult.setPreviousSeqNum(msg.getSequenceNum());
				
				if(bwResult.isAllRecieved()){
					synchronized(isAllRecv){
						isAllRecv.set(true);
						isAllRecv.notify();
					}
					return;
				}
			}
			}
			break;
		case '\u000f':
			if(msg.getTotalIteration() < 0 || msg.getTotalIteration() > Short.MAX_VALUE){
				logService.log(beanName, LogUtil.LogLevel.ERROR,"--", "total iteration out of range");
				break;
			}
			synchronized(isReadyAckRecv){
				isReadyAckRecv.set(true);
				iteration=msg.getTotalIteration();
				payloadSize=msg.getCnfPayloadSize();
				isAllRecvTimeoutMiliSec=Math.max(iteration/10,1)*1000;
				
				bwResult=new BandwidthResult(iteration,payloadSize);
				bwResult.setTestType(this.getClass().getSimpleName());
				isReadyAckRecv.notify();
			}			
			break;
		}
		
	}

	public void startTest() {
		if(isRun.get()){
			logService.log(beanName, LogUtil.LogLevel.INFO,"--", "already run return here");
			return;
		}else{
			isRun.set(true);
		}
		if(bwResult!=null){
			bwResult.reset();
		}
		sendReadyMsg();
		if(!isReadyAckRecv.get()){
			synchronized(isReadyAckRecv){
				try {
					isReadyAckRecv.wait(recvReadyTimeoutMiliSec);
				} catch (InterruptedException e) {
					logService.logError(beanName, LogUtil.LogLevel.ERROR,"--", "Exception @ startTest", e);
					Thread.currentThread().interrupt();
				}
			}			
		}
		//if over 10 sec isRecvReadyAck still not true, just ignore it,
		if(isReadyAckRecv.get()){
			sendStartMsg();
		}
		if(!isAllRecv.get()){
			synchronized(isAllRecv){
				try {
					isAllRecv.wait(isAllRecvTimeoutMiliSec);
				} catch (InterruptedException e) {
					logService.logError(beanName, LogUtil.LogLevel.ERROR,"--", "Exception @ startTest", e);
					Thread.currentThread().interrupt();
				}
			}
		}
		sendStopMsg();
		if(bwResult!=null){
			bwResult.calculate();
			System.out.println(bwResult.toString());
		}
		isRun.set(false);
		isAllRecv.set(false);
		isReadyAckRecv.set(false);		
	}

	private void sendReadyMsg(){
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType('\u000b');
		msg.setTimestamp(System.currentTimeMillis());
		clientTestSession.SendTcpTestDataMsg(msg);
	}
	
	/**
	 * Sends the start request; the iteration count travels in the sequence number.
	 */
	private void sendStartMsg() {
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType('\f');
		msg.setSequenceNum((short)iteration);
		msg.setTimestamp(System.currentTimeMillis());
		clientTestSession.SendTcpTestDataMsg(msg);
		
	}

	private void sendStopMsg() {
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType('\r');
		msg.setTimestamp(System.currentTimeMillis());
		clientTestSession.SendTcpTestDataMsg(msg);
	}
	
	@Override
	public TestResult getResult() {
		return bwResult;
	}
	
	
}
