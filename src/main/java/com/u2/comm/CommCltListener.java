package com.u2.comm;

public interface CommCltListener {
	void onConnecting(CommClt commClt);

	void onConnected(CommClt commClt);

	void onDisconnected(CommClt commClt);

	/**
	 * A frame other than a heartbeat request. An exception thrown here is logged by the client.
	 */
	void onCommMsg(CommMsg commMsg, CommClt commClt) throws Exception;
}
