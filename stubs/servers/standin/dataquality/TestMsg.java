package standin.dataquality;

import java.nio.ByteBuffer;

/**
 * A data quality test message as the test server reads and writes it: a 23-byte big-endian header
 * (event type 1, sequence number 2, timestamp ms 8, total iteration 4, configured payload size 4,
 * payload length 4) followed by payload-length zero bytes. One message a UDP datagram.
 */
final class TestMsg {
    static final int HEADER = 23;
    static final byte DELAY_REQ = 0x01, DELAY_RESP = 0x02, JITTER_DATA = 0x03, BW_DOWN_DATA = 0x05, BW_UP_DATA = 0x06,
            READY = 0x0B, START = 0x0C, STOP = 0x0D, READY_ACK = 0x0F;

    byte type;
    int seq;
    long timestamp;
    int totalIteration;
    int payloadSize;
    int payloadLength;

    static TestMsg of(byte type, int seq, long timestamp) {
        TestMsg m = new TestMsg();
        m.type = type;
        m.seq = seq;
        m.timestamp = timestamp;
        return m;
    }

    byte[] encode() {
        ByteBuffer b = ByteBuffer.allocate(HEADER + payloadLength);
        b.put(type).putShort((short) seq).putLong(timestamp).putInt(totalIteration).putInt(payloadSize).putInt(payloadLength);
        return b.array();
    }

    /** The header at the start of buf, or null when len is too short. */
    static TestMsg decode(byte[] buf, int len) {
        if (len < HEADER) return null;
        ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
        TestMsg m = new TestMsg();
        m.type = b.get();
        m.seq = b.getShort();
        m.timestamp = b.getLong();
        m.totalIteration = b.getInt();
        m.payloadSize = b.getInt();
        m.payloadLength = b.getInt();
        return m;
    }
}
