/*
 * Loopback tests of CommSvr and CommClt. server() starts a CommSvr on a freed port with a listener
 * that writes each accept, disconnect and message as a string into one blocking queue. The same
 * listener answers every message on its channel with header "Reply" and the same body. The tests
 * read that queue in order through next(), which waits up to 5 s. The first test writes frames
 * over a raw socket split and joined across writes, then exchanges a message through a CommClt.
 * The second sets a 1 s heartbeat and checks that the silent raw socket is dropped while the
 * answering CommClt stays connected.
 */
package com.u2.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** CommSvr and CommClt over loopback: frames in and out of the stream, and the heartbeat. */
public class CommTest {
	/**
	 * Server and client listener callbacks both add to this queue from their own threads. The
	 * blocking queue lets the test thread wait for them in arrival order.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	int svrPort;

	CommSvr server(String extraCfg) throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port that was free a moment ago
		// for the server to take.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		svrPort = port;
		CommSvr svr = new CommSvr();
		// extraCfg is appended directly to the semicolon-separated settings, so it must be empty
		// or begin with ';'.
		svr.setCfgString("Name=svr;IPAddr=127.0.0.1;Port=" + port + extraCfg);
		svr.setCommSvrListener(new CommSvrListener() {
			public void onNewCltAccepted(SocketChannel c, CommSvr s) { events.add("accepted"); }
			public void onCltDisconnected(SocketChannel c, CommSvr s) { events.add("disconnected"); }
			public void onCommMsg(SocketChannel c, CommMsg m, CommSvr s) {
				events.add("svr:" + new String(m.getHeader()) + "/" + new String(m.getMessage()));
				CommMsg reply = new CommMsg();
				reply.setHeader("Reply".getBytes());
				reply.setMessage(m.getMessage());
				// The reply goes back on the same channel, which is how the client test later
				// receives "clt:Reply/third".
				s.sendCommMsg(c, reply);
			}
		});
		svr.initCommSvr();
		return svr;
	}

	/**
	 * The encoded frame, as asserted below, has a leading byte 2, then the header length as 4
	 * big-endian bytes, the header, the message length as 4 big-endian bytes and the message.
	 */
	static byte[] frame(String header, String message) {
		CommMsg m = new CommMsg();
		m.setHeader(header.getBytes());
		m.setMessage(message.getBytes());
		return m.encode();
	}

	String next() throws InterruptedException {
		String e = events.poll(5, TimeUnit.SECONDS);
		// A timeout returns "(none)" rather than null, so a missing event fails assertEquals with
		// a readable value.
		return e == null ? "(none)" : e;
	}

	@Test
	public void framesSplitAndJoinedInTheStreamAreDecodedAndAnswered() throws Exception {
		server("");
		int port = svrPort;
		try (Socket raw = new Socket("127.0.0.1", port)) {
			assertEquals("accepted", next());
			byte[] a = frame("H1", "first"), b = frame("H2", "second");
			assertArrayEquals(new byte[] {2, 0, 0, 0, 2, 'H', '1', 0, 0, 0, 5}, java.util.Arrays.copyOf(a, 11));
			OutputStream out = raw.getOutputStream();
			// Seven bytes are the leading byte, the 4-byte header length and "H1". The cut
			// therefore falls just before the message length field.
			out.write(a, 0, 7); // half a frame
			out.flush();
			// The pause lets the server read the half frame on its own before the rest arrives.
			Thread.sleep(100);
			byte[] rest = new byte[a.length - 7 + b.length]; // its other half and a whole frame in one write
			System.arraycopy(a, 7, rest, 0, a.length - 7);
			System.arraycopy(b, 0, rest, a.length - 7, b.length);
			out.write(rest);
			out.flush();
			assertEquals("svr:H1/first", next());
			assertEquals("svr:H2/second", next());
		}
		// Leaving the try block closes the raw socket, which the server reports as a disconnect.
		assertEquals("disconnected", next());

		// CommClt: connects, sends, and gets the server's replies through its listener
		CommClt clt = new CommClt();
		clt.setCfgString("Name=clt;IPAddr=127.0.0.1;Port=" + port);
		clt.setCommCltListener(new CommCltListener() {
			public void onConnecting(CommClt c) { }
			public void onConnected(CommClt c) { events.add("clt connected"); }
			public void onDisconnected(CommClt c) { events.add("clt disconnected"); }
			public void onCommMsg(CommMsg m, CommClt c) { events.add("clt:" + new String(m.getHeader()) + "/" + new String(m.getMessage())); }
		});
		clt.initCommClt();
		// The server's accept and the client's connected callback come from different threads in
		// no fixed order, so each poll accepts either string.
		assertTrue(events.poll(5, TimeUnit.SECONDS).matches("accepted|clt connected"));
		assertTrue(events.poll(5, TimeUnit.SECONDS).matches("accepted|clt connected"));
		CommMsg m = new CommMsg();
		m.setHeader("H3".getBytes());
		m.setMessage("third".getBytes());
		clt.sendCommMsg(m);
		assertEquals("svr:H3/third", next());
		assertEquals("clt:Reply/third", next());
	}

	@Test
	public void heartbeatDropsAClientThatDoesNotAnswerAndKeepsOneThatDoes() throws Exception {
		// HBInterv=1 and HBTimeout=1 give a heartbeat request after one second of silence and a
		// drop one second after an unanswered request.
		server(";HBInterv=1;HBTimeout=1");
		CommClt clt = new CommClt();
		clt.setCfgString("Name=clt;IPAddr=127.0.0.1;Port=" + svrPort);
		clt.setCommCltListener(new CommCltListener() {
			public void onConnecting(CommClt c) { }
			public void onConnected(CommClt c) { }
			public void onDisconnected(CommClt c) { events.add("clt disconnected"); }
			public void onCommMsg(CommMsg m, CommClt c) { }
		});
		clt.initCommClt();
		// The CommClt connects first, so this accept is its own and the next one belongs to the
		// raw socket.
		assertEquals("accepted", next());
		try (Socket raw = new Socket("127.0.0.1", svrPort)) {
			assertEquals("accepted", next());
			raw.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(raw.getInputStream());
			// The expected heartbeat request is a normal frame with header "CommMsgType:HBReq" and
			// an empty message.
			byte[] hb = frame("CommMsgType:HBReq", "");
			byte[] got = new byte[hb.length];
			in.readFully(got); // the request comes after a second of silence
			assertArrayEquals(hb, got);
			// no answer: a second later the server drops this client, and only this one
			assertEquals("disconnected", next());
			// A read of -1 means the server has closed this connection.
			assertEquals(-1, in.read());
		}
		Thread.sleep(2500); // the answering client outlives more heartbeat rounds
		// An empty queue after 2.5 s means the CommClt got no disconnect, so its heartbeat answers
		// were accepted.
		assertEquals("[]", events.toString());
	}
}
