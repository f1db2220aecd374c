package com.sydera.api.amazon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;

/**
 * Sends a form upload to the file storage over a plain socket, so the progress of the file part
 * can be reported while it is written.
 */
public class HttpRequest {
    /**
     * When set (as "host:port"), uploads connect there instead of the given host on port 80; the
     * Host header still names the given host.
     */
    private static final String UPLOAD_ADDRESS_PROPERTY = "kash.upload.address";
    private static final int DEFAULT_PORT = 80;
    private static final int TIMEOUT_MILLIS = 60000;
    private static final String LINE_END = "\r\n";

    /**
     * Posts one multipart/form-data request to "/" on the host: the fields in the map's order,
     * then the file part last, named "file". Progress goes to the task from progressFrom to
     * progressTo as the file is written; a 2xx answer calls task.onComplete with the file's URL.
     *
     * @param host - the storage host, also sent as the Host header
     * @param fields - the form fields that precede the file
     * @param in - the file's content; read to its declared size, then closed
     * @param size - the number of bytes of the file
     * @param task - the task told about progress and completion
     * @param progressFrom - the progress reported before the file is written
     * @param progressTo - the progress reported once the file is written
     * @param fileName - the file name sent with the file part, and the last part of its URL
     * @param mimeType - the content type of the file part
     *
     * @throws IOException when the connection fails, the content is shorter than its size, or the
     * answer is not 2xx
     */
    public static void postSocket(String host, Map<String, String> fields, InputStream in, long size,
                                  PutOrderFilesTask task, int progressFrom, int progressTo,
                                  String fileName, String mimeType) throws IOException {
        // The boundary must not occur anywhere in the body. A random UUID makes a clash with field
        // values or file bytes unlikely, and dropping its dashes keeps it one token. The boundary
        // is always 52 characters: 20 of prefix plus 32 hex digits.
        String boundary = "----KashFormBoundary" + UUID.randomUUID().toString().replace("-", "");

        // Everything before the file's bytes.
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            head.append("--").append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"").append(LINE_END);
            head.append(LINE_END);
            head.append(field.getValue()).append(LINE_END);
        }
        head.append("--").append(boundary).append(LINE_END);
        head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"").append(LINE_END);
        head.append("Content-Type: ").append(mimeType).append(LINE_END);
        head.append(LINE_END);
        // Content-Length counts bytes, not characters, so the lengths are taken after UTF-8
        // encoding. A non-ASCII field value or file name would otherwise make the header too
        // short.
        byte[] headBytes = head.toString().getBytes("UTF-8");

        // Everything after them.
        byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8");

        // This must equal exactly what is written below. For example, a 300-byte head, a
        // 1,000,000-byte file and the 60-byte tail give 1,000,360.
        long contentLength = headBytes.length + size + tailBytes.length;

        StringBuilder request = new StringBuilder();
        request.append("POST / HTTP/1.1").append(LINE_END);
        request.append("Host: ").append(host).append(LINE_END);
        request.append("Content-Type: multipart/form-data; boundary=").append(boundary).append(LINE_END);
        request.append("Content-Length: ").append(contentLength).append(LINE_END);
        // The server closes after answering, so one socket carries one request, and reading the
        // answer ends at the stream's end.
        request.append("Connection: close").append(LINE_END);
        request.append(LINE_END);
        byte[] requestBytes = request.toString().getBytes("UTF-8");

        Socket socket = new Socket();
        try {
            socket.connect(getAddress(host), TIMEOUT_MILLIS);
            // This bounds every later read, including the wait for the status line: 60 s of
            // silence there throws.
            socket.setSoTimeout(TIMEOUT_MILLIS);

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(requestBytes);
            out.write(headBytes);

            task.onProgressUpdate(Long.valueOf(progressFrom));
            long lastProgress = progressFrom;

            byte[] buffer = new byte[8192];
            long sent = 0;
            while (sent < size) {
                // No read ever asks for more than remains, so extra bytes in the stream are left
                // unread and the body never exceeds Content-Length. The cast is safe because the
                // value is at most 8192.
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent));
                if (count == -1) {
                    throw new IOException("File ended after " + sent + " of " + size + " bytes");
                }
                out.write(buffer, 0, count);
                sent += count;

                // Only whole steps are reported, each one once.
                long progress = progressFrom + (progressTo - progressFrom) * sent / size;
                if (progress != lastProgress) {
                    // Flushing first means a reported step counts bytes handed to the socket, not
                    // bytes waiting in the buffer.
                    out.flush();
                    task.onProgressUpdate(Long.valueOf(progress));
                    lastProgress = progress;
                }
            }

            out.write(tailBytes);
            out.flush();

            // This covers a file of size 0, where the loop never reports progressTo.
            if (lastProgress != progressTo) {
                task.onProgressUpdate(Long.valueOf(progressTo));
            }

            // Only the status line matters, e.g. "HTTP/1.1 204 No Content".
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String statusLine = reader.readLine();
            if (statusLine == null) {
                throw new IOException("Upload got no answer from " + host);
            }
            // The code is the second space-separated token. A missing or non-numeric code becomes
            // -1, which fails the 2xx check below.
            String[] statusParts = statusLine.split(" ");
            int status;
            try {
                status = statusParts.length > 1 ? Integer.parseInt(statusParts[1]) : -1;
            } catch (NumberFormatException e) {
                status = -1;
            }
            if (status < 200 || status >= 300) {
                throw new IOException("Upload failed: " + statusLine);
            }
        } finally {
            try {
                // The content is closed on every path. A failure to close is only logged, so it
                // cannot replace the upload's own exception.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket.close();
        }

        // This is reached only after a 2xx answer, with the socket already closed.
        task.onComplete(Constants.PUT_REQUEST_IMAGE_URL_PREFIX + fileName);
    }

    /**
     * The address named by the kash.upload.address property, else the host on port 80.
     */
    private static InetSocketAddress getAddress(String host) {
        String address = System.getProperty(UPLOAD_ADDRESS_PROPERTY);
        if (address != null && address.length() > 0) {
            // Only the last colon splits host from port. With no colon, or a leading one, the
            // whole value is the host on port 80. A non-numeric port throws NumberFormatException.
            int colon = address.lastIndexOf(':');
            if (colon > 0) {
                return new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1)));
            }
            return new InetSocketAddress(address, DEFAULT_PORT);
        }
        return new InetSocketAddress(host, DEFAULT_PORT);
    }
}
