/*
 * Holds one frame's header and message bytes and converts them to and from the wire layout
 * described below. The length fields are written and read through HexFunc. decode expects a buffer
 * that starts at the STX byte and relies on both length fields, which the receive loops in CommClt
 * and CommSvr have already range-checked.
 */
package com.u2.comm;

import com.u2.util.HexFunc;

/*
Communication Message
Pack format: = STX (1 byte) + Header Length (4 byte, Normal Hex format) + Header + Message Length (4 byte, Normal Hex Format) + Message
*/

public class CommMsg {
	public static final int STX_LENGTH = 1;
	public static final int HEADER_LEN_LENGTH = 4;
	public static final int SHIFT_BYTE_TO_HEADER_LEN = 1;
	public static final int MSG_LEN_LENGTH = 4;		
	
	private byte[] header = new byte[0];
	private byte[] message = new byte[0];
	 
	public byte[] getHeader() { return header;};
	public byte[] getMessage() { return message;}; 
	public void setHeader(byte[] header) { this.header=header;};
	public void setMessage(byte[] message) { this.message=message;};

	public void decode(byte[] decodeBuffer, int len) {
		// The len argument is not consulted; the sizes come only from the two length fields inside
		// the buffer.
		int headerLen = HexFunc.bytesToInt(decodeBuffer, SHIFT_BYTE_TO_HEADER_LEN , HEADER_LEN_LENGTH);
		header = new byte[headerLen];
		System.arraycopy(decodeBuffer, STX_LENGTH+HEADER_LEN_LENGTH, header, 0, headerLen);
		int msgLen = HexFunc.bytesToInt(decodeBuffer, STX_LENGTH+HEADER_LEN_LENGTH+headerLen, MSG_LEN_LENGTH);
		message = new byte[msgLen];
		System.arraycopy(decodeBuffer, STX_LENGTH+HEADER_LEN_LENGTH+headerLen+MSG_LEN_LENGTH, message, 0, msgLen);
	}
	
	public byte[] encode() {
		// The literals 1 and 4 equal STX_LENGTH and the length-field sizes. For example, a 17-byte
		// header and a 3-byte message give 1+4+17+4+3 = 29 bytes.
		byte[] encodeBuffer = new byte[1+4+header.length+4+message.length];
		encodeBuffer[0]=0x02;
		HexFunc.intToBytes(header.length, HEADER_LEN_LENGTH, encodeBuffer, STX_LENGTH);
		System.arraycopy(header, 0, encodeBuffer, STX_LENGTH+HEADER_LEN_LENGTH, header.length);
		HexFunc.intToBytes(message.length, MSG_LEN_LENGTH, encodeBuffer, STX_LENGTH+HEADER_LEN_LENGTH+header.length);
		System.arraycopy(message, 0, encodeBuffer, STX_LENGTH+HEADER_LEN_LENGTH+header.length+MSG_LEN_LENGTH, message.length);
		return encodeBuffer;		
	}
	
	@Override
	public String toString() {
		String s="HeaderLen:"+header.length+" Header:"+HexFunc.byteArray2HexString(header, header.length)+" MsgLen:"+message.length+" Msg:"+HexFunc.byteArray2HexString(message, message.length);
		return s;
	}
}
