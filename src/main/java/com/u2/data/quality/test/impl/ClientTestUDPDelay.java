package com.u2.data.quality.test.impl;

import com.u2.data.quality.U2DataTestMsg;
import com.u2.data.quality.test.AbstractClientDataTest;
import com.u2.data.quality.test.TestResult;
import com.u2.util.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDP delay (flag 1): after READY / READY-ACK / START the client sends the iteration count of
 * requests (0x01) 20 ms apart and the server echoes each one back (0x02) with its sequence number.
 * The delay of a packet is the time from its send to the echo's arrival.
 */
public class ClientTestUDPDelay extends AbstractClientDataTest {
	private static final int SEND_INTERVAL_MS = 20;
	private int recvReadyTimeoutMiliSec = 10 * 1000;
	private final String beanName = this.getClass().getSimpleName();
	private int iteration = 0;
	private AtomicBoolean isReadyAckRecv = new AtomicBoolean(false);
	private AtomicBoolean isAllRecv = new AtomicBoolean(false);
	private DelayResult delayResult = null;

	@Override
	public void onTestData(U2DataTestMsg msg) {
		switch (msg.getEventType()) {
		case '\u0002':
			DelayResult result = delayResult;
			if (result != null) {
				result.setRecvTimeStamp(msg.getSequenceNum(), System.currentTimeMillis());
				if (allReceived(result)) {
					synchronized (isAllRecv) {
						isAllRecv.set(true);
						isAllRecv.notify();
					}
				}
			}
			break;
		case '\u000f':
			if (msg.getTotalIteration() < 0 || msg.getTotalIteration() > Short.MAX_VALUE) {
				logService.log(beanName, LogUtil.LogLevel.ERROR, "--", "total iteration out of range");
				break;
			}
			synchronized (isReadyAckRecv) {
				iteration = msg.getTotalIteration();
				delayResult = new DelayResult(iteration);
				delayResult.setTestType(beanName);
				isReadyAckRecv.set(true);
				isReadyAckRecv.notify();
			}
			break;
		}
	}

	@Override
	public void startTest() {
		send('\u000b', (short) 0);
		synchronized (isReadyAckRecv) {
			if (!isReadyAckRecv.get()) {
				try {
					isReadyAckRecv.wait(recvReadyTimeoutMiliSec);
				} catch (InterruptedException e) {
					logService.logError(beanName, LogUtil.LogLevel.ERROR, "--", "Exception @ startTest", e);
					Thread.currentThread().interrupt();
				}
			}
		}
		if (!isReadyAckRecv.get()) {
			logService.log(beanName, LogUtil.LogLevel.ERROR, "--", "no READY-ACK");
			return;
		}
		send('\f', (short) iteration);
		try {
			for (int i = 1; i <= iteration; i++) {
				// the send time is stored before the packet leaves, so an early echo finds it
				long now = System.currentTimeMillis();
				delayResult.setSendTimeStamp(i, now);
				send('\u0001', (short) i, now);
				Thread.sleep(SEND_INTERVAL_MS);
			}
			synchronized (isAllRecv) {
				if (!isAllRecv.get())
					isAllRecv.wait(1000);
			}
		} catch (InterruptedException e) {
			logService.logError(beanName, LogUtil.LogLevel.ERROR, "--", "Exception @ startTest", e);
			Thread.currentThread().interrupt();
		}
		send('\r', (short) 0);
		delayResult.calculate();
	}

	private boolean allReceived(DelayResult result) {
		for (int i = 1; i <= iteration; i++) {
			if (!result.isRecv(i))
				return false;
		}
		return true;
	}

	private void send(char eventType, short sequenceNum) {
		send(eventType, sequenceNum, System.currentTimeMillis());
	}

	private void send(char eventType, short sequenceNum, long timestamp) {
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType(eventType);
		msg.setSequenceNum(sequenceNum);
		msg.setTimestamp(timestamp);
		clientTestSession.SendUdpTestDataMsg(msg);
	}

	@Override
	public TestResult getResult() {
		return delayResult;
	}
}
