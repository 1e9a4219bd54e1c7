/*
 * Builds reply payloads and reads request payloads with Java's big-endian DataOutputStream and
 * DataInputStream, and writes each reply as one length-prefixed frame, locking the output stream
 * so that concurrent frame calls on it do not interleave.
 */
package stubs;

import java.io.*;

/** The client's primitives: big-endian, Strings as writeUTF, byte[] as [short length][bytes], a block as [int length][bytes]. */
final class Wire {

    /** A payload being written. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(buf);

        Out b(int v) { try { data.writeByte(v); } catch (IOException e) { } return this; }
        Out z(boolean v) { return b(v ? 1 : 0); }
        Out s(int v) { try { data.writeShort(v); } catch (IOException e) { } return this; }
        Out i(int v) { try { data.writeInt(v); } catch (IOException e) { } return this; }
        Out l(long v) { try { data.writeLong(v); } catch (IOException e) { } return this; }
        Out t(String v) { try { data.writeUTF(v == null ? "" : v); } catch (IOException e) { } return this; }
        Out y(byte[] v) { s(v == null ? 0 : v.length); return raw(v); }
        Out block(byte[] v) { i(v == null ? 0 : v.length); return raw(v); }
        Out raw(byte[] v) { if (v != null) buf.write(v, 0, v.length); return this; }
        byte[] bytes() { return buf.toByteArray(); }
    }

    /** A request's payload being read. */
    static final class In extends DataInputStream {
        In(byte[] payload) { super(new ByteArrayInputStream(payload)); }

        String t() throws IOException { return readUTF(); }

        byte[] y() throws IOException {
            int n = readShort();
            byte[] v = new byte[Math.max(n, 0)];
            readFully(v);
            return v;
        }

        /** A short count (<= 0 none) and that many shorts. */
        short[] shorts() throws IOException {
            int n = readShort();
            short[] v = new short[Math.max(n, 0)];
            for (int k = 0; k < v.length; k++) v[k] = readShort();
            return v;
        }

        boolean more() throws IOException { return available() > 0; }
    }

    /** A refusal: non-zero status and the message the client shows. */
    static final class Refused extends RuntimeException {
        final int status;
        final int shopId;

        Refused(String message) { this(-1, message, 0); }

        Refused(int status, String message, int shopId) {
            super(message);
            this.status = status;
            this.shopId = shopId;
        }
    }

    /** Writes one frame: [int length][short opcode][byte status][payload]. */
    static void frame(DataOutputStream out, int opcode, int status, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeInt(3 + payload.length);
            out.writeShort(opcode);
            out.writeByte(status);
            out.write(payload);
            out.flush();
        }
    }

    private Wire() { }
}
