// Stand-in: QQ Music's phone-confirmation push channel (MQTT 5 framing over TLS, mqtt.y.qq.com:8883). The
// stand-in "phone" scans the QR a few seconds after the client subscribes and confirms a few seconds later.
package stubs.services;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

final class QqPush {
    static final int PORT = 8883;
    private static SSLServerSocket server;

    static void start(SSLContext ssl) throws IOException {
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"));
        SSLServerSocket mine = server;
        Thread t = new Thread(() -> {
            while (!mine.isClosed()) {
                try {
                    Socket s = mine.accept();
                    Thread c = new Thread(() -> session(s), "stand-in-qq-push-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in-qq-push");
        t.setDaemon(true);
        t.start();
    }

    static void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
    }

    private record Due(long at, String type) { }

    private static void session(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            s.setSoTimeout(30_000);
            int[] type = new int[1];
            DataInputStream connect = new DataInputStream(new ByteArrayInputStream(read(in, type)));
            if (type[0] >> 4 != 1) return;
            // The protocol name, level, flags and keep-alive are read and dropped, so unlike an
            // MQTT 5 broker this accepts any name or level, never enforces the keep-alive, and
            // always answers CONNACK with success.
            string(connect); // "MQTT"
            connect.readUnsignedByte(); // level 5
            connect.readUnsignedByte(); // flags
            connect.readUnsignedShort(); // keep-alive
            String qr = userProperty(connect, "qrcodeID");
            send(out, 0x20, new byte[] {0, 0, 0});
            byte[] sub = read(in, type);
            if (type[0] >> 4 != 8) return;
            // The SUBACK carries one granted-QoS-0 code however many filters came, and the qrlogin
            // topics below are published whatever filter was named; an MQTT 5 broker sends a code
            // per filter and delivers only to matching subscriptions.
            send(out, 0x90, new byte[] {sub[0], sub[1], 0, 0});
            Services.Qr q = Services.qrs.get(qr);
            long now = System.currentTimeMillis();
            Deque<Due> due = new ArrayDeque<>();
            if (q == null || q.used || now - q.created > 180_000) due.add(new Due(now, "timeout"));
            else { due.add(new Due(now + 3000, "scanned")); due.add(new Due(now + 6000, "cookies")); }
            while (true) {
                Due next = due.peek();
                long wait = next == null ? 120_000 : next.at - System.currentTimeMillis();
                if (next != null && wait <= 0) {
                    due.poll();
                    publish(out, "qrlogin/" + qr + "/" + next.type, payload(next.type, q));
                    continue;
                }
                s.setSoTimeout((int) Math.max(1, wait));
                try {
                    read(in, type);
                } catch (SocketTimeoutException e) {
                    if (next == null) return;
                    continue;
                }
                // Any other packet, such as an UNSUBSCRIBE or a PUBLISH from the client, is read
                // and gets no acknowledgement.
                if (type[0] >> 4 == 12) send(out, 0xD0, new byte[0]); // PINGREQ → PINGRESP
                else if (type[0] >> 4 == 14) return; // DISCONNECT
            }
        } catch (IOException e) {
            // the client closed the channel
        }
    }

    private static byte[] payload(String type, Services.Qr q) {
        if (!type.equals("cookies")) return new byte[0];
        synchronized (Services.class) { q.used = true; }
        return Services.GSON.toJson(Services.o("cookies", Services.o("qqmusic_uin", Services.o("value", Qq.UIN),
            "qqmusic_key", Services.o("value", Qq.key(Qq.UIN))))).getBytes(StandardCharsets.UTF_8);
    }

    private static void publish(OutputStream out, String topic, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        b.write(t.length >> 8);
        b.write(t.length & 255);
        b.write(t);
        b.write(0); // no properties
        b.write(payload);
        send(out, 0x30, b.toByteArray());
    }

    private static void send(OutputStream out, int first, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(first);
        int v = body.length;
        do { int x = v % 128; v /= 128; b.write(v > 0 ? x | 0x80 : x); } while (v > 0);
        b.write(body);
        out.write(b.toByteArray());
        out.flush();
    }

    /** One packet: the first byte into type[0], the rest returned. */
    private static byte[] read(InputStream in, int[] type) throws IOException {
        int first = in.read();
        if (first < 0) throw new EOFException();
        type[0] = first;
        int length = 0, shift = 0, b;
        do {
            b = in.read();
            if (b < 0) throw new EOFException();
            length |= (b & 127) << shift;
            shift += 7;
        } while ((b & 128) != 0);
        return new DataInputStream(in).readNBytes(length);
    }

    private static String string(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readUnsignedShort()), StandardCharsets.UTF_8);
    }

    private static int variable(DataInputStream in) throws IOException {
        int v = 0, shift = 0, b;
        do { b = in.readUnsignedByte(); v |= (b & 127) << shift; shift += 7; } while ((b & 128) != 0);
        return v;
    }

    /** Reads a CONNECT's property block and returns the named User Property ("" if absent). */
    private static String userProperty(DataInputStream in, String name) throws IOException {
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(in.readNBytes(variable(in))));
        String found = "";
        while (p.available() > 0) {
            int id = p.readUnsignedByte();
            switch (id) {
                case 0x26 -> { String k = string(p), v = string(p); if (k.equals(name)) found = v; }
                case 0x11, 0x27 -> p.readInt();
                case 0x21, 0x22 -> p.readUnsignedShort();
                case 0x17, 0x19 -> p.readUnsignedByte();
                case 0x15, 0x16 -> p.readNBytes(p.readUnsignedShort());
                default -> { return found; }
            }
        }
        return found;
    }
}
