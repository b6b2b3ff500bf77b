/*
 * Holds one OSC message and converts between it and OSC bytes. parse walks a received buffer,
 * recursing into bundle elements, and builds one message per element through readString and
 * readArgument; getBytes writes the address pattern, the comma-prefixed type tag and each argument
 * back with writeString. Every string and blob is padded with zero bytes by padding to a multiple
 * of four, and numbers are big-endian, the default of both ByteBuffer and DataOutputStream. The
 * sender's address and TCP connection are set only by parse.
 */
package com.norrorel.ix.oscP5;

import com.norrorel.ix.netP5.TcpClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * An OSC 1.0 message: an address pattern, a type tag with one character for each argument, and
 * the arguments. Tags that carry no data (T, F, N, I, [ and ]) keep their tag character as their
 * argument.
 */
public class OscMessage {
    private final String addrPattern;
    private final String typetag;
    /**
     * Holds one value per type tag character, at the same index.
     */
    private final Object[] arguments;
    private String address;
    private TcpClient tcpConnection;

    public OscMessage(final String addrPattern) {
        this(addrPattern, "", new Object[0]);
    }

    private OscMessage(final String addrPattern, final String typetag, final Object[] arguments) {
        this.addrPattern = addrPattern;
        this.typetag = typetag;
        this.arguments = arguments;
    }

    public String addrPattern() {
        return addrPattern;
    }

    /**
     * Without the leading ','.
     */
    public String typetag() {
        return typetag;
    }

    /**
     * Returns the message's own array, so writing into it changes the message.
     */
    public Object[] arguments() {
        return arguments;
    }

    /**
     * An index outside the arguments throws, and an OscArgument getter that does not fit the
     * value's type throws ClassCastException.
     */
    public OscArgument get(final int index) {
        return new OscArgument(arguments[index]);
    }

    /**
     * The IP address of the sender, or null for a message made here.
     */
    public String address() {
        return address;
    }

    /**
     * The connection that the message came over, or null when it came over UDP.
     */
    public TcpClient tcpConnection() {
        return tcpConnection;
    }

    /**
     * Reads the OSC message or bundle in buf and adds every message that it holds to messages, in
     * their order. Time tags are not kept: messages are delivered as they arrive.
     */
    static void parse(final ByteBuffer buf, final String address, final TcpClient client,
            final List<OscMessage> messages) {
        final String head = readString(buf);
        if (head.equals("#bundle")) {
            // Skips the bundle's 8-byte time tag.
            buf.getLong();
            while (buf.hasRemaining()) {
                // Each element is an int32 size and then that many bytes; the slice limited to
                // size keeps the nested parse from reading past its element, and because reads on
                // the slice leave buf's position alone, buf is moved past the element by hand,
                // e.g. size 16 at position 20 moves it to 36.
                final int size = buf.getInt();
                parse(buf.slice().limit(size), address, client, messages);
                buf.position(buf.position() + size);
            }
            return;
        }
        // A message that ends right after its address pattern is read as having no arguments.
        final String tags = buf.hasRemaining() ? readString(buf) : ",";
        if (!tags.startsWith(",")) {
            throw new IllegalArgumentException("no type tag in " + head);
        }
        // A tag string ",if" gives typetag "if" and two argument slots.
        final OscMessage msg = new OscMessage(head, tags.substring(1), new Object[tags.length() - 1]);
        for (int i = 0; i < msg.arguments.length; i++) {
            // Arguments are read in tag order because each one's size depends on its tag.
            msg.arguments[i] = readArgument(buf, msg.typetag.charAt(i));
        }
        msg.address = address;
        msg.tcpConnection = client;
        messages.add(msg);
    }

    private static Object readArgument(final ByteBuffer buf, final char tag) {
        switch (tag) {
            case 'i':
            case 'r':
            case 'm':
                return buf.getInt();
            case 'c':
                // A 'c' travels as a 32-bit int; the cast keeps its low 16 bits.
                return (char) buf.getInt();
            case 'f':
                return buf.getFloat();
            case 'h':
            case 't':
                return buf.getLong();
            case 'd':
                return buf.getDouble();
            case 's':
            case 'S':
                return readString(buf);
            case 'b':
                // A blob is an int32 length, its bytes and padding: a 5-byte blob takes 4 + 5 + 3
                // = 12 bytes.
                final byte[] blob = new byte[buf.getInt()];
                buf.get(blob);
                buf.position(buf.position() + padding(blob.length));
                return blob;
            case 'T':
            case 'F':
            case 'N':
            case 'I':
            case '[':
            case ']':
                // These tags consume no bytes; the tag character itself is the argument.
                return tag;
            default:
                throw new IllegalArgumentException("unknown type tag " + tag);
        }
    }

    private static String readString(final ByteBuffer buf) {
        final int start = buf.position();
        // Scans to the terminating zero; a string with none before the limit throws
        // BufferUnderflowException.
        while (buf.get() != 0) {
        }
        // For "/a" at position 0 the zero is at 2, so position is 3 and length 2; padding(3) is 1,
        // leaving position 4.
        final int length = buf.position() - 1 - start;
        buf.position(buf.position() + padding(length + 1));
        // Decoding from the backing array at arrayOffset plus start also works for a slice, whose
        // offset marks its start in the shared array.
        return new String(buf.array(), buf.arrayOffset() + start, length, StandardCharsets.UTF_8);
    }

    /**
     * The zero bytes that bring a field of the given length to a multiple of four.
     */
    private static int padding(final int length) {
        // A length of 5 gives 3; a length of 8 gives 0.
        return (4 - length % 4) % 4;
    }

    byte[] getBytes() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeString(out, addrPattern);
            writeString(out, "," + typetag);
            for (int i = 0; i < arguments.length; i++) {
                final Object value = arguments[i];
                // Tags that carry no data match no case and write nothing, as readArgument reads
                // nothing for them; a value of the wrong type fails its cast.
                switch (typetag.charAt(i)) {
                    case 'i':
                    case 'r':
                    case 'm':
                        out.writeInt((Integer) value);
                        break;
                    case 'c':
                        out.writeInt((Character) value);
                        break;
                    case 'f':
                        out.writeFloat((Float) value);
                        break;
                    case 'h':
                    case 't':
                        out.writeLong((Long) value);
                        break;
                    case 'd':
                        out.writeDouble((Double) value);
                        break;
                    case 's':
                    case 'S':
                        writeString(out, (String) value);
                        break;
                    case 'b':
                        final byte[] blob = (byte[]) value;
                        out.writeInt(blob.length);
                        out.write(blob);
                        out.write(new byte[padding(blob.length)]);
                        break;
                }
            }
        } catch (IOException e) {
            // Writes into a ByteArrayOutputStream do not fail, so the checked exception is wrapped
            // rather than declared.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeString(final DataOutputStream out, final String s) throws IOException {
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b);
        // The +1 inside counts the terminating zero and the +1 outside writes it: "abc" gets one
        // zero byte for 4 in all, "/a" gets two.
        out.write(new byte[padding(b.length + 1) + 1]);
    }
}
