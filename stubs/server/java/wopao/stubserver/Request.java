// Backend stand-in: one HTTP request with its parameters merged from the query string, an
// application/x-www-form-urlencoded body, a multipart/form-data body (fields and files) and a JSON body;
// its cookies; the signature check of signed URLs (user, token, ts) that gives the signed-in member; and
// its parameters as a log row.
package wopao.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

    /** A signed URL's ts may be this far from the server clock. */
    static final long SIGNATURE_WINDOW_MS = 10 * 60 * 1000L;

    final StubServer server;
    final State state;
    /** Normalised: no leading slash, runs of slashes collapsed ("api/auth/"). */
    final String path;
    final Map<String, Object> params = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();
    private final Map<String, String> cookies;
    private Member member;

    private Request(StubServer server, String path, String cookieHeader) {
        this.server = server;
        this.state = server.state();
        this.path = path;
        this.cookies = cookies(cookieHeader);
    }

    static Request read(StubServer server, HttpExchange exchange) throws IOException {
        // A target like "//static/x.png" parses as an authority, so the path is read from the raw text.
        URI uri = exchange.getRequestURI();
        String target = uri.getScheme() == null ? uri.toString()
                : uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        int q = target.indexOf('?');
        String rawQuery = q < 0 ? null : target.substring(q + 1);
        String path = decode(q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Request req = new Request(server, path, exchange.getRequestHeaders().getFirst("Cookie"));
        parseUrlEncoded(rawQuery, req.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String lowerType = type == null ? "" : type.toLowerCase();
        if (lowerType.startsWith("multipart/form-data")) {
            req.parseMultipart(type, body);
        } else if (lowerType.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.params);
        } else if (lowerType.startsWith("application/json") && body.length > 0) {
            req.params.putAll(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
        }
        return req;
    }

    // ---- parameters ----

    boolean has(String name) {
        return params.get(name) != null;
    }

    /** The parameter as text (numbers and booleans of a JSON body included), or null. */
    String str(String name) {
        Object value = params.get(name);
        return value == null ? null : value.toString();
    }

    String str(String name, String fallback) {
        String value = str(name);
        return value == null ? fallback : value;
    }

    /** A non-empty parameter, or an answer of success 0. */
    String require(String name) {
        String value = str(name);
        if (value == null || value.trim().isEmpty()) {
            throw Reply.fail("缺少参数：" + name);
        }
        return value.trim();
    }

    int requireInt(String name) {
        String value = require(name);
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw Reply.fail("参数错误：" + name);
        }
    }

    double requireDouble(String name) {
        String value = require(name);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw Reply.fail("参数错误：" + name);
        }
    }

    /** 1-based page number; 1 when absent or not a number. */
    int page() {
        try {
            return Math.max(1, (int) Double.parseDouble(str("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    String cookie(String name) {
        return cookies.get(name);
    }

    /** The parameters as a log row: the signing member's member_id (0 for none), then all but the signature's. */
    JSONObject record(Member signer) {
        JSONObject row = new JSONObject(true);
        row.put("member_id", signer == null ? 0 : signer.memberId);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (!"user".equals(param.getKey()) && !"token".equals(param.getKey()) && !"ts".equals(param.getKey())) {
                row.put(param.getKey(), param.getValue());
            }
        }
        return row;
    }

    // ---- signature ----

    /** The member who signed this URL; otherwise the request ends with an answer of success 2. */
    Member member() {
        if (member == null) {
            member = signedMember();
            if (member == null) {
                throw Reply.halt(Reply.expired());
            }
        }
        return member;
    }

    /** The signing member, or null for an unsigned or badly signed URL (for endpoints open to all). */
    Member signedMember() {
        if (member != null) {
            return member;
        }
        String user = str("user");
        String token = str("token");
        String ts = str("ts");
        if (user == null || token == null || ts == null) {
            return null;
        }
        Member candidate;
        long time;
        try {
            candidate = state.memberByUser(Integer.parseInt(user.trim()));
            time = Long.parseLong(ts.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (candidate == null || candidate.token == null
                || Math.abs(System.currentTimeMillis() - time) > SIGNATURE_WINDOW_MS) {
            return null;
        }
        String source = "[WOPAO-" + user.trim() + "-" + candidate.token + "-" + ts.trim() + "]";
        String sent = token.trim();
        if (sent.equalsIgnoreCase(StubCipher.hex(StubCipher.encrypt(source)))
                || sent.equalsIgnoreCase(StubCipher.hex(StubCipher.hash(source)))) {
            member = candidate;
            return candidate;
        }
        return null;
    }

    // ---- parsing ----

    /** The name=value pairs of a Cookie header (null: none). */
    static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (header != null) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    /** Puts the pairs of a query string or form body (null: none) into target, decoded. */
    static void parseUrlEncoded(String text, Map<String, Object> target) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            target.put(key, value);
        }
    }

    private void parseMultipart(String contentType, byte[] body) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineBreak(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            readPart(body, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, separator, start);
        int dataStart = headerEnd + 4;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = headerEnd + 2;
            if (headerEnd < 0 || headerEnd > end) {
                return;
            }
        }
        String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        for (String line : headerText.split("\r?\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                name = attribute(line, "name");
                fileName = attribute(line, "filename");
            }
        }
        if (name == null) {
            return;
        }
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null) {
            files.put(name, new Upload(fileName, data));
        } else {
            params.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                String value = part.substring(key.length() + 1).trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineBreak(byte[] body, int pos) {
        if (pos < body.length && body[pos] == '\r') {
            pos++;
        }
        if (pos < body.length && body[pos] == '\n') {
            pos++;
        }
        return pos;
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

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A file part of a multipart body. */
    static final class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }
}
