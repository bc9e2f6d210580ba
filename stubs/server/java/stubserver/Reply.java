/*
 * Part of the stand-in server (see StubServer): answers; a handler returns JSON or a Reply.
 */
package stubserver;

import org.json.JSONObject;

public final class Reply {
    final int status;
    final String type;
    final byte[] body;

    public Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    public static Reply bytes(String type, byte[] body) {
        return new Reply(200, type, body);
    }

    /** The app's usual answer: code 101 with the data. */
    public static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 101).put("info", "成功").put("data", data);
    }

    /** An answer with another code and its message. */
    public static JSONObject fail(int code, String info) throws Exception {
        return new JSONObject().put("code", code).put("info", info).put("data", JSONObject.NULL);
    }
}
