/*
 * Part of the stand-in server (see StubServer): games with their comments and praise, the
 * recommended apps, the apk downloads and the web pages that the app opens or shares.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameEndpoints implements Endpoints {
    private Store store;
    private Shapes shapes;

    @Override
    public void register(StubServer server) {
        store = server.store;
        shapes = Shapes.of(server);
        server.on("/mhapi/api/game", r -> {
            JSONArray sliders = new JSONArray(), games = new JSONArray();
            int i = 0;
            for (JSONObject g : store.list("games")) {
                games.put(game(g));
                sliders.put(new JSONObject().put("id", g.getLong("id")).put("appId", g.getLong("id"))
                        .put("cover", Shapes.IMG + "slide/game" + g.getLong("id") + ".png").put("desc", g.getString("descriptions"))
                        .put("createTime", g.getLong("updateTime")).put("orderNum", i++).put("appName", g.getString("name")));
            }
            return Reply.ok(new JSONObject().put("sliders", sliders).put("games", games));
        });
        server.on("/mhapi/api/game/detail", r -> {
            JSONObject g = store.find("games", r.num("gameId"));
            return g == null ? Reply.fail(404, "游戏不存在")
                    : Reply.ok(Shapes.page(comments(g, 0), r.num("page", 1), r.num("size", 20)).put("object", game(g)));
        });
        server.on("/mhapi/api/game/comment/list", r -> {
            JSONObject g = store.find("games", r.num("gameId"));
            if (g == null) {
                return Reply.fail(404, "游戏不存在");
            }
            List<JSONObject> l = comments(g, 0);
            for (JSONObject c : l) {
                c.put("childList", new JSONArray(comments(g, c.getLong("id"))));
            }
            return Reply.ok(Shapes.page(l, r.num("page", 1), r.num("size", 20)));
        });
        server.on("/mhapi/api/game/comment", r -> {
            if (store.find("games", r.num("gameId")) == null || r.str("comment", "").isEmpty()) {
                return Reply.fail(404, "评论失败");
            }
            store.add("gameComments", new JSONObject().put("gameId", r.num("gameId")).put("customerId", r.num("customerId"))
                    .put("parentId", r.num("parentId")).put("comment", r.str("comment")).put("time", System.currentTimeMillis())
                    .put("good", 0));
            return Reply.ok(JSONObject.NULL).put("info", "评论成功");
        });
        server.on("/mhapi/api/game/up", r -> count(r, "good"));
        server.on("/mhapi/api/game/appdown", r -> count(r, "down"));
        server.on("/apk/*", r -> Reply.bytes("application/vnd.android.package-archive", apk(r.rest)));

        server.on("/mhapi/api/recommendApp/get", r -> {
            JSONObject a = store.find("apps", r.num("id"));
            return a == null ? Reply.fail(404, "应用不存在") : Reply.ok(app(a));
        });
        server.on("/mhapi/api/recommendApp/download/*", r -> {
            JSONObject a = store.find("apps", Long.parseLong("0" + r.rest.replaceAll("\\D", "")));
            if (a != null) {
                a.put("downloads", a.getInt("downloads") + 1);
            }
            return a == null ? Reply.fail(404, "应用不存在") : Reply.ok(JSONObject.NULL);
        });
        // the older list: {"data": {"total", "list", "recommend"}}
        server.on("/mhapi/api/recommendApp/list", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            JSONArray recommend = new JSONArray();
            for (JSONObject a : store.list("apps")) {
                l.add(app(a));
                JSONArray slides = a.getJSONArray("slides");
                for (int i = 0; i < slides.length(); i++) {
                    JSONObject s = slides.getJSONObject(i);
                    recommend.put(new JSONObject().put("id", s.getLong("id")).put("appId", a.getLong("id"))
                            .put("cover", slide(a, s)).put("desc", s.getString("desc")).put("createTime", 1426580000000L));
                }
            }
            JSONObject data = Shapes.page(l, r.num("page", 1), r.num("size", 20));
            return AlbumEndpoints.old(r.num("flag") == 1 ? data.put("recommend", recommend) : data);
        });

        server.on("/mhwebapp/web/album/detail", r -> albumPage(r));
        server.on("/web/album/detail", r -> albumPage(r));
        server.on("/mhwebapp/web/game/detail", r -> {
            JSONObject g = store.find("games", r.num("gameId"));
            return g == null ? page("没有这个游戏", "") : page(g.getString("name"),
                    "<img src=\"" + Shapes.IMG + "icon/game" + g.getLong("id") + ".png\"><p>" + g.getString("descriptions") + "</p>"
                            + "<a href=\"" + Shapes.CACHE + "apk/" + g.getString("packageName") + ".apk\">下载</a>");
        });
    }

    private Reply albumPage(Request r) throws Exception {
        JSONObject a = shapes.album(r.num("albumId"));
        return a == null ? page("没有这部漫画", "") : page(a.getString("name"),
                "<img src=\"" + shapes.cover(a.getLong("id")) + "\"><p>" + a.getString("author") + "</p><p>" + a.getString("descriptions") + "</p>");
    }

    static Reply page(String title, String body) throws Exception {
        return Reply.bytes("text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes("UTF-8"));
    }

    private JSONObject count(Request r, String key) throws Exception {
        JSONObject g = store.find("games", r.num("gameId"));
        if (g != null) {
            g.put(key, g.getInt(key) + 1);
        }
        return g == null ? Reply.fail(404, "游戏不存在") : Reply.ok(new JSONObject().put(key, g.getInt(key)));
    }

    private JSONObject game(JSONObject g) throws Exception {
        long id = g.getLong("id");
        JSONObject count = new JSONObject().put("gameId", id).put("star", g.getInt("star")).put("down", g.getInt("down"))
                .put("good", g.getInt("good")).put("comment", store.where("gameComments", "gameId", id).size());
        return new JSONObject().put("id", id).put("name", g.getString("name")).put("version", g.getString("version"))
                .put("source", g.getString("source")).put("url", Shapes.CACHE + "apk/" + g.getString("packageName") + ".apk")
                .put("packageUrl", Shapes.CACHE + "apk/" + g.getString("packageName") + ".apk").put("label", g.getString("label"))
                .put("size", g.getInt("size")).put("icon", Shapes.IMG + "icon/game" + id + ".png")
                .put("pic", Shapes.IMG + "slide/game" + id + ".png").put("descriptions", g.getString("descriptions"))
                .put("updateTime", g.getLong("updateTime")).put("isInuse", 1).put("type", g.getInt("type"))
                .put("gameCount", count).put("packageName", g.getString("packageName"));
    }

    /** The game's comments under parentId, newest first, in the album-comment form. */
    private List<JSONObject> comments(JSONObject g, long parentId) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject c : store.where("gameComments", "gameId", g.getLong("id"))) {
            if (c.getLong("parentId") != parentId) {
                continue;
            }
            JSONObject who = shapes.customer(c.getLong("customerId"));
            List<JSONObject> replies = store.where("gameComments", "parentId", c.getLong("id"));
            l.add(new JSONObject().put("id", c.getLong("id")).put("customerId", c.getLong("customerId"))
                    .put("parentId", parentId).put("gameId", g.getLong("id")).put("comment", c.getString("comment"))
                    .put("customerIp", "").put("dateTime", c.getLong("time"))
                    .put("nickName", who == null ? "游客" : who.getString("nickName")).put("replay", replies.size())
                    .put("replayTime", c.getLong("time")).put("gameName", g.getString("name")).put("good", c.getInt("good"))
                    .put("userPic", who == null ? "" : shapes.icon(who)).put("vip", who == null ? 0 : who.getInt("vip")));
        }
        Collections.reverse(l);
        return l;
    }

    /** The package that /apk/ serves under that file name. */
    private static byte[] apk(String file) throws Exception {
        return ("stand-in package " + file).getBytes("UTF-8");
    }

    private static String slide(JSONObject app, JSONObject slide) throws Exception {
        return Shapes.IMG + "slide/app" + app.getLong("id") + "-" + slide.getLong("id") + ".png";
    }

    private JSONObject app(JSONObject a) throws Exception {
        long id = a.getLong("id");
        JSONArray slides = a.getJSONArray("slides");
        StringBuilder covers = new StringBuilder();
        for (int i = 0; i < slides.length(); i++) {
            covers.append(i == 0 ? "" : ",").append(slide(a, slides.getJSONObject(i)));
        }
        return new JSONObject().put("id", id).put("name", a.getString("name")).put("provider", a.getString("provider"))
                .put("desc", a.getString("desc")).put("apk", Shapes.CACHE + "apk/" + a.getString("packageName") + ".apk")
                .put("icon", Shapes.IMG + "icon/app" + id + ".png").put("cover", Shapes.IMG + "slide/app" + id + ".png")
                .put("slides", covers.toString()).put("size", apk(a.getString("packageName") + ".apk").length).put("orderNum", id)
                .put("createTime", 1426580000000L).put("packageName", a.getString("packageName")).put("version", a.getInt("version"));
    }
}
