/*
 * Opens a TCP connection and a connected UDP socket to one host. It reads messages from both on
 * two daemon threads and hands each one to whichever test is current. open must succeed before
 * startTest or either send method is used, because they use the sockets it creates. startTest
 * publishes the test through a volatile field that the receive threads read, and clears it
 * afterwards so later messages are dropped. Closing the sockets ends both receive loops through
 * their IOException.
 */
package com.u2.data.quality.test;

import com.u2.data.quality.U2DataTestMsg;
import com.u2.util.LogUtil;
import com.u2.util.logging.LogService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The client end of one test session: a TCP connection and a UDP socket to the ports the test
 * server gave the session. Messages arriving on either go to the test that is running.
 */
public class ClientTestSession {
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int UDP_BUFFER = 65536;

	private final String beanName = getClass().getSimpleName();
	private final String host;
	private final int tcpPort;
	private final int udpPort;
	private final LogService logService;

	private Socket tcpSocket;
	private OutputStream tcpOut;
	private DatagramSocket udpSocket;
	/**
	 * Volatile because both receive threads read it while startTest sets and clears it on the
	 * caller's thread; while it is null, incoming messages are discarded.
	 */
	private volatile AbstractClientDataTest currentTest = null;
	private TestResult testResult = null;

	public ClientTestSession(String host, int tcpPort, int udpPort, LogService logService) {
		this.host = host;
		this.tcpPort = tcpPort;
		this.udpPort = udpPort;
		this.logService = logService;
	}

	/**
	 * Connects both channels and starts their receive threads.
	 */
	public void open() throws IOException {
		try {
			tcpSocket = new Socket();
			tcpSocket.setTcpNoDelay(true);
			tcpSocket.connect(new InetSocketAddress(host, tcpPort), CONNECT_TIMEOUT_MS);
			tcpOut = tcpSocket.getOutputStream();
			udpSocket = new DatagramSocket();
			udpSocket.connect(new InetSocketAddress(host, udpPort));
		} catch (IOException e) {
			// Releases whatever was already opened before passing the error on, for example the
			// TCP socket when the UDP connect fails.
			close();
			throw e;
		}
		startThread("tcp", new Runnable() {
			@Override
			public void run() {
				receiveTcp();
			}
		});
		startThread("udp", new Runnable() {
			@Override
			public void run() {
				receiveUdp();
			}
		});
	}

	public String getLocalAddress() {
		return tcpSocket.getLocalAddress().getHostAddress();
	}

	/**
	 * Runs one test of the given class to its end and keeps its result.
	 */
	public void startTest(Class<? extends AbstractClientDataTest> testClass) throws Exception {
		AbstractClientDataTest test = testClass.getDeclaredConstructor().newInstance();
		test.clientTestSession = this;
		test.logService = logService;
		// Cleared first so that a test which throws does not leave an earlier run's result behind
		// for getTestResult.
		testResult = null;
		currentTest = test;
		try {
			test.startTest();
			testResult = test.getResult();
		} finally {
			currentTest = null;
		}
	}

	public TestResult getTestResult() {
		return testResult;
	}

	public void SendTcpTestDataMsg(U2DataTestMsg msg) {
		try {
			synchronized (this) {
				// Synchronized so that two threads sending at once cannot interleave the bytes of
				// their messages on the shared stream.
				tcpOut.write(msg.encode());
				tcpOut.flush();
			}
		} catch (IOException e) {
			logService.logError(beanName, LogUtil.LogLevel.ERROR, "SendTcpTestDataMsg", e.toString(), e);
		}
	}

	public void SendUdpTestDataMsg(U2DataTestMsg msg) {
		try {
			byte[] data = msg.encode();
			udpSocket.send(new DatagramPacket(data, data.length));
		} catch (IOException e) {
			logService.logError(beanName, LogUtil.LogLevel.ERROR, "SendUdpTestDataMsg", e.toString(), e);
		}
	}

	public void close() {
		try {
			if (tcpSocket != null)
				tcpSocket.close();
		} catch (IOException ignored) {
		}
		if (udpSocket != null)
			udpSocket.close();
	}

	private void startThread(String name, Runnable body) {
		// For a TCP port of 5000 the name becomes ClientTestSession-tcp-5000; as a daemon, a
		// thread blocked in receive does not keep the process alive.
		Thread thread = new Thread(body, beanName + "-" + name + "-" + tcpPort);
		thread.setDaemon(true);
		thread.start();
	}

	private void dispatch(U2DataTestMsg msg) {
		// Read once into a local, so a test cleared by startTest between the check and the call
		// cannot turn into null.
		AbstractClientDataTest test = currentTest;
		if (msg != null && test != null)
			test.onTestData(msg);
	}

	private void receiveTcp() {
		byte[] header = new byte[U2DataTestMsg.HEADER_LENGTH];
		try {
			DataInputStream in = new DataInputStream(tcpSocket.getInputStream());
			while (true) {
				in.readFully(header);
				U2DataTestMsg msg = U2DataTestMsg.decode(header, 0, header.length);
				// Only the fixed-size header is decoded; the payload is skipped so that the next
				// readFully starts at the next header.
				in.skipBytes(msg.getPayloadLength());
				dispatch(msg);
			}
		} catch (IOException e) {
			// the session was closed or the server went away
		}
	}

	private void receiveUdp() {
		byte[] buf = new byte[UDP_BUFFER];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			while (true) {
				// Reset on each pass because receive shrinks the length to the last datagram's
				// size, which would otherwise cut short a later, larger datagram.
				packet.setLength(buf.length);
				udpSocket.receive(packet);
				dispatch(U2DataTestMsg.decode(buf, 0, packet.getLength()));
			}
		} catch (IOException e) {
			// the session was closed
		}
	}
}
