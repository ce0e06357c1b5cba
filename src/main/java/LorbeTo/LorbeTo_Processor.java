/*
 * Keeps a TCP connection to the configured host and port, registers over it, and answers PDUs
 * taken from iq by putting replies on oq. run dispatches on the prefix of sField1. On "reconnect"
 * it closes the socket, retries connectServer every five seconds until it succeeds, then passes
 * the PDU on. On "hbt" it answers with an rsp line carrying the parsed sequence number, and on
 * "alm" it builds an outgoing line from sField1, the next sequence number and sField3.
 * connectServer and getIS share this object's monitor, so a thread blocked in getIS wakes once a
 * new connection has registered.
 */
package LorbeTo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Worker thread that takes PDUs from iq, keeps the socket to the LorbeTo client, and answers by
 * putting PDUs on oq. The constructor connects once, and bStatus records whether that first
 * connect succeeded.
 */
public class LorbeTo_Processor extends Thread
{
	PDU input_data;
	Socket sOAM;
	
	/**
	 * Set by connectServer and nulled during reconnect; getIS waits while isData is null.
	 */
	public InputStream isData = null;
	public OutputStream osData = null;
	
	public boolean bPrintOutput = true;
	
	input_queue iq; // input
	input_queue oq;
	String sServerIP;
	String sServerPort;
	
	public boolean bStatus;
	/**
	 * Holds the last sequence number parsed by getSeqID, kept as text and read back by
	 * getNextSeqID.
	 */
	String sCurrentSeqID;
	JLorbeToClient juObj;
	
	LorbeTo_Processor(input_queue main_input, input_queue main_output, String server_ip, String server_port, JLorbeToClient juc_obj)
	{
		System.out.println("[LORBETO_PROCESSOR]    LorbeTo Processor 1.0 initializing..");
		juObj = juc_obj;
		iq = main_input;
		oq = main_output;
		sServerIP = server_ip;
		sServerPort = server_port;
		sCurrentSeqID = "0";
		System.out.println("[LORBETO_PROCESSOR]    Creating connection to " + sServerIP + " on port " + sServerPort);
		
		if(this.connectServer() == 1)
			bStatus = true;
		else
			bStatus = false;
		
		System.out.println("[LORBETO_PROCESSOR]    LORBETO Initialization complete..");
	}

	/**
	 * Drops the first four characters, splits on commas and parses the text after '=' in the first
	 * field. For example "hbt:seq=17,obj=x" gives "seq=17", then 17. A non-numeric value yields 0,
	 * and the result is also stored in sCurrentSeqID.
	 */
	public int getSeqID(String packet)
	{
		// dissect packet content
		String []values = packet.substring(4).split(",");
		String seq = values[0]; //seq=xx
		
		//get the part to the right of "="
		String sSeqNoPart = seq.substring(seq.indexOf("=")+1);
		int seqNo = 0;
		try
		{
			seqNo = Integer.parseInt(sSeqNoPart);
		}
		catch(Exception err){}
		sCurrentSeqID = seqNo + "";
		
		return seqNo;
	}
	
	/**
	 * Does not advance the stored value, so repeated calls after "17" each return 18.
	 */
	public int getNextSeqID()
	{
		int iVal =  Integer.parseInt(sCurrentSeqID);
		return iVal+1;
	}
	
	
	public void run()
	{
		System.out.println("[LORBETO_PROCESSOR]    Awaiting incoming data..");
		
		// Read and write.. using 2 streams and 2 threads
		while(true)
		{
			input_data = iq.get();
			if(bPrintOutput == true)
				System.out.println("[LORBETO_PROCESSOR]    Incoming PDU detected from LorbeTo Client..");
			
			// Handle Disconnect from LorbeTo client
			if(input_data.sField1.compareTo("reconnect") == 0)
			{
				isData = null;
				osData = null;
				
				
				try
				{
						this.sOAM.close();
				}catch(Exception err){	}
				
				// Reconnect even if closing the old socket failed
				boolean bReconnected = false;
				
				// Retries indefinitely; each successful connectServer also sends the registration
				// line again.
				while(bReconnected == false)
				{
					int status = this.connectServer();
					if(status == 1)
					{
						bReconnected = true;
					}
					else
					{
						try{
							Thread.sleep(5000);
						}catch(Exception err){}
					}
				}
				
				input_data.sField2 = "reconnect";
				oq.put(input_data);
			}
			else if(input_data.sField1.startsWith("rsp"))
			{
				// do nothing here if rsp just received
				if(bPrintOutput == true)
					System.out.println("[LORBETO_PROCESSOR]    RSP received from LorbeTo client..");
			}
			else if(input_data.sField1.startsWith("hbt"))
			{
				// Handle Heartbeat from LorbeTo client
				if(bPrintOutput == true)
					System.out.println("[LORBETO_PROCESSOR]    Heartbeat received from LorbeTo client..");
				getSeqID(input_data.sField1);
				// For seq 17, program name "app" and instance "3", this gives
				// "rsp:seq=17,obj=app.0003,cmd=hbt,cod=0,inf=,ext=0;".
				String sCmd = "rsp:seq=" + getSeqID(input_data.sField1) + ",obj=" + juObj.sProgramName + "." + rpad0(juObj.sInstance,4) + ",cmd=hbt,cod=0,inf=,ext=0;";
				input_data.sField2 = sCmd;
				oq.put(input_data);
			}
			else if(input_data.sField1.startsWith("alm"))
			{
				System.out.println("[LORBETO_PROCESSOR]    Managed software attempting to send out alarm..");
				// Plain concatenation, so sField1 "a", sequence 18 and sField3 "b" give "a18b".
				input_data.sField2 = input_data.sField1 + this.getNextSeqID() + input_data.sField3;
				System.out.println(input_data.sField2);
				oq.put(input_data);
			}
		}
	}
	
	/**
	 * Writes the swr registration line with a fixed seq=1 to osData. Returns 1 when the write does
	 * not throw and 0 otherwise, including when osData is null.
	 */
	public int register_module()
	{
		int iReturn = 0;
		
		try
		{
			//create filler for Instance number if it is smaller than 4
			String sInstanceNo ="" ;
			
			sInstanceNo  = rpad0(juObj.sInstance, 4);
			
			String sCmd = "swr:seq=1,ptc=1.0.4,obj=" + juObj.sProgramName + "." + rpad0(juObj.sInstance,4) + ",ver=" + juObj.sProgramVersion + ",sts=3,pth=" + juObj.sExecPath + ",ext=0,tim=" + juObj.sRunTime +";";
			System.out.println(sCmd);
			// Send swr 
			osData.write(sCmd.getBytes());
			
			iReturn = 1;
		}
		catch(Exception err)
		{
			err.printStackTrace();	
		}
		
		return iReturn;
	}
	
	/**
	 * Returns 1 only after both the socket opens and registration succeeds. A bad port number, a
	 * connect error or a failed registration all return 0. On a failed registration the streams
	 * are cleared and the socket is closed.
	 */
	synchronized public int connectServer()
	{
		int iReturn = 0;
		
		try
		{
			System.out.println("[LORBETO_PROCESSOR]    Attempting to reconnect to LorbeTo Client..");
			sOAM = new Socket(sServerIP, Integer.parseInt(sServerPort));
			System.out.println("[LORBETO_PROCESSOR]    Connection established to LorbeTo Client..");
			
			isData = sOAM.getInputStream();
			osData = sOAM.getOutputStream();
			
			if(register_module() != 1)
			{
				isData = null;
				osData = null;
				sOAM.close();
				throw new Exception("Registration failed");
			}
			System.out.println("[LORBETO_PROCESSOR]    Registration OK!");
			// Wakes the threads waiting in getIS; this is legal here because the method holds this
			// object's monitor.
			notifyAll();
			
			iReturn = 1;
		}
		catch(Exception err)
		{
			System.out.println("[LORBETO_PROCESSOR]    Failed to reconnect to LorbeTo Client..");
			iReturn = 0;
		}
		
		return iReturn;
	}
	
	/**
	 * Blocks until connectServer has set isData. wait releases the monitor so connectServer can
	 * enter, and an interrupt makes this return null.
	 */
	synchronized public InputStream getIS()
	{
		
		while(this.isData == null)
		{
			try
			{
				System.out.println("Placing thread into a block state..");
				this.wait(); 
			}
			catch(Exception err)
			{
				return null;
			}
		}
		
		
		return this.isData;
	}
	
	/**
	 * Unsynchronized, so it can return null between a dropped connection and a successful
	 * reconnect.
	 */
	public OutputStream getOS()
	{
		return osData;
	}
	
	public void reconnect()
	{
		
	}
		
	/**
	 * Prepends zeros up to iPad characters, so ("3", 4) gives "0003". Longer values come back
	 * unchanged because the loop count is negative.
	 */
	public String rpad0(String value, int iPad)
	{
		int cSize = iPad - value.length();
		String fill_part = "";
		
		for(int x =0; x < cSize; x++)
			fill_part = fill_part + "0";
		
		String cInstance = fill_part + value;
		
		return cInstance;
	}
}
