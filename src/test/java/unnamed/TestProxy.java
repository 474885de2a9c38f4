package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A SOCKS proxy on loopback for the tests: it answers the handshake of its version (4, 5 with user
 * name and password, 45 for both but with SOCKS5's CONNECT refused, or 0 for none at all) and then
 * passes the bytes both ways between the client and the address that the client asked for.
 */
final class TestProxy extends Thread {

  final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());

  private final int version;

  private final String password;

  TestProxy(int version, String password) throws IOException {
    this.version = version;
    this.password = password;
    setDaemon(true);
    start();
  }

  public void run() {
    try {
      while (true) {
        handshake(server.accept());
      }
    } catch (IOException e) {
    }
  }

  private void handshake(Socket client) throws IOException {
    DataInputStream in = new DataInputStream(client.getInputStream());
    OutputStream out = client.getOutputStream();
    int first = in.read();
    if (version == 0) {
      return;
    }
    String host;
    int port;
    byte[] reply;
    if (first == 4 && (version == 4 || version == 45)) {
      in.read();
      port = in.readUnsignedShort();
      byte[] address = new byte[4];
      in.readFully(address);
      while (in.read() > 0) {
      }
      host = InetAddress.getByAddress(address).getHostAddress();
      reply = new byte[] {0, 90, 0, 0, 0, 0, 0, 0};
    } else if (first == 5 && (version == 5 || version == 45)) {
      in.readFully(new byte[in.read()]);
      out.write(new byte[] {5, 2});
      in.read();
      in.readFully(new byte[in.read()]);
      byte[] given = new byte[in.read()];
      in.readFully(given);
      boolean granted = password.equals(new String(given, "UTF-8"));
      out.write(new byte[] {1, (byte) (granted ? 0 : 1)});
      if (!granted) {
        return;
      }
      in.readFully(new byte[4]);
      byte[] name = new byte[in.read()];
      in.readFully(name);
      host = new String(name, "UTF-8");
      port = in.readUnsignedShort();
      reply = new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0};
      if (version == 45) {
        // 2: the connection is not allowed by the rules.
        out.write(new byte[] {5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
        return;
      }
    } else {
      // A SOCKS4 proxy offered SOCKS5 names no method that it takes.
      out.write(new byte[] {5, (byte) 0xFF});
      return;
    }
    Socket peer = new Socket(host, port);
    out.write(reply);
    pass(in, peer.getOutputStream());
    pass(peer.getInputStream(), out);
  }

  private static void pass(final InputStream in, final OutputStream out) {
    Thread thread = new Thread() {
      public void run() {
        byte[] buffer = new byte[4096];
        try {
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
          out.close();
        } catch (IOException e) {
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /** The server's end: takes the one connection and reads and writes whole frames. */
  static final class Peer {

    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());

    private Socket socket;

    private DataInputStream in;

    Peer() throws IOException {
      server.setSoTimeout(10000);
    }

    private synchronized void accept() throws IOException {
      if (socket == null) {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
      }
    }

    byte[] readFrame() throws IOException {
      accept();
      byte[] header = new byte[6];
      in.readFully(header);
      byte[] frame = new byte[6 + ByteUtil.readShort(header, 4)];
      System.arraycopy(header, 0, frame, 0, 6);
      in.readFully(frame, 6, frame.length - 6);
      return frame;
    }

    void write(byte[] frame) throws IOException {
      accept();
      socket.getOutputStream().write(frame);
    }

    void close() throws IOException {
      socket.close();
    }
  }
}
