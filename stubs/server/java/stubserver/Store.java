/*
 * Part of the stand-in server (see StubServer): the state that the answers are computed from,
 * seeded from stubs/data.json. Each kind ("albums", "customers", ...) is a list of records with
 * an "id"; requests that write change these lists, so the next read shows the change.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    public final JSONObject data;
    /** Uploaded files (icons, feed pictures) by their path under the image host. */
    public final java.util.Map<String, byte[]> uploads = new java.util.HashMap<String, byte[]>();

    Store(File seed) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
    }

    public JSONArray all(String kind) throws Exception {
        JSONArray a = data.optJSONArray(kind);
        if (a == null) {
            a = new JSONArray();
            data.put(kind, a);
        }
        return a;
    }

    public List<JSONObject> list(String kind) throws Exception {
        JSONArray a = all(kind);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    public JSONObject find(String kind, long id) throws Exception {
        for (JSONObject o : list(kind)) {
            if (o.optLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    /** The records whose field key equals value (compared as text). */
    public List<JSONObject> where(String kind, String key, Object value) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject o : list(kind)) {
            if (String.valueOf(value).equals(o.optString(key, null))) {
                l.add(o);
            }
        }
        return l;
    }

    /** Adds the record with the next free id and returns it. */
    public JSONObject add(String kind, JSONObject o) throws Exception {
        long max = 0;
        for (JSONObject e : list(kind)) {
            max = Math.max(max, e.optLong("id"));
        }
        o.put("id", max + 1);
        all(kind).put(o);
        return o;
    }

    public void remove(String kind, JSONObject o) throws Exception {
        JSONArray a = all(kind);
        for (int i = 0; i < a.length(); i++) {
            if (a.get(i) == o) {
                a.remove(i);
                return;
            }
        }
    }

    /** The page (from 1) of size items. */
    public static <T> List<T> page(List<T> l, long page, long size) {
        int from = (int) Math.max(0, (page - 1) * size);
        return from >= l.size() ? new ArrayList<T>() : l.subList(from, (int) Math.min(l.size(), from + size));
    }
}
