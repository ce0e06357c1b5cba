package standin.dataquality;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import standin.StandInServer;

/**
 * One test session of the test server: its own TCP and UDP port on 127.0.0.1. runTest arms a test
 * type; the client then drives it with READY / START / STOP:
 * 1 UDP delay (requests echoed), 2 jitter down (G.729-sized packets every 20 ms over UDP),
 * 8 bandwidth up (the server times the client's packets and keeps the result),
 * 16 bandwidth down (packets paced at the server's down-link rate over TCP).
 */
final class Session {
    final String id;
    final String alias;
    private final TestServer config;
    private final ServerSocket tcpServer;
    private final DatagramSocket udp;
    private volatile Socket tcp;
    private volatile SocketAddress udpPeer;
    private volatile int testType;
    private volatile boolean stopped;
    private volatile boolean closed;

    // bandwidth up, measured here
    private long[] upRecvNanos;
    private int upPrevSeq;
    private int upOutOfOrder;
    private Map<String, Object> upResult;

    Session(String id, String alias, TestServer config) throws IOException {
        this.id = id;
        this.alias = alias;
        this.config = config;
        tcpServer = new ServerSocket(0, 1, StandInServer.loopback());
        udp = new DatagramSocket(new InetSocketAddress(StandInServer.loopback(), 0));
        thread("tcp", this::readTcp);
        thread("udp", this::readUdp);
    }

    int tcpPort() {
        return tcpServer.getLocalPort();
    }

    int udpPort() {
        return udp.getLocalPort();
    }

    /** Arms a test type; false for a type the server does not run. */
    synchronized boolean arm(int type) {
        if (type != 1 && type != 2 && type != 8 && type != 16) return false;
        testType = type;
        stopped = false;
        upResult = null;
        return true;
    }

    /** The bandwidth-up result once STOP has arrived (waits up to timeoutMs), or null. */
    synchronized Map<String, Object> awaitUpResult(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (upResult == null && !closed && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return upResult;
    }

    void close() {
        closed = true;
        stopped = true;
        try {
            tcpServer.close();
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
        synchronized (this) {
            notifyAll();
        }
    }

    private void thread(String name, Runnable body) {
        Thread t = new Thread(body, "test-server-" + name + "-" + id);
        t.setDaemon(true);
        t.start();
    }

    private void readTcp() {
        try {
            tcp = tcpServer.accept();
            tcp.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(tcp.getInputStream());
            byte[] header = new byte[TestMsg.HEADER];
            while (true) {
                in.readFully(header);
                TestMsg m = TestMsg.decode(header, header.length);
                in.skipNBytes(m.payloadLength);
                onMessage(m, true);
            }
        } catch (IOException e) {
            // client gone or session closed
        }
    }

    private void readUdp() {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                p.setLength(buf.length);
                udp.receive(p);
                udpPeer = p.getSocketAddress();
                TestMsg m = TestMsg.decode(buf, p.getLength());
                if (m != null) onMessage(m, false);
            }
        } catch (IOException e) {
            // session closed
        }
    }

    private void onMessage(TestMsg m, boolean overTcp) throws IOException {
        int type = testType;
        switch (m.type) {
            case TestMsg.READY:
                if (type == 0) return; // not armed by runTest
                TestMsg ack = TestMsg.of(TestMsg.READY_ACK, 0, System.currentTimeMillis());
                ack.totalIteration = iterations(type);
                ack.payloadSize = payloadSize(type);
                send(ack, overTcp);
                break;
            case TestMsg.START:
                stopped = false;
                if (type == 2) thread("jitter", this::sendJitter);
                else if (type == 16) thread("bw-down", this::sendBandwidthDown);
                else if (type == 8) startUp();
                break;
            case TestMsg.DELAY_REQ:
                if (type == 1) send(TestMsg.of(TestMsg.DELAY_RESP, m.seq, m.timestamp), false);
                break;
            case TestMsg.BW_UP_DATA:
                if (type == 8) recordUp(m.seq);
                break;
            case TestMsg.STOP:
                stopped = true;
                if (type == 8) finishUp();
                break;
            default:
                break;
        }
    }

    private int iterations(int type) {
        return type == 1 ? config.delayIterations : type == 2 ? config.jitterIterations : config.bandwidthIterations;
    }

    private int payloadSize(int type) {
        return type == 1 || type == 2 ? config.voicePayloadSize : config.bandwidthPayloadSize;
    }

    private void send(TestMsg m, boolean overTcp) throws IOException {
        byte[] data = m.encode();
        if (overTcp) {
            OutputStream out = tcp.getOutputStream();
            synchronized (this) {
                out.write(data);
                out.flush();
            }
        } else if (udpPeer != null) {
            udp.send(new DatagramPacket(data, data.length, udpPeer));
        }
    }

    private void sendJitter() {
        paced(2, config.jitterIterations, config.voicePayloadSize, config.jitterIntervalMs * 1_000_000L, TestMsg.JITTER_DATA, false);
    }

    private void sendBandwidthDown() {
        // each packet takes its share of the down-link: (payload + 80 bytes overhead) * 8 bit / rate
        long interval = (config.bandwidthPayloadSize + 80) * 8L * 1_000_000_000L / config.downLinkBitsPerSecond;
        paced(16, config.bandwidthIterations, config.bandwidthPayloadSize, interval, TestMsg.BW_DOWN_DATA, true);
    }

    private void paced(int type, int n, int payload, long intervalNanos, byte dataType, boolean overTcp) {
        long start = System.nanoTime();
        try {
            for (int seq = 1; seq <= n && !stopped && testType == type; seq++) {
                long due = start + (seq - 1) * intervalNanos;
                while (System.nanoTime() < due) LockSupport.parkNanos(due - System.nanoTime());
                TestMsg m = TestMsg.of(dataType, seq, System.currentTimeMillis());
                m.payloadLength = payload;
                send(m, overTcp);
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private synchronized void startUp() {
        upRecvNanos = new long[config.bandwidthIterations + 1];
        upPrevSeq = 0;
        upOutOfOrder = 0;
        upResult = null;
    }

    private synchronized void recordUp(int seq) {
        if (upRecvNanos == null || seq < 1 || seq >= upRecvNanos.length) return;
        upRecvNanos[seq] = System.nanoTime();
        if (seq - upPrevSeq != 1) upOutOfOrder++;
        upPrevSeq = seq;
    }

    /** Received packets * (payload + 80) * 8 bit over the time from the first to the last arrival. */
    private synchronized void finishUp() {
        if (upRecvNanos == null) return;
        int n = upRecvNanos.length - 1, received = 0;
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        for (int i = 1; i <= n; i++) {
            if (upRecvNanos[i] == 0) continue;
            received++;
            first = Math.min(first, upRecvNanos[i]);
            last = Math.max(last, upRecvNanos[i]);
        }
        double rate = received > 1 && last > first
                ? (double) received * (config.bandwidthPayloadSize + 80) * 8 / ((last - first) / 1e9) : 0;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("testType", "BandwidthUpStream");
        r.put("iteration", n);
        r.put("packetLost", n - received);
        r.put("packetOutOfOrder", upOutOfOrder);
        r.put("resultVal", rate);
        r.put("min", 0);
        r.put("max", 0);
        r.put("avg", 0);
        r.put("stdDeviation", 0);
        upResult = r;
        notifyAll();
    }
}
