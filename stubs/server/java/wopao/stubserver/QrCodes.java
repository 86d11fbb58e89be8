// Backend stand-in: builds the encrypted QR texts the app's ReleaseLockActivity decodes
// (encode(encrypt({"type":..,"value":..})) per the CipherUtils scheme).
package wopao.stubserver;

import com.alibaba.fastjson.JSONObject;

final class QrCodes {

    private QrCodes() {
    }

    /** QR text of a type/value pair (type "0" = device login with value = request id; "1"/"2" a door). */
    static String payload(String type, String value) {
        JSONObject json = new JSONObject(true);
        json.put("type", type);
        json.put("value", value);
        return StubCipher.hex(StubCipher.encrypt(json.toJSONString()));
    }

    /** The {"type","value"} object of a QR text, or null when it does not decrypt to one. */
    static JSONObject decode(String qrText) {
        if (qrText == null) {
            return null;
        }
        String plain = StubCipher.decrypt(qrText);
        if (plain == null) {
            return null;
        }
        try {
            JSONObject json = JSONObject.parseObject(plain);
            if (json == null || json.getString("type") == null || json.getString("value") == null) {
                return null;
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }
}
