/*
 * Accepts one request per connection on a loopback port, stores a PUT body (chunk framing
 * stripped) under its path-style "bucket/key" and answers the body's MD5 as the ETag; unlike S3,
 * it checks no request signature and answers 403 AccessDenied to every other method.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for S3's object PUT, which can't be had here: it stores each object's bytes in the
 * stand-in server and answers the MD5 ETag that the SDK checks. A plain socket server, since the
 * SDK reads the "ETag" header by its exact spelling, which the JDK's HTTP server does not keep.
 */
final class S3StandIn implements Runnable {
    private final StandInServer store;
    private final ServerSocket socket;

    S3StandIn(StandInServer store, int port) throws IOException {
        this.store = store;
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "s3-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                // A closed server or a dropped client: go on with the next one.
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String[] head = readHead(in).split("\r\n");
        String[] requestLine = head[0].split(" ");
        int length = 0;
        boolean expectContinue = false;
        boolean chunked = false;
        for (String header : head) {
            String lower = header.toLowerCase(Locale.US);
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            } else if (lower.startsWith("expect:") && lower.contains("100-continue")) {
                expectContinue = true;
            } else if (lower.startsWith("x-amz-content-sha256:") && lower.contains("streaming-")) {
                chunked = true;
            }
        }
        if (expectContinue) {
            // This always sends 100 Continue, while S3 can refuse a request before its body is
            // sent.
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        byte[] body = in.readNBytes(length);
        if (chunked) {
            body = decodeChunks(body);
        }
        String path = requestLine[1].split("\\?")[0];
        store.hits.merge(path, 1, Integer::sum);
        String response;
        if (!"PUT".equals(requestLine[0]) || !store.s3Answers) {
            String error = "<Error><Code>AccessDenied</Code><Message>refused</Message></Error>";
            response = "HTTP/1.1 403 Forbidden\r\nContent-Type: application/xml\r\nContent-Length: " + error.length()
                    + "\r\nConnection: close\r\n\r\n" + error;
        } else {
            store.s3.put(path.substring(1), body);
            response = "HTTP/1.1 200 OK\r\nETag: \"" + StandInServer.md5(body) + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        }
        out.write(response.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** The payload of a signed "aws-chunked" body: "<hex size>;chunk-signature=..\r\n<data>\r\n" repeated. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            // Each chunk's signature is dropped unchecked, while S3 verifies every chunk signature
            // against the seed signature.
            String sizeField = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII).split(";")[0];
            int size = Integer.parseInt(sizeField, 16);
            if (size == 0) {
                break;
            }
            payload.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return payload.toByteArray();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) != -1) {
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
