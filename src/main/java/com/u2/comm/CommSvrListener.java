package com.u2.comm;

import java.nio.channels.SocketChannel;

public interface CommSvrListener {
	void onNewCltAccepted(SocketChannel socketChannel, CommSvr commSvr);

	void onCltDisconnected(SocketChannel socketChannel, CommSvr commSvr);

	/**
	 * A frame other than a heartbeat response. An exception thrown here is logged by the server.
	 */
	void onCommMsg(SocketChannel socketChannel, CommMsg commMsg, CommSvr commSvr) throws Exception;
}
