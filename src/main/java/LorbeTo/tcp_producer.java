package LorbeTo;

import java.io.InputStream;

/**
 * Turns each read from the socket stream into one PDU on the target queue.
 */
public class tcp_producer extends Thread
{
	// Read bytes from the incoming tcp stream
	// write to the input_queue

	PDU pduObj;
	input_queue target;
	byte []bIncoming;
	InputStream isData;
	LorbeTo_Processor uoObj;
	
	public tcp_producer(InputStream is, input_queue target, LorbeTo_Processor uo_obj)
	{
		System.out.println("[TCP_PRODUCER]    TCP Producer intializing..");
		this.target = target;

		isData = is;
		uoObj = uo_obj;
	}// end constructor
	
	public void run()
	{
		bIncoming = new byte[255];
		int read_count;
		String asByte ="";
		
		System.out.println("[TCP_PRODUCER]    Ready..waiting for incoming data..");
		while(true)
		{
			asByte = new String();
			bIncoming = new byte[255];
			read_count = 0;
			try
			{
				read_count = isData.read(bIncoming);
				asByte+= new String(bIncoming);
			}
			catch(Exception read_err)
			{
				read_err.printStackTrace();
			}
			
			// A read_count of 0 or -1 (end of stream), or an exception during read, is treated as
			// a lost connection.
			if(read_count > 0)
			{
				// Return a substring of the received packet to exclude the trailing null character
				String strBuff = asByte.substring(0, read_count - 1);
				pduObj = new PDU();
				pduObj.sField1 = strBuff;
				
				target.put(pduObj);	
			}
			else
			{
				// Clearing isData makes getIS block until the processor has reconnected. The
				// reconnect PDU is what triggers that reconnect.
				uoObj.isData = null;
				uoObj.osData = null;
				pduObj = new PDU();
				pduObj.sField1 = "reconnect";
				
				// Put a PDU with field1 = reconnect to inform consumer that the connection has gone
				target.put(pduObj);
				
				// Wait for LorbeTo processor to reconnect
				try
				{
					System.out.println("[TCP_PRODUCER]    Reacquiring inputstream..");
					isData = uoObj.getIS();
					System.out.println("[TCP_PRODUCER]    Inputstream reaccquired..");
				}catch(Exception err){}
				
				
			}
		}//end while
	}//end run
}//end class
