package com.u2.data.quality.test.impl;

import com.u2.data.quality.U2DataTestMsg;
import com.u2.data.quality.test.AbstractClientDataTest;
import com.u2.data.quality.test.TestResult;
import com.u2.util.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClientTestG729DownStreamJitter extends AbstractClientDataTest{
	private int recvReadyTimeoutMiliSec = 10 * 1000;
	private int isAllRecvTimeoutMiliSec=10*1000;
	private final String beanName=this.getClass().getSimpleName();
	private int iteration=0;
	private int payloadSize=0;
	private AtomicBoolean isRun=new AtomicBoolean(false);
	private AtomicBoolean isAllRecv=new AtomicBoolean(false);
	private AtomicBoolean isReadyAckRecv=new AtomicBoolean(false);
	private JitterResult jitterResult=null;

	@Override
	public void onTestData(U2DataTestMsg msg) {
		switch (msg.getEventType()) {
		case '\u0003':
			if(jitterResult!=null&&msg.getSequenceNum()<=iteration){
				jitterResult.setPacketTimestamp(msg.getSequenceNum(),msg.getTimestamp());
				jitterResult.setPacketRecvTimestamp(msg.getSequenceNum(),System.currentTimeMillis());
				if(msg.getSequenceNum()-jitterResult.getPreviousSeqNum()!=1){
					jitterResult.increaseNumOutOfOrder();
				}
				jitterResult.setPreviousSeqNum(msg.getSequenceNum());
				
				if(jitterResult.isAllRecieved()){
					synchronized(isAllRecv){
						isAllRecv.set(true);
						isAllRecv.notify();
					}
					return;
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
				isAllRecvTimeoutMiliSec=iteration*100;
				jitterResult = new JitterResult(iteration);
				payloadSize=msg.getCnfPayloadSize();
				jitterResult.setTestType(this.getClass().getSimpleName());
				isReadyAckRecv.notify();
			}	
			break;
		}		
	}

	@Override
	public void startTest() {
		if(isRun.get()){
			logService.log(beanName, LogUtil.LogLevel.INFO,"--", "already run return here");
			return;
		}else{
			isRun.set(true);
		}
		if(jitterResult!=null){
			jitterResult.reset();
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
		if(jitterResult!=null){
			jitterResult.reset();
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
		if(jitterResult!=null){
			jitterResult.calculate();
			System.out.println(jitterResult.toString());
		}
		isRun.set(false);
		isAllRecv.set(false);
		isReadyAckRecv.set(false);
	}

	private void sendReadyMsg(){
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType('\u000b');
		msg.setTimestamp(System.currentTimeMillis());
		clientTestSession.SendUdpTestDataMsg(msg);
	}
	
	private void sendStartMsg() {
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType('\f');
		msg.setTimestamp(System.currentTimeMillis());
		clientTestSession.SendUdpTestDataMsg(msg);
	}

	private void sendStopMsg() {
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType('\r');
		msg.setTimestamp(System.currentTimeMillis());
		clientTestSession.SendUdpTestDataMsg(msg);
	}

	@Override
	public TestResult getResult() {
		return jitterResult;
	}
	
}
