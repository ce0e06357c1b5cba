package lorbeto;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the OAM manager that the LorbeTo agent (LorbeTo.JLorbeToClient) registers with:
 * listens on 127.0.0.1, accepts one agent at a time, reads its registration, sends heartbeats with
 * rising sequence numbers and prints every PDU it receives (swr registration, rsp replies, alm
 * alarms). The agent ends each PDU with ';'. The agent's reader takes one read as one PDU and drops
 * its last byte, so each heartbeat goes out in one write with a trailing NUL.
 * Usage: java lorbeto.Manager port [heartbeat_seconds, default 5]
 */
public class Manager
{
	final ServerSocket server;
	final int timeoutMs;
	Socket link;
	InputStream in;
	int seq;

	/** timeoutMs bounds accept and each read; 0 waits forever. */
	public Manager(int port, int timeoutMs) throws IOException
	{
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.timeoutMs = timeoutMs;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void accept() throws IOException
	{
		server.setSoTimeout(timeoutMs);
		link = server.accept();
		link.setSoTimeout(timeoutMs);
		in = link.getInputStream();
	}

	/** The next PDU up to and including ';', or null when the agent closed the link. */
	public String read() throws IOException
	{
		StringBuilder pdu = new StringBuilder();
		int c;
		while((c = in.read()) != -1)
		{
			pdu.append((char) c);
			if(c == ';')
				return pdu.toString();
		}
		return null;
	}

	/** Sends the next heartbeat and returns its sequence number. */
	public int heartbeat() throws IOException
	{
		seq++;
		link.getOutputStream().write(("hbt:seq=" + seq + ",ext=0;\0").getBytes());
		return seq;
	}

	/** Drops the link to the agent; with the listener too if closeListener. */
	public void drop(boolean closeListener) throws IOException
	{
		if(closeListener)
			server.close();
		link.close();
	}

	public static void main(String[] args) throws Exception
	{
		final Manager manager = new Manager(Integer.parseInt(args[0]), 0);
		int interval = args.length > 1 ? Integer.parseInt(args[1]) : 5;
		System.out.println("[MANAGER]    Listening on 127.0.0.1:" + manager.getPort());
		while(true)
		{
			manager.accept();
			System.out.println("[MANAGER]    Agent connected from " + manager.link.getRemoteSocketAddress());
			Thread reader = new Thread(() -> {
				try
				{
					String pdu;
					while((pdu = manager.read()) != null)
						System.out.println("[MANAGER]    Received " + pdu);
				}
				catch(IOException err)
				{
					System.out.println("[MANAGER]    Read failed: " + err);
				}
			});
			reader.start();
			try
			{
				while(reader.isAlive())
				{
					reader.join(interval * 1000L);
					if(reader.isAlive())
						System.out.println("[MANAGER]    Sent heartbeat seq=" + manager.heartbeat());
				}
			}
			catch(IOException err)
			{
				System.out.println("[MANAGER]    Write failed: " + err);
			}
			manager.drop(false);
			System.out.println("[MANAGER]    Link closed, waiting for the agent");
		}
	}
}
