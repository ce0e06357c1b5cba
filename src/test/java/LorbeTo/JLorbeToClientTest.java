package LorbeTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lorbeto.Manager;

/** The agent against the manager stand-in over loopback. */
public class JLorbeToClientTest
{
	// The agent's threads never end. Its managers stay open until the JVM ends, so the threads idle
	// in a read instead of retrying every 5 s against a port that another test may reuse.
	static final List<Manager> managers = new ArrayList<Manager>();

	static Manager manager(int port) throws IOException
	{
		Manager manager = new Manager(port, 10000);
		managers.add(manager);
		return manager;
	}

	/** Starts the agent as main does (program Dialer, instance 7, version 1.2). */
	static JLorbeToClient agent(Manager manager) throws IOException
	{
		JLorbeToClient juc = new JLorbeToClient("Dialer", "7", "1.2");
		assertTrue(juc.start("127.0.0.1", "" + manager.getPort()));
		manager.accept();
		return juc;
	}

	@Test
	public void registersAndAnswersHeartbeats() throws Exception
	{
		Manager manager = manager(0);
		agent(manager);
		String swr = manager.read();
		assertTrue(swr, swr.startsWith("swr:seq=1,ptc=1.0.4,obj=Dialer.0007,ver=1.2,sts=3,pth="));
		assertTrue(swr, swr.endsWith(";"));
		for(int i = 0; i < 2; i++)
			assertEquals("rsp:seq=" + manager.heartbeat() + ",obj=Dialer.0007,cmd=hbt,cod=0,inf=,ext=0;", manager.read());
	}

	@Test
	public void alarmGoesOutWithNextSequenceNumber() throws Exception
	{
		Manager manager = manager(0);
		JLorbeToClient juc = agent(manager);
		manager.read();
		manager.heartbeat();
		manager.read();
		manager.heartbeat();
		manager.read();
		juc.raiseAlarm("1", "disk full");
		assertEquals("alm:seq=3,obj=Dialer.0007,cod=1,inf=disk full,ext=0;", manager.read());
	}

	@Test(timeout = 15000)
	public void reconnectsAfterManagerDropsLink() throws Exception
	{
		Manager first = manager(0);
		agent(first);
		first.read();
		first.drop(true);
		Thread.sleep(1000); // the agent's first try is refused; it tries again 5 s later
		Manager second = manager(first.getPort());
		second.accept();
		String swr = second.read();
		assertTrue(swr, swr.startsWith("swr:seq=1,ptc=1.0.4,obj=Dialer.0007,"));
		assertEquals("rsp:seq=" + second.heartbeat() + ",obj=Dialer.0007,cmd=hbt,cod=0,inf=,ext=0;", second.read());
	}
}
