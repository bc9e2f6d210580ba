/*
 * Part of the stand-in server (see StubServer): an episode's pages. Its archive is a zip of
 * config.json (the JSON array of the page file names, in reading order) and the page images, the
 * layout that ZipUtil unpacks and the reader reads; online reading fetches the same files one by
 * one under online/<episode id>/.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveEndpoints implements Endpoints {
    private static final Map<String, byte[]> ZIPS = new HashMap<String, byte[]>();

    @Override
    public void register(StubServer server) {
        final Shapes shapes = Shapes.of(server);
        // zip/<episode id>.zip, resumable with a Range header
        server.on("/zip/*", r -> {
            JSONObject e = find(shapes, r.rest.replaceAll("\\D", ""));
            if (e == null) {
                return new Reply(404, "text/plain", new byte[0]);
            }
            byte[] zip = zip(e);
            String range = r.headers.getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            return from == 0 ? Reply.bytes("application/zip", zip)
                    : new Reply(206, "application/zip", java.util.Arrays.copyOfRange(zip, Math.min(from, zip.length), zip.length));
        });
        // online/<episode id>/config.json and online/<episode id>/<n>.png
        server.on("/online/*", r -> {
            String[] p = r.rest.replaceAll("^/", "").split("/");
            JSONObject e = p.length == 2 ? find(shapes, p[0]) : null;
            if (e == null) {
                return new Reply(404, "text/plain", new byte[0]);
            }
            if (p[1].equals("config.json")) {
                return config(e);
            }
            return Reply.bytes("image/png", page(e, Integer.parseInt(p[1].replaceAll("\\D", ""))));
        });
    }

    private static JSONObject find(Shapes shapes, String id) throws Exception {
        if (id.isEmpty()) {
            return null;
        }
        JSONObject a = shapes.albumOfEpisode(Long.parseLong(id));
        return a == null ? null : shapes.episode(a, Long.parseLong(id));
    }

    static JSONArray config(JSONObject episode) throws Exception {
        JSONArray names = new JSONArray();
        for (int i = 1; i <= episode.getInt("pages"); i++) {
            names.put(i + ".png");
        }
        return names;
    }

    static byte[] page(JSONObject episode, int n) throws Exception {
        return Images.png("page/" + episode.getLong("id") + "/" + n, 600, 800);
    }

    static synchronized byte[] zip(JSONObject episode) throws Exception {
        String key = episode.getLong("id") + "/" + episode.getInt("pages");
        byte[] zip = ZIPS.get(key);
        if (zip == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(out);
            z.putNextEntry(new ZipEntry("config.json"));
            z.write(config(episode).toString().getBytes(StandardCharsets.UTF_8));
            for (int i = 1; i <= episode.getInt("pages"); i++) {
                z.putNextEntry(new ZipEntry(i + ".png"));
                z.write(page(episode, i));
            }
            z.close();
            ZIPS.put(key, zip = out.toByteArray());
        }
        return zip;
    }
}
