/*
 * Models a proxy packet in one of three shapes, chosen by which fields are set: credentials with a
 * data payload, a port number with a text field, or an empty message. toBytes writes a 6-byte
 * header (marker 42, byte 4, an id from Dispatcher, body length) and then fields, each a 2-byte
 * type, a 2-byte length and the content. parse walks the same field layout and picks a constructor
 * from the fields it found.
 */
package unnamed;

public final class ProxyMessage extends Packet {
    private String userName = null;
    public String password = null;
    public byte[] payload = null;
    private int port = -1;
    public String host = null;

    private ProxyMessage(String user, String pw, byte[] data) {
        this.userName = user;
        this.password = pw;
        // The payload is copied, so later writes to the caller's array do not reach this message;
        // a null data array throws NullPointerException here.
        this.payload = new byte[data.length];
        System.arraycopy(data, 0, this.payload, 0, data.length);
        this.port = -1;
        this.host = null;
    }

    private ProxyMessage(int replyId, String reason) {
        this.port = replyId;
        this.host = reason;
    }

    /**
     * Sets no field from id, so port stays -1 and the rest stay null, which getType reports as 3.
     */
    private ProxyMessage(int id) {
    }

    public ProxyMessage() {
        this(-1);
    }

    /**
     * The checks run in priority order: a set user name wins even if a port is also set, and only
     * a port of zero or more selects type 2.
     */
    public final int getType() {
        if (this.userName != null) {
            return 1;
        }
        if (this.port >= 0) {
            return 2;
        }
        return 3;
    }

    public final int getRemoteId() {
        if (this.getType() == 2) {
            return this.port;
        }
        return -1;
    }

    public final byte[] toBytes() {
        int length = 6;
        if (this.getType() == 1) {
            // Each field adds 4 header bytes to its UTF-8 bytes. For example user "ab", password
            // "c" and a 3-byte payload give 6 + 6 + 5 + 7 = 24 bytes.
            length += 4 + Utf8Codec.encode(this.userName).length;
            length += 4 + Utf8Codec.encode(this.password).length;
            length += 4 + this.payload.length;
        } else if (this.getType() == 2) {
            // The port field is a fixed 6 bytes: type 8, length 2 and the 2-byte value. With text
            // "ab" the total is 6 + 6 + 6 = 18.
            length += 6;
            length += 4 + Utf8Codec.encode(this.host).length;
        }
        byte[] data = new byte[length];
        ByteUtil.writeByte(data, 0, 42);
        ByteUtil.writeByte(data, 1, 4);
        ByteUtil.writeShort(data, 2, Dispatcher.nextId());
        ByteUtil.writeShort(data, 4, length - 6);
        if (this.getType() == 1) {
            ByteUtil.writeShort(data, 6, 1);
            byte[] userNameBytes = Utf8Codec.encode(this.userName);
            ByteUtil.writeShort(data, 8, userNameBytes.length);
            System.arraycopy(userNameBytes, 0, data, 10, userNameBytes.length);
            // Each later field starts after the previous field's 4 header bytes and content; with
            // user "ab" the password field (type 5) starts at 6 + 6 = 12.
            int offset = 6 + (4 + userNameBytes.length);
            ByteUtil.writeShort(data, offset, 5);
            byte[] passwordBytes = Utf8Codec.encode(this.password);
            ByteUtil.writeShort(data, offset + 2, passwordBytes.length);
            System.arraycopy(passwordBytes, 0, data, offset + 4, passwordBytes.length);
            offset += 4 + passwordBytes.length;
            ByteUtil.writeShort(data, offset, 6);
            ByteUtil.writeShort(data, offset + 2, this.payload.length);
            System.arraycopy(this.payload, 0, data, offset + 4, this.payload.length);
        } else if (this.getType() == 2) {
            // The text field, then the port field after it.
            int offset = 6;
            ByteUtil.writeShort(data, offset, 4);
            byte[] hostBytes = Utf8Codec.encode(this.host);
            ByteUtil.writeShort(data, offset + 2, hostBytes.length);
            System.arraycopy(hostBytes, 0, data, offset + 4, hostBytes.length);
            offset += 4 + hostBytes.length;
            ByteUtil.writeShort(data, offset, 8);
            ByteUtil.writeShort(data, offset + 2, 2);
            ByteUtil.writeShort(data, offset + 4, this.port);
        }
        return data;
    }

    public static Packet parse(byte[] data, int offset, int length) throws ProxyException {
        int remoteId = ByteUtil.readShort(data, offset + 2);
        String user = null;
        String pw = null;
        byte[] payload = null;
        int port = -1;
        String host = null;
        // The cursor starts after the 6-byte header and stops at offset + length, so length counts
        // the header too.
        int pos = offset + 6;
        while (pos < offset + length) {
            byte[] block;
            if ((block = ByteUtil.readBlock(data, pos)) == null) {
                throw new ProxyException(135, 0);
            }
            int fieldType = ByteUtil.readShort(data, pos);
            // The cursor moves past the field before the switch, so unknown field types are
            // skipped and a repeated type overwrites the earlier value.
            pos += 4 + block.length;
            switch (fieldType) {
                case 1: {
                    user = Utf8Codec.decode(block);
                    break;
                }
                case 5: {
                    pw = Utf8Codec.decode(block);
                    break;
                }
                case 6: {
                    payload = block;
                    break;
                }
                case 8:
                case 9: {
                    port = ByteUtil.readShort(block, 0);
                    break;
                }
                case 4:
                case 11: {
                    host = Utf8Codec.decode(block);
                }
            }
        }
        // Only three field sets are accepted: none at all, exactly user, password and payload, or
        // port plus text without password or payload. A user field in the third case is dropped,
        // and any other mix raises code 135 with detail 2.
        if (user == null && pw == null && payload == null && port == -1 && host == null) {
            return new ProxyMessage(remoteId);
        }
        if (user != null && pw != null && payload != null && port == -1 && host == null) {
            return new ProxyMessage(user, pw, payload);
        }
        if (pw == null && payload == null && port != -1 && host != null) {
            return new ProxyMessage(port, host);
        }
        throw new ProxyException(135, 2);
    }
}
