/*
 * A stand-in for the messaging server, which cannot be had here: just enough of it to see what
 * the client sends. Run: java stubs/ServerStandIn.java PORT
 *
 * It listens on 127.0.0.1:PORT and serves each connection on a thread of its own. Frames are
 * 42, kind, 2-byte id, 2-byte body length, body (big-endian); a kind-2 body is family (2),
 * subtype (2), flags (2), sequence (4) and data. One line is printed per frame received. Each
 * kind-2 frame is answered by a kind-2 frame of the same family, subtype + 1, the same sequence
 * and no data. A kind-4 frame, or the end of the stream, closes the connection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerStandIn {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in listening on 127.0.0.1:" + port);
        for (int n = 1; ; n++) {
            Socket socket = server.accept();
            int conn = n;
            new Thread(() -> serve(conn, socket)).start();
        }
    }

    static void serve(int conn, Socket socket) {
        System.out.println("[" + conn + "] connection from " + socket.getRemoteSocketAddress());
        int nextId = 1;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int marker = in.read();
                if (marker < 0) {
                    System.out.println("[" + conn + "] end of stream, closing");
                    return;
                }
                int kind = in.readUnsignedByte();
                int id = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                String line = "[" + conn + "] " + (marker == 42 ? "" : "marker " + marker + " ")
                        + "kind " + kind + " id " + id + " length " + body.length;
                if (kind == 2 && body.length >= 10) {
                    int family = u16(body, 0), subtype = u16(body, 2);
                    long seq = ((long) u16(body, 6) << 16) | u16(body, 8);
                    StringBuilder hex = new StringBuilder();
                    for (int i = 10; i < body.length; i++) hex.append(String.format("%02x", body[i]));
                    System.out.println(line + " family " + family + " subtype " + subtype + " seq " + seq + " data " + hex);
                    out.writeByte(42);
                    out.writeByte(2);
                    out.writeShort(nextId++);
                    out.writeShort(10);
                    out.writeShort(family);
                    out.writeShort(subtype + 1);
                    out.writeShort(0);
                    out.writeInt((int) seq);
                    out.flush();
                } else {
                    System.out.println(line);
                }
                if (kind == 4) {
                    System.out.println("[" + conn + "] kind 4, closing");
                    return;
                }
            }
        } catch (EOFException e) {
            System.out.println("[" + conn + "] end of stream inside a frame, closing");
        } catch (IOException e) {
            System.out.println("[" + conn + "] " + e + ", closing");
        }
    }

    static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }
}
