/*
 * Stand-in for the cloud upload server, which can't be had here: a small TCP server on 127.0.0.1
 * that takes the upload command 1000 and the echo command 200 as the app sends them, stores each
 * uploaded file under its name in a folder, and answers with a 4-byte code and a varint-length
 * message: 2001 for a stored upload, 1000 for an echo, 4001 when the announced length does not
 * arrive, or the error code it is set to answer.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CloudServer implements AutoCloseable {

    public static final int PORT = 9293;

    private final File folder;
    private final ServerSocket server;
    /** When not 0, uploads are answered with this code and not stored */
    public volatile int errorCode;
    /** Sends each answer a byte at a time, so that the app reads it in pieces */
    public volatile boolean byteByByte;
    /** Closes the connection after an upload without answering */
    public volatile boolean hangUp;
    /** Waits this long before answering, as a server busy with the upload does */
    public volatile long replyDelayMs;

    public CloudServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "cloud-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The bytes received under a name, or null */
    public byte[] file(String name) throws IOException {
        File file = new File(folder, name);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(3000);
                handle(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (IOException e) {
                // the client went away or the server was closed
            }
        }
    }

    private void handle(DataInputStream in, OutputStream out) throws IOException {
        int command = Integer.reverseBytes(in.readInt());
        byte[] name = new byte[in.readUnsignedByte()];
        in.readFully(name);
        String text = new String(name, StandardCharsets.UTF_8);
        if (command == 200) {
            answer(out, 1000, text);
            return;
        }
        if (command != 1000) {
            answer(out, 4000, "unknown command " + command);
            return;
        }
        long length = Long.reverseBytes(in.readLong());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (data.size() < length) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, length - data.size()));
                if (read < 0) break;
                data.write(buffer, 0, read);
            }
        } catch (SocketTimeoutException e) {
            // fewer bytes than announced
        }
        if (hangUp) {
            return;
        }
        if (data.size() < length) {
            answer(out, 4001, "incomplete upload");
        } else if (errorCode != 0) {
            answer(out, errorCode, "upload rejected");
        } else {
            Files.write(new File(folder, text).toPath(), data.toByteArray());
            answer(out, 2001, "stored " + text);
        }
    }

    private void answer(OutputStream out, int code, String message) throws IOException {
        try {
            Thread.sleep(replyDelayMs);
        } catch (InterruptedException e) {
            return;
        }
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array());
        int length = text.length;
        while (length >= 0x80) {
            reply.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        reply.write(length);
        reply.write(text);
        for (byte b : byteByByte ? reply.toByteArray() : new byte[0]) {
            out.write(b);
            out.flush();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (!byteByByte) out.write(reply.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
