/*
 * Part of the stand-in server (see StubServer): version check, splash image and the placeholder
 * images.
 */
package stubserver;

import org.json.JSONObject;

public class AppEndpoints implements Endpoints {

    @Override
    public void register(final StubServer server) {
        final Store store = server.store;
        StubServer.Handler image = r -> {
            String kind = r.rest.replaceAll("^/?([^/]*).*", "$1");
            int w = 200, h = 200;
            if (kind.equals("cover")) { w = 240; h = 320; }
            else if (kind.equals("page")) { w = 600; h = 800; }
            else if (kind.equals("slide") || kind.equals("screen")) { w = 640; h = 280; }
            else if (kind.equals("icon")) { w = 96; h = 96; }
            return Reply.bytes("image/png", Images.png(r.rest, w, h));
        };
        // the images that the server names, and the app's fixed banner and splash addresses
        server.on("/img/*", image);
        server.on("/file/*", image);
        server.on("/app/*", image);
        // The app's server (UpdateUtil) always answers the current version record, which the app
        // compares itself; the vendor's (api.appvendor.example, the about screen) answers it only
        // when it is newer than the asking version, else null.
        server.on("/mhapi/api/version/check", r -> {
            JSONObject v = store.data.getJSONObject("version");
            boolean vendor = r.host.equals("api.appvendor.example");
            return Reply.ok(!vendor || v.getInt("version") > r.num("version") ? v : JSONObject.NULL);
        });
        StubServer.Handler screen = r -> Reply.ok(Shapes.IMG + "screen/" + store.data.getString("splash") + ".png");
        server.on("/mhapi/api/version/get/screen", screen);
        server.on("/mhapi/api/version/screen", screen);
    }
}
