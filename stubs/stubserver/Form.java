package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters of one request: the query string plus an application/x-www-form-urlencoded
 * (Volley, loopj) or multipart/form-data (loopj with a file or stream part) body. File parts are
 * kept as bytes in {@link #files}.
 */
final class Form {

    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    /** Reads all of a request body. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Form parse(String query, String contentType, byte[] body) {
        Form form = new Form();
        if (query != null) {
            form.decodeUrl(query);
        }
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        // The content type is matched without regard to case, but the boundary is read from the
        // header as sent. A urlencoded body is read as ISO-8859-1 so that each byte stays one
        // char, and URLDecoder then decodes its %-escapes as UTF-8.
        if (type.startsWith("multipart/form-data")) {
            form.decodeMultipart(contentType, body);
        } else if (type.startsWith("application/x-www-form-urlencoded") && body.length > 0) {
            form.decodeUrl(new String(body, StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    String get(String name) {
        String v = fields.get(name);
        // A missing field reads as an empty string, so getInt and getLong fall back to def for it,
        // just as they do for text that is not a number.
        return v == null ? "" : v;
    }

    int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    long getLong(String name, long def) {
        try {
            return Long.parseLong(get(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void decodeUrl(String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void decodeMultipart(String contentType, byte[] body) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--boundary--" closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < end) {
                readPart(new String(body, start, headEnd - start, StandardCharsets.UTF_8),
                        copy(body, headEnd + 4, end));
            }
            pos = next;
        }
    }

    private void readPart(String headers, byte[] data) {
        String name = null;
        boolean isFile = false;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                isFile |= attribute(line, "filename") != null;
            } else if (lower.startsWith("content-type:") && !lower.contains("text/")) {
                isFile = true;
            }
        }
        if (name == null) {
            return;
        }
        if (isFile) {
            files.put(name, data);
        } else {
            fields.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String header, String attr) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(attr + "=")) {
                return p.substring(attr.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static byte[] copy(byte[] src, int from, int to) {
        byte[] out = new byte[Math.max(0, to - from)];
        System.arraycopy(src, from, out, 0, out.length);
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
