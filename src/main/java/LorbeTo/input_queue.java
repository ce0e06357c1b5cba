package LorbeTo;

import java.util.LinkedList;

/**
 * First-in first-out queue of PDUs shared by two threads; get blocks until a PDU is there.
 */
public class input_queue
{
	LinkedList<PDU> lPdus = new LinkedList<PDU>();
	
	synchronized public void put(PDU pdu)
	{
		lPdus.addLast(pdu);
		notifyAll();
	}
	
	synchronized public PDU get()
	{
		while(lPdus.isEmpty())
		{
			try
			{
				this.wait();
			}catch(InterruptedException err){}
		}
		
		return lPdus.removeFirst();
	}
}
