/*
 * Stand-in for the Themis DNS servers: a DNS responder on 127.0.0.1 (UDP and TCP, port 53 or the
 * system property stub.dns.port) built with dnsjava's Message classes, and the server half of the
 * Themis ECDH key exchange (P-521), which the HTTP key exchange in ReportingServices shares. The
 * phone reaches it as its network's DNS server (the link's DNS servers; tests set them to
 * 127.0.0.1). Every answer is worked out from the query; the names are the ones ShadowThemisNative
 * (the stand-in of the Themis native library) builds:
 *
 *   k<n>.<n labels: base32hex of X || Y, 66 bytes each>.<zone>       key exchange
 *   q<n>.<iv hex>.<key id>.<n labels: base32hex of the sealed query>.<zone>   find-AP query
 *
 * Answers are one TXT record. A key exchange gets the JSON {id, cid, kx, ky (hex), ttml (minutes)};
 * a find-AP query the sealed JSON answer (one entry per access point, in order, an SSID starting with
 * ReportingServices.KNOWN_SSID_PREFIX with one GIS network), or "!11" when the key id is not a
 * session of this server and "!10" when the query does not open. Other names: NXDOMAIN.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.math.ec.ECPoint;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.utils.base32;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ThemisDnsServer {
    public static final int PORT = Integer.getInteger("stub.dns.port", 53);
    /** The exchanges' ttml: minutes before the client may call again (the app holds back its queries till then). */
    public static final int KEY_TTML = 0;
    public static final base32 BASE32 = new base32(base32.Alphabet.BASE32HEX, false, false);

    private static final X9ECParameters CURVE = NISTNamedCurves.getByName("P-521");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Shared key (32 bytes) of each session, by key id (upper-case hex). */
    private static final Map<String, byte[]> SESSIONS = new ConcurrentHashMap<>();
    /** Names of the find-AP queries answered, in order. */
    private static final List<String> QUERIES = new ArrayList<>();

    private static final String OWNER = "stubs.server.dns.owner";

    private ThemisDnsServer() {
    }

    /** Started with the HTTP stand-ins, by the copy of the sandbox the running test sees. */
    public static void register(StubServer s) {
        Object owner = System.getProperties().get(OWNER);
        if (owner instanceof Runnable) {
            ((Runnable) owner).run();
        }
        // the sockets of an earlier sandbox's copy were closed just now: their port may take a moment
        for (int attempt = 1; ; attempt++) {
            try {
                bind();
                return;
            } catch (IOException e) {
                if (attempt == 20 || !String.valueOf(e.getMessage()).contains("in use")) {
                    System.err.println("Themis DNS stand-in could not bind 127.0.0.1:" + PORT + ": " + e);
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void bind() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, PORT));
        ServerSocket tcp = new ServerSocket();
        try {
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(lo, PORT), 20);
            Runnable stopper = () -> {
                udp.close();
                try {
                    tcp.close();
                } catch (IOException ignored) {
                }
            };
            System.getProperties().put(OWNER, stopper);
            daemon(() -> serveUdp(udp));
            daemon(() -> serveTcp(tcp));
        } catch (IOException e) {
            udp.close();
            tcp.close();
            throw e;
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-dns");
        t.setDaemon(true);
        t.start();
    }

    private static void serveUdp(DatagramSocket socket) {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] query = java.util.Arrays.copyOf(in.getData(), in.getLength());
                byte[] out = answer(query, 512);
                if (out != null) {
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or one bad packet
            }
        }
    }

    private static void serveTcp(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket c = server.accept()) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] out = answer(query, 65535);
                if (out != null) {
                    DataOutputStream o = new DataOutputStream(c.getOutputStream());
                    o.writeShort(out.length);
                    o.write(out);
                    o.flush();
                }
            } catch (IOException e) {
                // closed, or one bad connection
            }
        }
    }

    /** The wire answer to one wire query (TC set when it does not fit maxLength); null: not DNS. */
    static byte[] answer(byte[] wire, int maxLength) {
        Message query;
        try {
            query = new Message(wire);
        } catch (IOException e) {
            return null;
        }
        Record question = query.getQuestion();
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        if (question == null) {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response.toWire(maxLength);
        }
        response.addRecord(question, Section.QUESTION);
        Name name = question.getName();
        String text = reply(name);
        if (text == null) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else {
            List<String> strings = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 255) {
                strings.add(text.substring(i, Math.min(text.length(), i + 255)));
            }
            response.addRecord(new TXTRecord(name, DClass.IN, 0, strings), Section.ANSWER);
        }
        return response.toWire(maxLength);
    }

    /** The TXT text for a query name, or null for a name that is neither kind. */
    static String reply(Name name) {
        int labels = name.labels();
        if (labels < 2) {
            return null;
        }
        String first = name.getLabelString(0).toLowerCase();
        int n;
        try {
            n = Integer.parseInt(first.substring(1));
        } catch (RuntimeException e) {
            return null;
        }
        if (first.startsWith("k") && labels > n + 1) {
            byte[] xy = BASE32.fromString(join(name, 1, n));
            if (xy == null || xy.length != 132) {
                return null;
            }
            BigInteger x = new BigInteger(1, java.util.Arrays.copyOfRange(xy, 0, 66));
            BigInteger y = new BigInteger(1, java.util.Arrays.copyOfRange(xy, 66, 132));
            String[] session = exchange(x, y);
            if (session == null) {
                return "!10";
            }
            JsonObject res = new JsonObject();
            res.addProperty("id", session[0]);
            res.addProperty("cid", "00");
            res.addProperty("kx", hex(pad66(new BigInteger(session[1], 16))));
            res.addProperty("ky", hex(pad66(new BigInteger(session[2], 16))));
            res.addProperty("ttml", KEY_TTML);
            return res.toString();
        }
        if (first.startsWith("q") && labels > n + 3) {
            String iv = name.getLabelString(1);
            String keyId = name.getLabelString(2).toUpperCase();
            synchronized (QUERIES) {
                QUERIES.add(name.toString());
            }
            byte[] key = SESSIONS.get(keyId);
            if (key == null) {
                return "!11";
            }
            byte[] sealed = BASE32.fromString(join(name, 3, n));
            JsonObject req;
            try {
                req = JsonParser.parseString(new String(crypt(key, unhex(iv), sealed), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return "!10";
            }
            byte[] answerIv = new byte[8];
            RANDOM.nextBytes(answerIv);
            byte[] plain = apAnswer(req).toString().getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[8 + plain.length];
            System.arraycopy(answerIv, 0, out, 0, 8);
            System.arraycopy(crypt(key, answerIv, plain), 0, out, 8, plain.length);
            return java.util.Base64.getEncoder().encodeToString(out);
        }
        return null;
    }

    /** {@code a}: access points ({@code s} SSID, {@code b} BSSIDs); {@code d}: device id. */
    private static JsonObject apAnswer(JsonObject req) {
        String did = req.has("d") ? req.get("d").getAsString() : "";
        JsonObject res = new JsonObject();
        res.addProperty("act", did.isEmpty() ? "ignore" : "accept");
        res.addProperty("ttml", 0);
        JsonArray networks = new JsonArray();
        for (JsonElement e : req.getAsJsonArray("a")) {
            String ssid = e.getAsJsonObject().get("s").getAsString();
            JsonObject out = new JsonObject();
            out.addProperty("pr", 0);
            out.addProperty("mob", false);
            out.add("as", ReportingServices.accessSets(ssid));
            networks.add(out);
        }
        res.add("networks", networks);
        res.add("cns", new JsonArray());
        return res;
    }

    /**
     * The server half of an exchange with the client's public point: {key id, server X hex, server
     * Y hex}; the shared key (SHA-256 of the 66-byte X of the ECDH point) is kept under the id. Null
     * when the point is not on the curve.
     */
    public static String[] exchange(BigInteger x, BigInteger y) {
        ECPoint client;
        try {
            client = CURVE.getCurve().createPoint(x, y);
            if (!client.isValid()) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        BigInteger d = new BigInteger(CURVE.getN().bitLength(), RANDOM).mod(CURVE.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
        ECPoint server = CURVE.getG().multiply(d).normalize();
        ECPoint shared = client.multiply(d).normalize();
        byte[] key;
        try {
            key = MessageDigest.getInstance("SHA-256").digest(pad66(shared.getAffineXCoord().toBigInteger()));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] id = new byte[8];
        RANDOM.nextBytes(id);
        SESSIONS.put(hex(id), key);
        return new String[]{hex(id), server.getAffineXCoord().toBigInteger().toString(16),
                server.getAffineYCoord().toBigInteger().toString(16)};
    }

    /** The shared key of a session as upper-case hex, or null. */
    public static String sessionKey(String keyId) {
        byte[] key = keyId == null ? null : SESSIONS.get(keyId.toUpperCase());
        return key == null ? null : hex(key);
    }

    /** Names of the find-AP queries received so far (a copy). */
    public static List<String> queries() {
        synchronized (QUERIES) {
            return new ArrayList<>(QUERIES);
        }
    }

    /** AES-256-CTR with the 8-byte IV followed by a zero block counter (both directions). */
    public static byte[] crypt(byte[] key, byte[] iv8, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(java.util.Arrays.copyOf(iv8, 16)));
            return c.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] pad66(BigInteger v) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[66];
        int len = Math.min(raw.length, 66);
        System.arraycopy(raw, raw.length - len, out, 66 - len, len);
        return out;
    }

    private static String join(Name name, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            sb.append(name.getLabelString(i));
        }
        return sb.toString();
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
