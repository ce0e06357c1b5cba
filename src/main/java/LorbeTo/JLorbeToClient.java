package LorbeTo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Start of the OAM agent: connects to the manager through LorbeTo_Processor, reads the socket with
 * tcp_producer, and writes the processor's replies (its output queue) to the socket.
 * Usage: JLorbeToClient manager_ip manager_port program_name instance version
 * A managed Java program starts it with new JLorbeToClient(program_name, instance, version).start(ip, port)
 * and raises alarms with raiseAlarm.
 */
public class JLorbeToClient
{
	String sProgramName;
	String sInstance;
	String sProgramVersion;
	String sExecPath;
	String sRunTime;
	
	input_queue iq = new input_queue();	// socket and managed software -> processor
	input_queue oq = new input_queue();	// processor -> socket
	LorbeTo_Processor processor;
	
	public JLorbeToClient(String program_name, String instance, String version)
	{
		sProgramName = program_name;
		sInstance = instance;
		sProgramVersion = version;
		sExecPath = System.getProperty("user.dir");
		sRunTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
	
	public static void main(String[] args)
	{
		JLorbeToClient juc = new JLorbeToClient(args[2], args[3], args[4]);
		if(juc.start(args[0], args[1]) == false)
			System.exit(1);
	}
	
	/**
	 * Connects and registers, then starts the reader, the processor and the writer. Returns false
	 * if the first connect failed.
	 */
	public boolean start(String server_ip, String server_port)
	{
		processor = new LorbeTo_Processor(iq, oq, server_ip, server_port, this);
		if(processor.bStatus == false)
		{
			System.out.println("[JLORBETO_CLIENT]    Cannot reach " + server_ip + " on port " + server_port);
			return false;
		}
		new tcp_producer(processor.getIS(), iq, processor).start();
		processor.start();
		new Thread(this::writeOutput).start();
		return true;
	}
	
	/**
	 * Puts an alarm of the managed program on iq; the processor sends it to the manager as
	 * "alm:seq=N,obj=program.instance,cod=code,inf=info,ext=0;" with its next sequence number.
	 */
	public void raiseAlarm(String code, String info)
	{
		PDU alarm = new PDU();
		alarm.sField1 = "alm:seq=";
		alarm.sField3 = ",obj=" + sProgramName + "." + processor.rpad0(sInstance, 4) + ",cod=" + code + ",inf=" + info + ",ext=0;";
		iq.put(alarm);
	}
	
	/**
	 * Writes each reply on oq to the current socket, forever. The "reconnect" PDU only tells that
	 * a new socket is open and registered; it is not sent.
	 */
	void writeOutput()
	{
		while(true)
		{
			PDU output_data = oq.get();
			if(output_data.sField2.compareTo("reconnect") == 0)
				continue;
			
			try
			{
				processor.getOS().write(output_data.sField2.getBytes());
			}
			catch(Exception err)
			{
				System.out.println("[JLORBETO_CLIENT]    Failed to send " + output_data.sField2);
			}
		}
	}
}
