// Stand-in for the game's server, for running and testing the client on this machine.
// HttpFront is the gateway's HTTP side: the client POSTs one frame per request to
// "http://" + PacketHandler.host (through the JVM's http.proxyHost/http.proxyPort, so the
// request line may carry an absolute URI; any target is accepted) and reads one frame back.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class HttpFront implements Runnable {
    private final ServerSocket server;
    private final Gateway gateway;

    HttpFront(ServerSocket server, Gateway gateway) {
        this.server = server;
        this.gateway = gateway;
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "http").start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("http: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = line(in);
            int length = -1;
            boolean chunked = false;
            for (String h = line(in); h != null && h.length() > 0; h = line(in)) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                    chunked = true;
                } else if (lower.startsWith("expect:") && lower.contains("100-continue")) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
            if (requestLine == null || !requestLine.startsWith("POST ")) {
                reply(out, "405 Method Not Allowed", new byte[0]);
                return;
            }
            byte[] body = chunked ? chunks(in) : exactly(in, Math.max(length, 0));
            In req = In.read(new ByteArrayInputStream(body));
            if (req == null) {
                reply(out, "400 Bad Request", new byte[0]);
                return;
            }
            System.out.println("http: " + requestLine + " -> request " + req.opcode);
            reply(out, "200 OK", gateway.answer(req));
        } catch (Exception e) {
            System.out.println("http: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void reply(OutputStream out, String status, byte[] body) throws IOException {
        // One request per connection: the reply says Connection: close and serve then closes the
        // socket, where an HTTP/1.1 server would by default keep it open for more requests.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static byte[] exactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("body ended early");
            }
            off += r;
        }
        return b;
    }

    private static byte[] chunks(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The zero-size last chunk ends the loop, and any trailer fields after it go unread,
        // unlike an HTTP server, which reads them.
        for (int n = Integer.parseInt(line(in).split(";")[0].trim(), 16); n > 0;
                n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
            all.write(exactly(in, n));
            line(in);
        }
        return all.toByteArray();
    }
}
