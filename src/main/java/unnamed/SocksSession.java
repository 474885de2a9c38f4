/*
 * Reaches a target through a SOCKS proxy taken from Settings, then frames the proxy connection
 * into packets. connect splits host:port and runs a SOCKS4 or SOCKS5 handshake by mode, with mode
 * 2 falling back from SOCKS5 to SOCKS4. It then clears the inherited queue and starts a reader
 * thread. run reads each packet's 6-byte header and body, appends the whole packet to the queue
 * and wakes Dispatcher, while send writes packets to the same socket. disconnect sets stopped and
 * closes the streams, which ends the reader and makes later sends fail.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocksSession extends PacketWorker {
    // SOCKS4 CONNECT request template; port and address are filled in before sending
    private final byte[] socks4Request = {
        (byte)4, (byte)1, (byte)0x14, (byte)70, (byte)64, (byte)12, (byte)161, (byte)185, (byte)0
    };
    /**
     * SOCKS5 greeting: version 5 offering two methods, no authentication (0) and username/password
     * (2).
     */
    private final byte[] authMethodsOffer = {
        5, 2, 0, 2
    };
    /**
     * SOCKS5 request head: version 5, command CONNECT, a reserved byte, then address type 3 for a
     * domain name.
     */
    private final byte[] requestPrefix = {
        5, 1, 0, 3
    };

    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    private boolean authenticated = false;
    /**
     * sequence counts every send from a random start; nextId numbers SequencedPacket instances and
     * restarts at 2 on each connect.
     */
    private int sequence;
    private int nextId;

    /**
     * SOCKS4 carries only a numeric IPv4 address, so a name is resolved by opening a direct socket
     * to the target and reading the address it reached. That socket is closed at once, and any
     * failure yields 0.0.0.0.
     */
    private synchronized String resolveHost(String host, String port) {
        if (ByteUtil.isNumericAddress(host)) return host;
        try {
            SocketConnection conn = (SocketConnection)Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE);
            String address = conn.getAddress();
            try {
                conn.close();
            }
            catch (Exception e2) {}
            return address;
        }
        catch (Exception e) {
            return "0.0.0.0";
        }
    }

    public final synchronized void connect(String addr) {
        String remoteIp = "";
        String remotePort = "";
        // Mode 0 is SOCKS4, 1 is SOCKS5, and 2 is SOCKS5 with SOCKS4 fallback; any other value
        // skips the handshake but still starts the reader.
        int mode = Settings.getInt(76);
        authenticated = false;
        // Every mode splits host:port. With no colon, colonIdx stays 0, giving an empty host and
        // the string after its first character as the port.
        int colonIdx = 0;
        for (int i = 0; i < addr.length(); ++i) {
            if (addr.charAt(i) != ':') continue;
            colonIdx = i;
            break;
        }
        remoteIp = addr.substring(0, colonIdx);
        remotePort = addr.substring(colonIdx + 1);

        try {
            switch (mode) {
                case 0: {
                    this.connectSocks4(remoteIp, remotePort);
                    break;
                }
                case 2: {
                    try {
                        this.connectSocks5(remoteIp, remotePort);
                    }
                    catch (Exception e) {
                        this.authenticated = false;
                    }
                    // Any SOCKS5 error counts as failure here, even one after the method was
                    // accepted. The half-open socket is closed and SOCKS4 is tried after a 2 s
                    // pause.
                    if (authenticated) break;
                    this.closeAll();
                    try {
                        Thread.sleep(2000L);
                    }
                    catch (InterruptedException interruptedException) {}
                    this.connectSocks4(remoteIp, remotePort);
                    break;
                }
                case 1: {
                    this.connectSocks5(remoteIp, remotePort);
                    break;
                }
            }
        }
        catch (ProxyException e) {
            // The ProxyException is passed on undeclared, and the throw leaves before the reader
            // thread is started when a handshake fails.
            throw SocksSession.<RuntimeException>sneakyThrow(e);
        }
        // stopped must be cleared before the thread starts, or run would exit at once; the queue
        // is emptied so packets from an earlier session do not reach Dispatcher.
        this.stopped = false;
        synchronized (this.queue) {
            this.queue.removeAllElements();
        }
        this.thread = new Thread(this);
        this.thread.start();
        this.sequence = ByteUtil.randomInt() % 4095;
        this.nextId = 2;
    }

    private synchronized void connectSocks4(String remoteIp, String remotePort) throws ProxyException {
        String proxyIp = Settings.getString(8);
        String proxyPort = Settings.getString(9);
        try {
            this.socket = (SocketConnection)Connector.open("socket://" + proxyIp + ":" + proxyPort, Connector.READ_WRITE);
            this.input = this.socket.openInputStream();
            this.output = this.socket.openOutputStream();
            String resolved = this.resolveHost(remoteIp, remotePort);
            byte[] handshake = new byte[9];
            System.arraycopy(this.socks4Request, 0, handshake, 0, 9);
            // Bytes 2-3 get the target port and bytes 4-7 the resolved address. A non-numeric port
            // makes parseInt throw NumberFormatException, which the IllegalArgumentException
            // handler maps to code 122.
            ByteUtil.writeShort(handshake, 2, Integer.parseInt(remotePort));
            System.arraycopy(ByteUtil.ipToBytes(resolved), 0, handshake, 4, 4);
            this.output.write(handshake);
            this.output.flush();
            // Polls up to 50 times at 100 ms, about 5 s, for the first reply bytes.
            int timeout = 0;
            while (this.input.available() == 0 && timeout < 50) {
                try {
                    ++timeout;
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedException) {}
            }
            // A SOCKS4 reply is 8 bytes, and 90 in byte 1 means granted. Bytes after it are the
            // server's early data and stay in the stream for the reader.
            if (this.input.available() >= 8) {
                byte[] responsePayload = new byte[8];
                this.input.read(responsePayload);
                int version = ByteUtil.readByte(responsePayload, 0);
                int status = ByteUtil.readByte(responsePayload, 1);
                if (version == 0 && status == 90) {
                    this.authenticated = true;
                } else {
                    this.authenticated = false;
                    throw new ProxyException(118, 2);
                }
            } else {
                throw new ProxyException(118, 2);
            }
        }
        catch (ConnectionNotFoundException e) {
            throw new ProxyException(121, 0);
        }
        catch (IllegalArgumentException e) {
            throw new ProxyException(122, 0);
        }
        catch (IOException e) {
            throw new ProxyException(120, 0);
        }
    }

    private synchronized void connectSocks5(String remoteIp, String remotePort) throws ProxyException {
        String proxyIp = Settings.getString(8);
        String proxyPort = Settings.getString(9);
        String username = Settings.getString(11);
        String password = Settings.getString(12);
        try {
            this.socket = (SocketConnection)Connector.open("socket://" + proxyIp + ":" + proxyPort, Connector.READ_WRITE);
            this.input = this.socket.openInputStream();
            this.output = this.socket.openOutputStream();
            this.output.write(this.authMethodsOffer);
            this.output.flush();
            // one wait budget is shared by all replies of the handshake
            int timeout = 0;
            while (this.input.available() == 0 && timeout < 50) {
                try {
                    ++timeout;
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedException) {}
            }
            if (this.input.available() == 0) {
                throw new ProxyException(118, 2);
            }
            // The whole available reply is read at once; byte 0 is the version and byte 1 the
            // method the proxy chose from the offer.
            byte[] methodResponse = new byte[this.input.available()];
            this.input.read(methodResponse);
            int version = ByteUtil.readByte(methodResponse, 0);
            int method = ByteUtil.readByte(methodResponse, 1);
            if (version == 5 && method == 2) {
                // Username/password sub-negotiation: version 1, user length, user bytes, password
                // length, password bytes, the lengths counted in UTF-8 bytes.
                byte[] userBytes = Utf8Codec.encode(username);
                byte[] passwordBytes = Utf8Codec.encode(password);
                byte[] authData = new byte[3 + userBytes.length + passwordBytes.length];
                ByteUtil.writeByte(authData, 0, 1);
                ByteUtil.writeByte(authData, 1, userBytes.length);
                ByteUtil.writeByte(authData, 2 + userBytes.length, passwordBytes.length);
                System.arraycopy(userBytes, 0, authData, 2, userBytes.length);
                System.arraycopy(passwordBytes, 0, authData, 3 + userBytes.length, passwordBytes.length);
                this.output.write(authData);
                this.output.flush();
                while (this.input.available() == 0 && timeout < 50) {
                    try {
                        ++timeout;
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException interruptedException) {}
                }
                if (this.input.available() == 0) {
                    throw new ProxyException(118, 2);
                }
                // Byte 1 of the sub-negotiation reply is the status, where 0 means accepted; any
                // other value fails with detail 3.
                byte[] authBlock = new byte[this.input.available()];
                this.input.read(authBlock);
                int result = ByteUtil.readByte(authBlock, 1);
                if (result != 0) {
                    throw new ProxyException(118, 3);
                }
                this.authenticated = true;
            } else if (version == 5 && method == 0) {
                this.authenticated = true;
            } else {
                throw new ProxyException(118, 2);
            }
            if (this.authenticated) {
                // Layout is 4 prefix bytes, a length byte, the host bytes and a 2-byte port. Host
                // "a.bc" with port 80 gives 7 + 4 = 11 bytes, with the port at offsets 9 and 10.
                // Buffer size and length byte use the host's char count.
                byte[] connectReq = new byte[7 + remoteIp.length()];
                System.arraycopy(this.requestPrefix, 0, connectReq, 0, 4);
                ByteUtil.writeByte(connectReq, 4, remoteIp.length());
                byte[] hostBytes = Utf8Codec.encode(remoteIp);
                System.arraycopy(hostBytes, 0, connectReq, 5, hostBytes.length);
                ByteUtil.writeShort(connectReq, 5 + hostBytes.length, Integer.parseInt(remotePort));
                this.output.write(connectReq);
                this.output.flush();
            }
            while (this.input.available() == 0 && timeout < 50) {
                try {
                    ++timeout;
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedException) {}
            }
            if (this.input.available() == 0) {
                throw new ProxyException(118, 2);
            }
            // SOCKS5 reply: version, status (0 is success, anything else gives detail 1), a
            // reserved byte, an address type, the bound address and a 2-byte port. All of it is
            // consumed so the reader starts at the first packet.
            if (this.input.read() == 5) {
                if (this.input.read() != 0) {
                    throw new ProxyException(118, 1);
                }
                this.input.read();
                int replyType = this.input.read();
                switch (replyType) {
                    case 1: {
                        byte[] ipv4 = new byte[4];
                        this.input.read(ipv4);
                        break;
                    }
                    case 3: {
                        // Reads the domain bytes; the port's two bytes are consumed below.
                        byte[] domain = new byte[this.input.read()];
                        this.input.read(domain);
                        break;
                    }
                    default: {
                        // Type 4 is a 16-byte IPv6 address.
                        byte[] address = new byte[replyType == 4 ? 16 : 4];
                        this.input.read(address);
                    }
                }
                // These two reads drop the bound port.
                this.input.read();
                this.input.read();
                this.authenticated = true;
            } else {
                throw new ProxyException(118, 2);
            }
        }
        catch (ConnectionNotFoundException e) {
            throw new ProxyException(121, 0);
        }
        catch (IllegalArgumentException e) {
            throw new ProxyException(122, 0);
        }
        catch (IOException e) {
            throw new ProxyException(120, 0);
        }
    }

    public final synchronized void disconnect() {
        // stopped is set first so the reader, failing on the closed or nulled streams, exits
        // without reporting an error.
        this.stopped = true;
        this.closeAll();
    }

    private synchronized void closeAll() {
        // Each close has its own handler so one failure does not leave the others open; nulling
        // the fields makes send throw code 123.
        try {
            this.input.close();
        }
        catch (Exception e) {}
        this.input = null;
        try {
            this.output.close();
        }
        catch (Exception e) {}
        this.output = null;
        try {
            this.socket.close();
        }
        catch (Exception exception) {}
        this.socket = null;
    }

    public final void send(Packet packet) {
        if (this.output == null) {
            throw SocksSession.<RuntimeException>sneakyThrow(new ProxyException(123, 0));
        }
        try {
            OutputStream out = this.output;
            // Locking the stream object keeps concurrent senders from interleaving packets; the
            // SequencedPacket number is set before toBytes so it lands in the bytes written.
            synchronized (out) {
                ++this.sequence;
                if (packet instanceof SequencedPacket) {
                    SequencedPacket seqPacket = (SequencedPacket)packet;
                    seqPacket.sequence = this.nextId++;
                }
                byte[] data = packet.toBytes();
                this.output.write(data);
                this.output.flush();
                TrafficStats.addSent(data.length + 51);
            }
        }
        catch (IOException e) {
            // A write failure tears down the session before reporting code 120 with detail 3.
            this.disconnect();
            throw SocksSession.<RuntimeException>sneakyThrow(new ProxyException(120, 3));
        }
    }

    public final int getLocalPort() {
        try {
            return this.socket.getLocalPort();
        }
        catch (IOException e) {
            // 0 stands for an unknown port, as four zero bytes do for getLocalAddress.
            return 0;
        }
    }

    public final byte[] getLocalAddress() {
        try {
            return ByteUtil.ipToBytes(this.socket.getLocalAddress());
        }
        catch (IOException e) {
            return new byte[4];
        }
    }

    public final void run() {
        byte[] header = new byte[6];
        try {
            while (!this.stopped) {
                int bytesRead;
                int offset = 0;
                // With flag 166 set the reader polls every 250 ms instead of blocking in read. If
                // disconnect nulls input meanwhile, the read below throws NullPointerException,
                // which stays silent when stopped.
                if (Settings.getFlag(166)) {
                    while (this.input != null && this.input.available() == 0) {
                        Thread.sleep(250L);
                    }
                }
                // read may return fewer bytes than asked, so it loops until the 6-byte header is
                // full. End of stream leaves the loop with -1 and ends the session without a
                // report.
                while ((bytesRead = this.input.read(header, offset, header.length - offset)) != -1 && (offset += bytesRead) < header.length) {
                }
                if (bytesRead == -1) {
                    break;
                }
                // Byte 0 must be 42, the marker ProxyMessage.toBytes writes; anything else stops
                // the reader with code 124.
                if (ByteUtil.readByte(header, 0) != 42) {
                    throw new ProxyException(124, 0);
                }
                // Bytes 4-5 give the body length without the header. A zero length allocates an
                // empty array, the read returns 0, the loop ends, and a header-only packet is
                // queued.
                int payloadLen = ByteUtil.readShort(header, 4);
                byte[] payload = new byte[payloadLen];
                int off2 = 0;
                while ((bytesRead = this.input.read(payload, off2, payload.length - off2)) != -1 && (off2 += bytesRead) < payload.length) {
                }
                if (bytesRead == -1) {
                    break;
                }
                // Queued packets keep their header, matching the layout ProxyMessage.parse reads
                // with fields from offset 6.
                byte[] fullPacket = new byte[header.length + payload.length];
                System.arraycopy(header, 0, fullPacket, 0, header.length);
                System.arraycopy(payload, 0, fullPacket, header.length, payload.length);
                TrafficStats.addReceived(off2 + 57);
                synchronized (this.queue) {
                    this.queue.addElement(fullPacket);
                }
                Dispatcher.wake();
            }
        }
        catch (NullPointerException e) {
            if (!this.stopped) {
                Dispatcher.report(new ProxyException(120, 3));
            }
        }
        catch (InterruptedException interruptedException) {
        }
        catch (ProxyException e) {
            Dispatcher.report(e);
        }
        catch (IOException e) {
            if (!this.stopped) {
                Dispatcher.report(new ProxyException(120, 1));
            }
        }
        // Every exit path closes the socket and wakes Dispatcher so it sees the session end.
        this.disconnect();
        Dispatcher.wake();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
