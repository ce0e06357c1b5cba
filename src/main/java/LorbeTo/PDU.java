package LorbeTo;

/**
 * One unit of work passed between the threads of the agent. sField1 holds the received text
 * (or "reconnect"), sField2 the text to send back; an alarm carries its text before the sequence
 * number in sField1 and the rest after it in sField3.
 */
public class PDU
{
	public String sField1 = "";
	public String sField2 = "";
	public String sField3 = "";
}
