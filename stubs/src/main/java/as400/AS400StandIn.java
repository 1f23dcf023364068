// Stand-in for an AS/400 (IBM i) host, which this machine lacks: a loopback server that answers
// what jt400 asks for AS400.connectService(COMMAND) and ProgramCall.run(), and no more:
// - the port mapper lookup (an ASCII service name, answered '+' and the port);
// - the sign-on server: exchange of attributes and the sign-on information request (any user
//   and password are accepted);
// - the remote command server: random seed exchange, start server, exchange of attributes and
//   the program call. Its one "program" returns each parameter as it received it, padded to the
//   parameter's output length, and records "LIBRARY/PROGRAM" in calls.
// Each request is a 20-byte header (length, header id, server id, instance, correlation, template
// length, request id) and its data; the replies follow the layouts jt400's reply classes read.
//
//   java as400.AS400StandIn [port-mapper-port]   (449, as jt400 expects; binding it needs root)
package as400;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class AS400StandIn implements Closeable {
    static final Charset EBCDIC = Charset.forName("Cp037");
    static final int CCSID = 37;
    static final int PASSWORD_LEVEL = 2;

    final ServerSocket signon;
    final ServerSocket command;
    ServerSocket mapper;
    final Random random = new Random();
    /** "LIBRARY/PROGRAM" of every program call, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public AS400StandIn() throws IOException {
        signon = listen(0, this::serveSignon);
        command = listen(0, this::serveCommand);
    }

    public int signonPort() {
        return signon.getLocalPort();
    }

    public int commandPort() {
        return command.getLocalPort();
    }

    /** Answers port lookups on the given port: as-signon and as-rmtcmd map to this host's ports. */
    public void servePortMapper(int port) throws IOException {
        mapper = listen(port, s -> {
            byte[] b = new byte[64];
            int n = s.getInputStream().read(b);
            String service = n > 0 ? new String(b, 0, n, "US-ASCII") : "";
            int p = service.equals("as-signon") ? signonPort() : service.equals("as-rmtcmd") ? commandPort() : -1;
            ByteBuffer r = ByteBuffer.allocate(5).put(p > 0 ? (byte) 0x2B : (byte) 0x2D).putInt(Math.max(p, 0));
            s.getOutputStream().write(r.array());
        });
    }

    interface Handler {
        void serve(Socket s) throws IOException;
    }

    ServerSocket listen(int port, Handler h) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread w = new Thread(() -> {
                        try (Socket c = s) {
                            h.serve(c);
                        } catch (IOException ex) {
                            // the client went away
                        }
                    });
                    w.setDaemon(true);
                    w.start();
                } catch (IOException ex) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /** One request: its header and data, or null at the end of the stream. */
    static ByteBuffer read(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        int len;
        try {
            len = d.readInt();
        } catch (IOException ex) {
            return null;
        }
        byte[] b = new byte[len];
        ByteBuffer.wrap(b).putInt(len);
        d.readFully(b, 4, len - 4);
        return ByteBuffer.wrap(b);
    }

    /** A reply to the request: header with its server id and correlation, then the data. */
    static void reply(OutputStream out, ByteBuffer req, int replyId, byte serverAttributes, byte[] data) throws IOException {
        ByteBuffer r = ByteBuffer.allocate(20 + data.length);
        r.putInt(20 + data.length).put((byte) 0).put(serverAttributes).putShort(req.getShort(6)).putInt(0).putInt(req.getInt(12))
                .putShort((short) 0).putShort((short) replyId).put(data);
        out.write(r.array());
        out.flush();
    }

    static byte[] seed(Random random) {
        byte[] s = new byte[8];
        random.nextBytes(s);
        return s;
    }

    /** The job name item (code point 0x111F): length, code point, CCSID, "number/user/name". */
    static ByteBuffer jobName(ByteBuffer b, String job) {
        byte[] j = job.getBytes(EBCDIC);
        return b.putInt(10 + j.length).putShort((short) 0x111F).putInt(CCSID).put(j);
    }

    void serveSignon(Socket s) throws IOException {
        for (ByteBuffer req; (req = read(s.getInputStream())) != null;) {
            int id = req.getShort(18) & 0xFFFF;
            if (id == 0x7003) {
                // rc, server version V7R4M0, server level, seed, password level, job name
                ByteBuffer d = ByteBuffer.allocate(128);
                d.putInt(0).putInt(10).putShort((short) 0x1101).putInt(0x00070400).putInt(8).putShort((short) 0x1102).putShort((short) 2);
                d.putInt(14).putShort((short) 0x1103).put(seed(random)).putInt(7).putShort((short) 0x1119).put((byte) PASSWORD_LEVEL);
                jobName(d, "000001/QUSER/QZSOSIGN");
                reply(s.getOutputStream(), req, 0xF003, (byte) 0, java.util.Arrays.copyOf(d.array(), d.position()));
            } else if (id == 0x7004) {
                // rc and the server CCSID: any user and password are accepted
                ByteBuffer d = ByteBuffer.allocate(14).putInt(0).putInt(10).putShort((short) 0x1114).putInt(CCSID);
                reply(s.getOutputStream(), req, 0xF004, (byte) 0, d.array());
            }
        }
    }

    void serveCommand(Socket s) throws IOException {
        for (ByteBuffer req; (req = read(s.getInputStream())) != null;) {
            int id = req.getShort(18) & 0xFFFF;
            OutputStream out = s.getOutputStream();
            if (id == 0x7001) {
                reply(out, req, 0xF001, (byte) PASSWORD_LEVEL, ByteBuffer.allocate(12).putInt(0).put(seed(random)).array());
            } else if (id == 0x7002) {
                ByteBuffer d = ByteBuffer.allocate(64).putInt(0);
                jobName(d, "000002/QUSER/QZRCSRVS");
                reply(out, req, 0xF002, (byte) 0, java.util.Arrays.copyOf(d.array(), d.position()));
            } else if (id == 0x1001) {
                // rc, CCSID, NLV, version, data stream level 4 (parameters neither compressed nor null)
                ByteBuffer d = ByteBuffer.allocate(16).putShort((short) 0).putInt(CCSID).put("2924".getBytes(EBCDIC)).putInt(0x00070400)
                        .putShort((short) 4);
                reply(out, req, 0x8001, (byte) 0, d.array());
            } else if (id == 0x1003) {
                reply(out, req, 0x8003, (byte) 0, call(req));
            }
        }
    }

    /** The program: every parameter comes back as it was sent, padded to its output length. */
    byte[] call(ByteBuffer req) {
        byte[] b = req.array();
        String program = new String(b, 20, 10, EBCDIC).trim();
        String library = new String(b, 30, 10, EBCDIC).trim();
        calls.add(library + "/" + program);
        int count = req.getShort(41);
        ByteBuffer r = ByteBuffer.allocate(b.length * 2 + 4 + 64 * count);
        r.putShort((short) 0).putShort((short) 0);
        for (int i = 0, at = 43; i < count; i++) {
            int ll = req.getInt(at);
            int max = req.getInt(at + 6);
            int usage = req.getShort(at + 10);
            byte[] data = new byte[max];
            if (usage < 20) {
                System.arraycopy(b, at + 12, data, 0, Math.min(ll - 12, max));
            }
            if (r.remaining() < 12 + max) {
                r = ByteBuffer.allocate(r.capacity() + 12 + max).put(r.flip());
            }
            r.putInt(12 + max).putShort((short) 0x1103).putInt(max).putShort((short) 13).put(data);
            at += ll;
        }
        return java.util.Arrays.copyOf(r.array(), r.position());
    }

    public void close() throws IOException {
        signon.close();
        command.close();
        if (mapper != null) {
            mapper.close();
        }
    }

    public static void main(String[] args) throws Exception {
        AS400StandIn host = new AS400StandIn();
        host.servePortMapper(args.length > 0 ? Integer.parseInt(args[0]) : 449);
        System.out.println("AS/400 stand-in on 127.0.0.1: port mapper " + host.mapper.getLocalPort() + ", as-signon " + host.signonPort()
                + ", as-rmtcmd " + host.commandPort());
        Thread.currentThread().join();
    }
}
