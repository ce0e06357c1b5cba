/*
 * Subclasses call setServerInfo before start and supply the callbacks. Each attempt calls
 * onConnecting, then onConnected once the connection is up, then onRecvPacket for every non-empty
 * read, and onDisconnect only if the connection had been made. The volatile socketChannel is the
 * only state shared with sendPacket, which other threads may call. An interrupt during the
 * reconnect sleep ends the thread.
 */
package com.u2.nio.socket.clt;

import com.u2.util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * TCP client thread that keeps one connection to the server: it connects, reads until the
 * connection ends, reports the disconnect and tries again after RECONNECT_DELAY_MS. Reads are
 * delivered on this thread.
 */
public abstract class TcpClient extends Thread {
	public static final int RECV_BUFFER = 65536;
	public static final int CONNECT_TIMEOUT_MS = 5000;
	public static final int RECONNECT_DELAY_MS = 5000;

	private String serverIp;
	private int serverPort;
	/**
	 * Non-null only while a connection is up; sendPacket reads it once into a local, so a reset to
	 * null between its check and its write cannot reach the write.
	 */
	private volatile SocketChannel socketChannel;

	public TcpClient() {
		// As a daemon, this thread alone does not keep the JVM running.
		setDaemon(true);
	}

	public void setServerInfo(String serverIp, int serverPort) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		setName("TcpClient-" + serverIp + ":" + serverPort);
	}

	@Override
	public void run() {
		// One buffer serves every read and onRecvPacket gets its backing array, so the next read
		// overwrites it and a callback must copy what it keeps.
		ByteBuffer readBuffer = ByteBuffer.allocate(RECV_BUFFER);
		while (!isInterrupted()) {
			onConnecting();
			SocketChannel channel = null;
			boolean connected = false;
			try {
				channel = SocketChannel.open();
				// The connect blocks for at most CONNECT_TIMEOUT_MS; a timeout is an IOException
				// and is logged as a connect error.
				channel.socket().connect(new InetSocketAddress(serverIp, serverPort), CONNECT_TIMEOUT_MS);
				socketChannel = channel;
				connected = true;
				onConnected();
				while (true) {
					readBuffer.clear();
					int len = channel.read(readBuffer);
					// -1 means the server closed the stream, so the loop ends without an exception
					// and goes on to the finally block.
					if (len < 0)
						break;
					if (len > 0)
						onRecvPacket(readBuffer.array(), len);
				}
			} catch (IOException e) {
				onSocCltLogErr(LogUtil.LogLevel.ERROR, "run", connected ? "read" : "connect", e);
			} finally {
				// Cleared before close, so sendPacket stops taking a channel that is being shut
				// down.
				socketChannel = null;
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException ignored) {
					}
				}
				if (connected)
					onDisconnect();
			}
			try {
				Thread.sleep(RECONNECT_DELAY_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Writes data to the current connection; without one the packet is dropped.
	 */
	public void sendPacket(byte[] data) {
		SocketChannel channel = socketChannel;
		if (channel == null)
			return;
		// Locking the channel keeps the partial writes of two concurrent senders from
		// interleaving.
		synchronized (channel) {
			try {
				ByteBuffer buffer = ByteBuffer.wrap(data);
				while (buffer.hasRemaining())
					channel.write(buffer);
			} catch (IOException e) {
				onSocCltLogErr(LogUtil.LogLevel.ERROR, "sendPacket", "write", e);
			}
		}
	}

	protected abstract void onConnecting();

	protected abstract void onConnected();

	protected abstract void onDisconnect();

	protected abstract void onRecvPacket(byte[] buffer, int len);

	protected abstract void onSocCltLogErr(LogUtil.LogLevel level, String where, String msgPrefix, Throwable e);
}
