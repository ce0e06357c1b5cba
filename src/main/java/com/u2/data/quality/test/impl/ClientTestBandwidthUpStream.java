package com.u2.data.quality.test.impl;

import com.u2.data.quality.U2DataTestMsg;
import com.u2.data.quality.test.AbstractClientDataTest;
import com.u2.data.quality.test.TestResult;
import com.u2.util.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Upload mirror of ClientTestBandwidthDownStream: after READY / READY-ACK / START the client sends
 * the iteration count of DATA packets (0x06), each padded to the configured payload size, over
 * TCP and then STOP. The server measures the rate; this side has no result of its own.
 */
public class ClientTestBandwidthUpStream extends AbstractClientDataTest {
	private int recvReadyTimeoutMiliSec = 10 * 1000;
	private final String beanName = this.getClass().getSimpleName();
	private int iteration = 0;
	private int payloadSize = 0;
	private AtomicBoolean isReadyAckRecv = new AtomicBoolean(false);

	@Override
	public void onTestData(U2DataTestMsg msg) {
		if (msg.getEventType() == '\u000f') {
			if (msg.getTotalIteration() < 0 || msg.getTotalIteration() > Short.MAX_VALUE) {
				logService.log(beanName, LogUtil.LogLevel.ERROR, "--", "total iteration out of range");
				return;
			}
			synchronized (isReadyAckRecv) {
				iteration = msg.getTotalIteration();
				payloadSize = msg.getCnfPayloadSize();
				isReadyAckRecv.set(true);
				isReadyAckRecv.notify();
			}
		}
	}

	@Override
	public void startTest() {
		send('\u000b', (short) 0, 0);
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
		send('\f', (short) iteration, 0);
		for (int i = 1; i <= iteration; i++)
			send('\u0006', (short) i, payloadSize);
		send('\r', (short) 0, 0);
	}

	private void send(char eventType, short sequenceNum, int payloadLength) {
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.setEventType(eventType);
		msg.setSequenceNum(sequenceNum);
		msg.setPayloadLength(payloadLength);
		msg.setTimestamp(System.currentTimeMillis());
		clientTestSession.SendTcpTestDataMsg(msg);
	}

	@Override
	public TestResult getResult() {
		return null;
	}
}
