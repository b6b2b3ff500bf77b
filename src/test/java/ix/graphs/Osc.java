/*
 * Builds OSC 1.0 messages and bundles byte by byte, and reads back the first two strings of a
 * message, so tests can feed the program and check its output without its own OSC code. Writing
 * goes through a DataOutputStream, so numbers come out big-endian as OSC requires. message and
 * bundle both rely on string for zero-padded strings, and head undoes that padding.
 */
package ix.graphs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * OSC 1.0 packets written and read independently of the program, for the tests.
 */
public final class Osc {
    /** An address pattern followed by Float, Integer, Long, Double or String arguments. */
    public static byte[] message(Object... addrAndArgs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringBuilder tags = new StringBuilder(",");
        // Element 0 is the address, so tags start at index 1. An argument that is not a Float,
        // Integer, Long or Double is tagged 's' and later cast to String.
        for (int i = 1; i < addrAndArgs.length; i++) {
            Object a = addrAndArgs[i];
            tags.append(a instanceof Float ? 'f' : a instanceof Integer ? 'i' : a instanceof Long ? 'h' : a instanceof Double ? 'd' : 's');
        }
        string(out, (String) addrAndArgs[0]);
        string(out, tags.toString());
        for (int i = 1; i < addrAndArgs.length; i++) {
            Object a = addrAndArgs[i];
            if (a instanceof Float) out.writeFloat((Float) a);
            else if (a instanceof Integer) out.writeInt((Integer) a);
            else if (a instanceof Long) out.writeLong((Long) a);
            else if (a instanceof Double) out.writeDouble((Double) a);
            else string(out, (String) a);
        }
        return bytes.toByteArray();
    }

    /** A bundle holding the given packets. */
    public static byte[] bundle(byte[]... packets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        string(out, "#bundle");
        // A time tag of 1 means "immediately" in OSC. Each element is then written as its byte
        // length followed by its bytes.
        out.writeLong(1);
        for (byte[] p : packets) {
            out.writeInt(p.length);
            out.write(p);
        }
        return bytes.toByteArray();
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b);
        // At least one zero byte is always added, as the terminator, then enough to reach a
        // multiple of four: "/a" (2 bytes) gets 2 zeros, "#bundle" (7) gets 1, and a 4-byte string
        // gets 4.
        out.write(new byte[4 - b.length % 4]);
    }

    /** The address pattern and the type tag of a message. */
    public static List<String> head(byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(packet));
        List<String> head = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            StringBuilder s = new StringBuilder();
            int n = 0;
            // Reading stops at the zero terminator or at the end. Since n characters plus the
            // terminator were consumed, 3 - n % 4 more bytes reach the boundary: n = 2 skips 1,
            // and n = 4 skips 3.
            for (int c; (c = in.read()) > 0; n++) s.append((char) c);
            in.skipBytes(3 - n % 4);
            head.add(s.toString());
        }
        return head;
    }
}
