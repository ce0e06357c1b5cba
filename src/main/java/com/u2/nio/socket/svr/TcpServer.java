package com.u2.nio.socket.svr;

import com.u2.util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Non-blocking TCP server. One selector thread accepts clients and reads from them, so every
 * callback of a server runs on that one thread, each read at most RECV_BUFFER bytes long. A client
 * that closes or fails is dropped and reported through onDisconnect.
 */
public abstract class TcpServer {
	public static final int RECV_BUFFER = 65536;

	private String inetAddr = null;
	private int port = 0;
	private Selector selector;
	private ServerSocketChannel serverChannel;

	public void setInetAddr(String inetAddr) {
		this.inetAddr = inetAddr;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Binds inetAddr:port (all addresses when no address is set) and starts the selector thread.
	 */
	public void initTcpServer() throws IOException {
		selector = Selector.open();
		serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(false);
		if (inetAddr == null || inetAddr.equals(""))
			serverChannel.bind(new InetSocketAddress(port));
		else
			serverChannel.bind(new InetSocketAddress(inetAddr, port));
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				selectLoop();
			}
		}, "TcpServer-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	private void selectLoop() {
		ByteBuffer readBuffer = ByteBuffer.allocate(RECV_BUFFER);
		while (serverChannel.isOpen()) {
			try {
				selector.select();
			} catch (IOException e) {
				onSocLogErr(LogUtil.LogLevel.ERROR, "selectLoop", "select", e);
				return;
			}
			Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
			while (keys.hasNext()) {
				SelectionKey key = keys.next();
				keys.remove();
				if (!key.isValid())
					continue;
				if (key.isAcceptable()) {
					try {
						SocketChannel client = serverChannel.accept();
						if (client == null)
							continue;
						client.configureBlocking(false);
						client.register(selector, SelectionKey.OP_READ);
						onAccept(client);
					} catch (IOException e) {
						onSocLogErr(LogUtil.LogLevel.ERROR, "selectLoop", "accept", e);
					}
				} else if (key.isReadable()) {
					SocketChannel client = (SocketChannel) key.channel();
					int len;
					try {
						readBuffer.clear();
						len = client.read(readBuffer);
					} catch (IOException e) {
						onSocLogErr(LogUtil.LogLevel.ERROR, "selectLoop", "read", e);
						len = -1;
					}
					if (len < 0) {
						// a channel already closed on this side was reported by whoever closed it
						boolean open = client.isOpen();
						key.cancel();
						try {
							client.close();
						} catch (IOException ignored) {
						}
						if (open)
							onDisconnect(client);
					} else if (len > 0) {
						onRecvPacket(client, readBuffer.array(), len);
					}
				}
			}
		}
	}

	/**
	 * Writes all of data before returning; a failed write is logged and drops nothing else.
	 */
	public void send(SocketChannel socketChannel, byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		synchronized (socketChannel) {
			try {
				while (buffer.hasRemaining()) {
					if (socketChannel.write(buffer) == 0)
						Thread.sleep(1);
				}
			} catch (Exception e) {
				onSocLogErr(LogUtil.LogLevel.ERROR, "send", "write", e);
			}
		}
	}

	protected abstract void onAccept(SocketChannel socketChannel);

	protected abstract void onDisconnect(SocketChannel socketChannel);

	protected abstract void onRecvPacket(SocketChannel socketChannel, byte[] buffer, int len);

	protected abstract void onSocLogErr(LogUtil.LogLevel level, String where, String msgPrefix, Throwable e);
}
