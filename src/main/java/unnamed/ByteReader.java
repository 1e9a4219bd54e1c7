package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * A packet: written by a request builder, then read back once the server's reply is loaded into
 * it. Values are big-endian; a String is written as writeUTF writes it, a byte[] as a short length
 * and the bytes, a block (readBlock) as an int length and the bytes.
 * <p>
 * A request, made with an opcode, keeps room for its frame header ([int length][short opcode]).
 * The form with no header holds plain values: a reply's payload, or the values an input form
 * returns, written and then read in the same order.
 */
public class ByteReader {

	/** Bytes in front of a request's payload: [int length][short opcode]. */
	private static final int REQUEST_HEADER = 6;

	/** Bytes in front of a reply's payload: [short opcode][byte status]. */
	static final int REPLY_HEADER = 3;

	/** The opcode the request goes out with; -1 for the form with no header. */
	public final int opcode;

	byte[] data;

	/** Bytes held in data. */
	int length;

	/** The next byte read. */
	int position;

	/** The first byte of the payload. */
	int start;

	/** True from the moment the request goes out until its reply is in (or the wait gives up). */
	boolean busy;

	public ByteReader(int opcode) {
		this.opcode = opcode;
		this.data = new byte[64];
		this.length = REQUEST_HEADER;
		this.start = this.position = REQUEST_HEADER;
	}

	/** An empty packet with no header, written and then read. */
	public ByteReader() {
		this.opcode = -1;
		this.data = new byte[32];
	}

	/** A packet with no header holding payload. */
	public ByteReader(byte[] payload) {
		this.opcode = -1;
		this.data = payload;
		this.length = payload.length;
	}

	/**
	 * Loads a reply's bytes ([short opcode][byte status][payload]) into this packet, in place of
	 * what was written, and puts the read cursor at the payload.
	 */
	final void load(byte[] reply) {
		this.data = reply;
		this.length = reply.length;
		this.start = this.position = REPLY_HEADER;
	}

	/** The whole request frame, header filled in, as PacketWriter sends it. */
	final byte[] toPacket() {
		int size = this.length - 4;
		byte[] packet = new byte[this.length];
		System.arraycopy(this.data, 0, packet, 0, this.length);
		packet[0] = (byte) (size >> 24);
		packet[1] = (byte) (size >> 16);
		packet[2] = (byte) (size >> 8);
		packet[3] = (byte) size;
		packet[4] = (byte) (this.opcode >> 8);
		packet[5] = (byte) this.opcode;
		return packet;
	}

	/** The opcode followed by the payload: the frame without its length. */
	final byte[] getBody() {
		byte[] body = new byte[this.length - 4];
		System.arraycopy(this.data, 4, body, 0, body.length);
		body[0] = (byte) (this.opcode >> 8);
		body[1] = (byte) this.opcode;
		return body;
	}

	/** True while the request waits for its reply. */
	public final boolean isBusy() {
		return this.busy;
	}

	private void ensure(int count) {
		if (this.length + count > this.data.length) {
			byte[] grown = new byte[Math.max(this.data.length * 2, this.length + count)];
			System.arraycopy(this.data, 0, grown, 0, this.length);
			this.data = grown;
		}
	}

	public final void writeByte(int value) {
		ensure(1);
		this.data[this.length++] = (byte) value;
	}

	public final void writeBoolean(boolean value) {
		writeByte(value ? 1 : 0);
	}

	public final void writeShort(int value) {
		ensure(2);
		this.data[this.length++] = (byte) (value >> 8);
		this.data[this.length++] = (byte) value;
	}

	public final void writeInt(int value) {
		ensure(4);
		this.data[this.length++] = (byte) (value >> 24);
		this.data[this.length++] = (byte) (value >> 16);
		this.data[this.length++] = (byte) (value >> 8);
		this.data[this.length++] = (byte) value;
	}

	public final void writeLong(long value) {
		writeInt((int) (value >> 32));
		writeInt((int) value);
	}

	/** A short length and the bytes; null goes out as length 0. */
	public final void writeBytes(byte[] value) {
		int count = value == null ? 0 : value.length;
		writeShort(count);
		ensure(count);
		if (count > 0) {
			System.arraycopy(value, 0, this.data, this.length, count);
			this.length += count;
		}
	}

	/** As DataOutputStream.writeUTF: a short length and modified UTF-8; null goes out as "". */
	public final void writeString(String value) {
		if (value == null) {
			value = "";
		}
		int size = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			size += c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
		}
		if (size > 65535) {
			throw new IllegalArgumentException("string too long");
		}
		writeShort(size);
		ensure(size);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= 1 && c <= 0x7F) {
				this.data[this.length++] = (byte) c;
			}
			else if (c <= 0x7FF) {
				this.data[this.length++] = (byte) (0xC0 | c >> 6);
				this.data[this.length++] = (byte) (0x80 | c & 0x3F);
			}
			else {
				this.data[this.length++] = (byte) (0xE0 | c >> 12);
				this.data[this.length++] = (byte) (0x80 | c >> 6 & 0x3F);
				this.data[this.length++] = (byte) (0x80 | c & 0x3F);
			}
		}
	}

	private void need(int count) {
		if (this.position + count > this.length) {
			throw new ArrayIndexOutOfBoundsException("packet ends at " + this.length);
		}
	}

	public final byte readByte() {
		need(1);
		return this.data[this.position++];
	}

	public final boolean readBoolean() {
		return readByte() != 0;
	}

	public final short readShort() {
		need(2);
		int value = (this.data[this.position] & 0xFF) << 8 | this.data[this.position + 1] & 0xFF;
		this.position += 2;
		return (short) value;
	}

	public final int readInt() {
		need(4);
		int value = (this.data[this.position] & 0xFF) << 24 | (this.data[this.position + 1] & 0xFF) << 16
				| (this.data[this.position + 2] & 0xFF) << 8 | this.data[this.position + 3] & 0xFF;
		this.position += 4;
		return value;
	}

	public final long readLong() {
		long high = readInt();
		return high << 32 | readInt() & 0xFFFFFFFFL;
	}

	public final String readString() {
		need(2);
		int size = (this.data[this.position] & 0xFF) << 8 | this.data[this.position + 1] & 0xFF;
		need(2 + size);
		try {
			String value = new DataInputStream(new ByteArrayInputStream(this.data, this.position, 2 + size))
					.readUTF();
			this.position += 2 + size;
			return value;
		}
		catch (UTFDataFormatException e) {
			throw new IllegalArgumentException("bad string in packet");
		}
		catch (IOException e) {
			throw new IllegalArgumentException("bad string in packet");
		}
	}

	/** A short length and the bytes; never null (length 0 or less gives an empty array). */
	public final byte[] readBytes() {
		return readArray(readShort());
	}

	/** A block (resource data): an int length and the bytes; never null. */
	public final byte[] readBlock() {
		return readArray(readInt());
	}

	private byte[] readArray(int count) {
		if (count <= 0) {
			return new byte[0];
		}
		need(count);
		byte[] value = new byte[count];
		System.arraycopy(this.data, this.position, value, 0, count);
		this.position += count;
		return value;
	}

	/** The byte that opens a record in a list. */
	public final byte readMarker() {
		return readByte();
	}

	/** The count an input form returned. */
	public final int getCount() {
		return readInt();
	}

	/** Every String left in the packet, one line each. */
	public final String readAll() {
		StringBuffer text = new StringBuffer();
		while (this.position < this.length) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(readString());
		}
		return text.toString();
	}

	/** Puts the read cursor back at the first byte of the payload, past any header. */
	public final void skipHeader() {
		this.position = this.start;
	}
}
