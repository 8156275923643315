/*
 * Serves DNS over UDP on the loopback address, port 53, for tests. A daemon thread started by the
 * constructor receives each query and looks its name up in the given map. It replies with an A
 * record, or with NXDOMAIN for names not in the map. Closing the socket ends the loop.
 */
package me.ew.rdns.lib;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.A;
import org.minidns.record.Record;

/**
 * test helper: a dns server on udp 127.0.0.1:53, A records from a map, NXDOMAIN for other names
 */
public class LocalDns implements Closeable {

    /**
     * Field initializers run before the constructor body, so the socket is bound before the thread
     * starts.
     */
    private final DatagramSocket socket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));

    public LocalDns(Map<String, String> addresses) throws IOException {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // After close, receive throws and the isClosed check ends the loop. A
                    // malformed query also throws, and that query is just skipped.
                    socket.receive(packet);
                    // Copies only the received length, because the reused buffer still holds bytes
                    // from longer earlier packets.
                    DnsMessage query = new DnsMessage(Arrays.copyOf(buffer, packet.getLength()));
                    Question question = query.getQuestion();
                    String ip = addresses.get(question.name.ace);
                    DnsMessage.Builder answer = query.getResponseBuilder(ip == null
                            ? DnsMessage.RESPONSE_CODE.NX_DOMAIN : DnsMessage.RESPONSE_CODE.NO_ERROR)
                            .setRecursionAvailable(true);
                    // A known name asked for any other type gets NO_ERROR with no answer. The A
                    // record's TTL is 60 seconds.
                    if (ip != null && question.type == Record.TYPE.A) {
                        answer.addAnswer(new Record<>(question.name, Record.TYPE.A, Record.CLASS.IN, 60, new A(ip), false));
                    }
                    byte[] out = answer.build().toArray();
                    socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // As a daemon, the thread never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        socket.close();
    }
}
