package com.u2.data.quality;

/**
 * One message of the data quality tests, the same on TCP and UDP (one message a datagram).
 *
 * <pre>
 * offset size  field
 *  0      1    event type (0x0B READY, 0x0F READY-ACK, 0x0C START, 0x0D STOP, data codes per test)
 *  1      2    sequence number (1..iteration for data; START of bandwidth down carries the iteration)
 *  3      8    timestamp, milliseconds since the epoch, set by the sender
 * 11      4    total iteration (READY-ACK)
 * 15      4    configured payload size in bytes (READY-ACK)
 * 19      4    payload length n
 * 23      n    payload, zero bytes: data packets are padded to the configured payload size
 * </pre>
 *
 * All integers are big-endian.
 */
public class U2DataTestMsg {
	public static final int HEADER_LENGTH = 23;

	private char eventType = 0;
	private short sequenceNum = 0;
	private long timestamp = 0;
	private int totalIteration = 0;
	private int cnfPayloadSize = 0;
	private int payloadLength = 0;

	public char getEventType() {
		return eventType;
	}

	public void setEventType(char eventType) {
		this.eventType = eventType;
	}

	public short getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(short sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getTotalIteration() {
		return totalIteration;
	}

	public int getCnfPayloadSize() {
		return cnfPayloadSize;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	/**
	 * Number of padding bytes sent after the header; a data packet uses the configured payload size.
	 */
	public void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}

	public byte[] encode() {
		byte[] buf = new byte[HEADER_LENGTH + payloadLength];
		buf[0] = (byte) eventType;
		putLong(buf, 1, sequenceNum, 2);
		putLong(buf, 3, timestamp, 8);
		putLong(buf, 11, totalIteration, 4);
		putLong(buf, 15, cnfPayloadSize, 4);
		putLong(buf, 19, payloadLength, 4);
		return buf;
	}

	/**
	 * Reads the header at offset; the payload itself is not kept. Returns null when fewer than
	 * HEADER_LENGTH bytes are given.
	 */
	public static U2DataTestMsg decode(byte[] buf, int offset, int len) {
		if (len < HEADER_LENGTH)
			return null;
		U2DataTestMsg msg = new U2DataTestMsg();
		msg.eventType = (char) (buf[offset] & 0xFF);
		msg.sequenceNum = (short) getLong(buf, offset + 1, 2);
		msg.timestamp = getLong(buf, offset + 3, 8);
		msg.totalIteration = (int) getLong(buf, offset + 11, 4);
		msg.cnfPayloadSize = (int) getLong(buf, offset + 15, 4);
		msg.payloadLength = (int) getLong(buf, offset + 19, 4);
		return msg;
	}

	private static void putLong(byte[] buf, int offset, long value, int len) {
		for (int i = len - 1; i >= 0; i--) {
			buf[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	private static long getLong(byte[] buf, int offset, int len) {
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[offset + i] & 0xFF);
		return value;
	}
}
