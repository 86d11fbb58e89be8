// Backend stand-in: an HTTP answer. The JSON envelope is the one ApiUtils.parseData reads:
// {"success":1,"data":...} / {"success":0,"errors":"..."} / 2 (bad or expired signature) / 3 (unregistered).
package wopao.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Reply {

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** data may be a JSONObject, a JSONArray, a String, a Boolean or a Number. */
    static Reply ok(Object data) {
        return json(envelope(1, "data", data));
    }

    /** A list answer with one more top-level key beside success and data. */
    static Reply ok(Object data, String key, Object value) {
        JSONObject envelope = envelope(1, "data", data);
        envelope.put(key, value);
        return json(envelope);
    }

    static Reply error(String errors) {
        return json(envelope(0, "errors", errors));
    }

    static Reply expired() {
        return json(envelope(2, "errors", "令牌失效"));
    }

    static Reply unregistered() {
        return json(envelope(3, "errors", "账号未注册"));
    }

    private static JSONObject envelope(int success, String key, Object value) {
        JSONObject envelope = new JSONObject(true);
        envelope.put("success", success);
        envelope.put(key, value);
        return envelope;
    }

    private static Reply json(JSONObject body) {
        String text = JSON.toJSONString(body, SerializerFeature.DisableCircularReferenceDetect);
        return new Reply(200, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    static Reply notFound() {
        return new Reply(404, "text/plain;charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    static Reply serverError(Exception e) {
        return new Reply(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }

    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Ends a handler early with the given reply (e.g. a missing parameter or a bad signature). */
    static Halt halt(Reply reply) {
        return new Halt(reply);
    }

    static Halt fail(String errors) {
        return new Halt(error(errors));
    }

    static final class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Halt(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }
}
