/*
 * Part of the stand-in server (see StubServer): albums, episodes, lists, categories, columns,
 * zones, search, recommendations, album comments and praise, collections; both the current
 * API and the one that the older screens call.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumEndpoints implements Endpoints {
    private Store store;
    private Shapes shapes;

    @Override
    public void register(StubServer server) {
        store = server.store;
        shapes = Shapes.of(server);
        server.on("/mhapi/api/list/hot", r -> listWithSpread(sorted("popular"), r));
        server.on("/mhapi/api/list/last", r -> listWithSpread(sorted("updateTime"), r));
        server.on("/mhapi/api/list/search", r -> {
            List<JSONObject> found = search(r.str("keyWord", ""), r.num("categoryId", -1));
            long from = r.num("startIndex"), size = r.num("size", 20);
            List<JSONObject> l = albumsJson(found.subList((int) Math.min(from, found.size()),
                    (int) Math.min(from + size, found.size())), r.num("customerId"));
            return Reply.ok(new JSONObject().put("list", new JSONArray(l)).put("next", from + size < found.size() ? 1 : 0));
        });
        server.on("/mhapi/api/category/all/v2", r -> {
            JSONObject data = new JSONObject().put("category", categories()).put("keywords", store.all("keywords"));
            return Reply.ok(data).put("baseUrl", Shapes.IMG);
        });
        server.on("/mhapi/api/recommend", r -> {
            JSONArray columns = new JSONArray();
            for (JSONObject c : store.list("columns")) {
                columns.put(column(c));
            }
            return Reply.ok(new JSONObject().put("sliders", sliders()).put("columns", columns)
                    .put("customer", customer(r))).put("baseUrl", Shapes.IMG);
        });
        server.on("/mhapi/api/recommend/page", r -> {
            JSONArray albums = new JSONArray();
            for (Object a : Store.page(sorted("popular"), r.num("page", 1), r.num("size", 20))) {
                albums.put(shapes.albumJson((JSONObject) a, r.num("customerId")));
            }
            return Reply.ok(new JSONObject().put("sliders", sliders()).put("albums", albums).put("customer", customer(r)))
                    .put("baseUrl", Shapes.IMG);
        });
        server.on("/mhapi/api/column/more", r -> {
            JSONObject c = store.find("columns", r.num("columnId"));
            return c == null ? Reply.fail(404, "栏目不存在")
                    : Reply.ok(Shapes.page(albumsJson(byIds(c.getJSONArray("albums")), r.num("customerId")), r.num("page", 1), r.num("size", 20)));
        });
        server.on("/mhapi/api/zone/detail", r -> {
            JSONObject z = store.find("zones", r.num("zoneId"));
            if (z == null) {
                return Reply.fail(404, "专区不存在");
            }
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject a : byIds(z.getJSONArray("albums"))) {
                l.add(new JSONObject().put("albumDto", shapes.albumJson(a, 0)));
            }
            JSONObject data = Shapes.page(l, r.num("page", 1), r.num("size", 20));
            return Reply.ok(data.put("object", new JSONObject().put("id", z.getLong("id")).put("name", z.getString("name"))
                    .put("descriptions", z.getString("descriptions")).put("pic1", zonePic(z))
                    .put("type", z.getInt("type")).put("url", "")));
        });
        server.on("/mhapi/api/album/detail", r -> {
            JSONObject a = shapes.album(r.num("albumId"));
            if (a == null) {
                return Reply.fail(404, "漫画不存在");
            }
            a.put("popular", a.getLong("popular") + 1);
            JSONArray list = new JSONArray();
            for (JSONObject e : shapes.episodes(a)) {
                list.put(shapes.episodeJson(a, e, r.num("customerId")));
            }
            return Reply.ok(new JSONObject().put("object", shapes.albumJson(a, r.num("customerId"))).put("list", list));
        });
        // may the customer have the whole album: 317 a VIP album; while any episode is locked,
        // 316 not enough points for it, 318 the points would unlock it (spent only on request)
        server.on("/mhapi/api/album/check/auth", r -> {
            JSONObject a = shapes.album(r.num("albumId"));
            long cid = r.num("customerId");
            if (a == null) {
                return Reply.fail(404, "漫画不存在");
            }
            if (a.getInt("authRank") > 0 && !shapes.isVip(cid)) {
                return Reply.fail(317, "会员才能阅读");
            }
            if (!shapes.allUnlocked(a, cid)) {
                return points(cid) < pointPrice(a) ? Reply.fail(316, "积分不足")
                        : Reply.fail(318, "可用" + pointPrice(a) + "积分解锁本漫画");
            }
            return Reply.ok(JSONObject.NULL);
        });
        // unlocks the whole album with the customer's points
        server.on("/mhapi/api/album", r -> {
            JSONObject a = shapes.album(r.num("albumId"));
            JSONObject c = shapes.customer(r.num("customerId"));
            if (a == null || c == null) {
                return Reply.fail(404, "用户或漫画不存在").put("data", new JSONObject().put("point", 0));
            }
            int cost = pointPrice(a);
            if (c.getInt("point") < cost) {
                return Reply.fail(316, "积分不足").put("data", new JSONObject().put("point", c.getInt("point")));
            }
            c.put("point", c.getInt("point") - cost);
            for (JSONObject e : shapes.episodes(a)) {
                if (!shapes.unlocked(a, e, c.getLong("id"))) {
                    shapes.unlock(c.getLong("id"), e.getLong("id"));
                }
            }
            return Reply.ok(new JSONObject().put("point", c.getInt("point"))).put("info", "解锁成功");
        });
        // the current and the older form: {"data"... first, with code and info
        server.on("/mhapi/api/album/collect", r -> {
            long cid = r.num("customerId");
            for (String id : r.str("albumIds", "").split(",")) {
                if (id.trim().isEmpty() || shapes.album(Long.parseLong(id.trim())) == null) {
                    continue;
                }
                long aid = Long.parseLong(id.trim());
                boolean has = shapes.collected(cid, aid);
                if (r.num("type") == 1 && !has) {
                    store.add("collects", new JSONObject().put("customerId", cid).put("albumId", aid));
                } else if (r.num("type") == 0 && has) {
                    for (JSONObject c : store.where("collects", "customerId", cid)) {
                        if (c.getLong("albumId") == aid) {
                            store.remove("collects", c);
                        }
                    }
                }
            }
            return new JSONObject().put("data", JSONObject.NULL).put("code", 101)
                    .put("info", r.num("type") == 1 ? "收藏成功" : "已取消收藏");
        });
        server.on("/mhapi/api/album/collect/get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject c : store.where("collects", "customerId", r.num("customerId"))) {
                l.add(shapes.albumJson(shapes.album(c.getLong("albumId")), r.num("customerId")));
            }
            Collections.reverse(l);
            return Reply.ok(Shapes.page(l, r.num("page", 1), r.num("size", 100)));
        });
        server.on("/mhapi/api/album/unlock/list", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            java.util.Set<JSONObject> bought = new java.util.LinkedHashSet<JSONObject>();
            JSONObject c = shapes.customer(r.num("customerId"));
            JSONArray u = c == null ? null : c.optJSONArray("unlocked");
            for (int i = 0; u != null && i < u.length(); i++) {
                bought.add(shapes.albumOfEpisode(u.getLong(i)));
            }
            for (JSONObject a : bought) {
                l.add(shapes.albumJson(a, c.getLong("id")));
            }
            return Reply.ok(Shapes.page(l, 1, 100));
        });
        server.on("/mhapi/api/album/comicdown", r -> {
            JSONObject a = shapes.album(r.num("albumId"));
            if (a != null) {
                a.put("buyNum", a.getLong("buyNum") + 1);
            }
            return a == null ? Reply.fail(404, "漫画不存在") : Reply.ok(JSONObject.NULL);
        });
        server.on("/mhapi/api/album/up", r -> {
            JSONObject a = shapes.album(r.num("albumId"));
            if (a != null) {
                a.put("upNum", a.getInt("upNum") + 1);
            }
            return a == null ? Reply.fail(404, "漫画不存在") : Reply.ok(new JSONObject().put("upNum", a.getInt("upNum")));
        });
        server.on("/mhapi/api/album/author/list", r ->
                Reply.ok(Shapes.page(albumsJson(store.where("albums", "authorId", r.num("authorId")), r.num("customerId")),
                        r.num("page", 1), r.num("size", 20))));
        server.on("/mhapi/api/album/post/list", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject c : comments(r.num("albumId"), 0)) {
                JSONArray children = new JSONArray();
                for (JSONObject child : comments(r.num("albumId"), c.getLong("id"))) {
                    children.put(postJson(child));
                }
                l.add(postJson(c).put("childList", children));
            }
            return Reply.ok(Shapes.page(l, r.num("page", 1), r.num("size", 20)));
        });
        server.on("/mhapi/api/album/post", r -> {
            if (shapes.album(r.num("albumId")) == null || r.str("comment", "").isEmpty()) {
                return Reply.fail(404, "评论失败");
            }
            JSONObject c = store.add("comments", new JSONObject().put("albumId", r.num("albumId"))
                    .put("customerId", r.num("customerId")).put("parentId", r.num("parentId"))
                    .put("comment", r.str("comment")).put("star", r.num("star")).put("time", System.currentTimeMillis())
                    .put("good", 0));
            return Reply.ok(postJson(c)).put("info", "评论成功");
        });

        // the older screens' API: {"data": ...}, or {"info": {"code", "info"}} for an error
        server.on("/mhapi/api/album/page", r -> {
            JSONObject a = shapes.album(r.num("albumId"));
            if (a == null) {
                return oldError(404, "漫画不存在");
            }
            long cid = r.num("customerId");
            JSONArray works = new JSONArray();
            List<JSONObject> eps = shapes.episodes(a);
            for (Object o : Store.page(eps, r.num("pageIndex", 1), r.num("pageSize", 20))) {
                JSONObject e = (JSONObject) o;
                works.put(new JSONObject().put("workId", e.getLong("id")).put("albumId", a.getLong("id"))
                        .put("size", ArchiveEndpoints.zip(e).length).put("page", e.getInt("pages"))
                        .put("price", shapes.unlocked(a, e, cid) ? 0 : e.getInt("price"))
                        .put("orderNumber", eps.indexOf(e) + 1));
            }
            JSONObject album = new JSONObject().put("albumId", a.getLong("id")).put("author", a.getString("author"))
                    .put("coverPic", shapes.cover(a.getLong("id"))).put("operator", "漫画工场")
                    .put("descriptions", a.getString("descriptions")).put("downNum", a.getInt("downNum"))
                    .put("name", a.getString("name")).put("popular", a.getLong("popular")).put("upNum", a.getInt("upNum"));
            return old(new JSONObject().put("album", album).put("total", eps.size())
                    .put("postCommentTotal", store.where("comments", "albumId", a.getLong("id")).size()).put("works", works));
        });
        // commentId 0: the newest 20; direction 0: those newer than commentId; 1: older ones
        server.on("/mhapi/api/album/comment/list", r -> {
            List<JSONObject> all = comments(r.num("albumId"), -1);
            Collections.reverse(all);
            long from = r.num("commentId");
            JSONArray out = new JSONArray();
            for (JSONObject c : all) {
                long id = c.getLong("id");
                if (out.length() < 20 && (from == 0 || (r.num("direction") == 1 ? id < from : id > from))) {
                    out.put(oldCommentJson(c));
                }
            }
            return old(new JSONObject().put("comment", out));
        });
        server.on("/mhapi/api/album/comment/add", r -> {
            if (shapes.album(r.num("albumId")) == null || r.str("comment", "").isEmpty()) {
                return oldError(404, "评论失败");
            }
            JSONObject c = store.add("comments", new JSONObject().put("albumId", r.num("albumId"))
                    .put("customerId", r.num("customerId")).put("parentId", r.num("parentId"))
                    .put("comment", r.str("comment")).put("star", 0).put("time", System.currentTimeMillis())
                    .put("good", 0).put("customerIp", r.str("customerIp", "")));
            return old(oldCommentJson(c));
        });
        server.on("/mhapi/api/album/upOrDown", r -> {
            JSONObject a = shapes.album(r.num("albumId"));
            if (a == null) {
                return oldError(404, "漫画不存在");
            }
            String key = r.num("type") == 1 ? "upNum" : "downNum";
            a.put(key, a.getInt(key) + 1);
            return old(new JSONObject().put("upNum", a.getInt("upNum")).put("downNum", a.getInt("downNum")));
        });
        server.on("/mhapi/api/category/all", r -> old(categories()));
        server.on("/mhapi/api/list/newest", r -> old(new JSONObject().put("album", oldAlbums(sorted("updateTime"), r))));
        server.on("/mhapi/api/list/ranking", r -> old(new JSONObject().put("album", oldAlbums(sorted("popular"), r))));
        server.on("/mhapi/api/recommend/old", r -> {
            JSONArray slides = new JSONArray(), albums = new JSONArray();
            for (JSONObject s : store.list("sliders")) {
                slides.put(new JSONObject().put("albumId", s.getLong("albumId")).put("pic", Shapes.IMG + "slide/" + s.getLong("id") + ".png")
                        .put("name", s.getString("name")).put("title", s.getString("title")));
            }
            for (JSONObject a : sorted("popular")) {
                albums.put(new JSONObject().put("albumId", a.getLong("id")).put("pic", shapes.cover(a.getLong("id")))
                        .put("name", a.getString("name")).put("title", a.getString("title")));
            }
            return old(new JSONObject().put("slides", slides).put("albums", albums).put("customer", customer(r)));
        });
    }

    private JSONObject customer(Request r) throws Exception {
        return shapes.customerJson(shapes.customerFor(r.num("customerId"), r.str("uuid")), r.num("customerId"));
    }

    private int points(long customerId) throws Exception {
        JSONObject c = shapes.customer(customerId);
        return c == null ? 0 : c.getInt("point");
    }

    /** The points that unlock a priced album: ten for each unit of its price. */
    private int pointPrice(JSONObject a) throws Exception {
        return a.getInt("price") * 10;
    }

    static JSONObject old(Object data) throws Exception {
        return new JSONObject().put("data", data);
    }

    static JSONObject oldError(int code, String info) throws Exception {
        return new JSONObject().put("info", new JSONObject().put("code", code).put("info", info));
    }

    private JSONArray oldAlbums(List<JSONObject> all, Request r) throws Exception {
        JSONArray out = new JSONArray();
        long from = r.num("startIndex"), size = r.num("size", 20);
        for (int i = (int) from; i < all.size() && i < from + size; i++) {
            JSONObject a = all.get(i);
            out.put(new JSONObject().put("albumId", a.getLong("id")).put("name", a.getString("name"))
                    .put("title", a.getString("title")).put("coverPic", shapes.cover(a.getLong("id")))
                    .put("updateSize", shapes.episodes(a).size()).put("updateTime", a.getLong("updateTime"))
                    .put("operator", "漫画工场").put("popular", a.getLong("popular")).put("status", a.getInt("status")));
        }
        return out;
    }

    private JSONObject oldCommentJson(JSONObject c) throws Exception {
        JSONObject who = shapes.customer(c.getLong("customerId"));
        String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(c.getLong("time")));
        return new JSONObject().put("id", c.getLong("id")).put("comment", c.getString("comment"))
                .put("customerIp", c.optString("customerIp", who == null ? "" : who.getString("nickName")))
                .put("nickName", who == null ? c.optString("customerIp") : who.getString("nickName"))
                .put("postTime", time).put("dateTime", String.valueOf(c.getLong("time")));
    }

    private JSONObject postJson(JSONObject c) throws Exception {
        JSONObject who = shapes.customer(c.getLong("customerId"));
        JSONObject a = shapes.album(c.getLong("albumId"));
        List<JSONObject> replies = comments(c.getLong("albumId"), c.getLong("id"));
        return new JSONObject().put("id", c.getLong("id")).put("customerId", c.getLong("customerId"))
                .put("parentId", c.getLong("parentId")).put("albumId", c.getLong("albumId"))
                .put("comment", c.getString("comment")).put("customerIp", "").put("dateTime", c.getLong("time"))
                .put("nickName", who == null ? "游客" : who.getString("nickName")).put("replay", replies.size())
                .put("replayTime", replies.isEmpty() ? c.getLong("time") : replies.get(replies.size() - 1).getLong("time"))
                .put("albumName", a.getString("name")).put("good", c.optInt("good"))
                .put("userPic", who == null ? "" : shapes.icon(who)).put("vip", who == null ? 0 : who.getInt("vip"))
                .put("star", c.optInt("star"));
    }

    /** The album's comments under parentId (-1: all), oldest first. */
    private List<JSONObject> comments(long albumId, long parentId) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject c : store.where("comments", "albumId", albumId)) {
            if (parentId < 0 || c.getLong("parentId") == parentId) {
                l.add(c);
            }
        }
        return l;
    }

    private JSONArray categories() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : store.list("categories")) {
            out.put(new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name"))
                    .put("label", c.getString("label")).put("pic", Shapes.IMG + "category/" + c.getLong("id") + ".png"));
        }
        return out;
    }

    private JSONArray sliders() throws Exception {
        JSONArray out = new JSONArray();
        int i = 0;
        for (JSONObject s : store.list("sliders")) {
            out.put(new JSONObject().put("id", s.getLong("id")).put("albumId", s.getLong("albumId"))
                    .put("pic", Shapes.IMG + "slide/" + s.getLong("id") + ".png").put("name", s.getString("name"))
                    .put("title", s.getString("title")).put("orderIndex", i++).put("status", 1)
                    .put("type", s.getInt("type")).put("url", s.getString("url")).put("appId", s.getLong("appId")));
        }
        return out;
    }

    private JSONObject column(JSONObject c) throws Exception {
        JSONArray contents = new JSONArray();
        int i = 0;
        for (JSONObject a : byIds(c.getJSONArray("albums"))) {
            contents.put(entry(c, i++, 2, a, shapes.cover(a.getLong("id")), shapes.episodes(a).size()));
        }
        // then the zones (type 1), which open the zone screen
        JSONArray zones = c.optJSONArray("zones");
        for (int k = 0; zones != null && k < zones.length(); k++) {
            JSONObject z = store.find("zones", zones.getLong(k));
            contents.put(entry(c, i++, 1, z, zonePic(z), z.getJSONArray("albums").length()));
        }
        return new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")).put("type", c.getInt("type"))
                .put("orderIndex", c.getLong("id")).put("createTime", 1420070400000L).put("descriptions", c.getString("descriptions"))
                .put("isInuse", 1).put("isShelves", 1).put("operator", "漫画工场").put("shelvesTime", 1420070400000L)
                .put("updateTime", "2015-03-17").put("style", c.getInt("style")).put("contents", contents);
    }

    /** The column's i-th entry: an album (type 2) or a zone (type 1) as its target. */
    private static JSONObject entry(JSONObject column, int i, int type, JSONObject target, String pic, int updateSize)
            throws Exception {
        return new JSONObject().put("columnId", column.getLong("id")).put("id", i + 1).put("isInuse", 1)
                .put("orderIndex", i).put("pic", pic).put("targetId", target.getLong("id"))
                .put("type", type).put("name", target.getString("name")).put("updateSize", updateSize);
    }

    private static String zonePic(JSONObject zone) throws Exception {
        return Shapes.IMG + "slide/zone" + zone.getLong("id") + ".png";
    }

    private List<JSONObject> byIds(JSONArray ids) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject a = shapes.album(ids.getLong(i));
            if (a != null) {
                l.add(a);
            }
        }
        return l;
    }

    private List<JSONObject> sorted(final String key) throws Exception {
        List<JSONObject> l = store.list("albums");
        Collections.sort(l, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong(key), a.optLong(key));
            }
        });
        return l;
    }

    /** Matches the name, author, title, keywords, category, or 完结 / 连载 for the status. */
    private List<JSONObject> search(String word, long categoryId) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject a : store.list("albums")) {
            JSONObject category = store.find("categories", a.getLong("categoryId"));
            String text = a.getString("name") + " " + a.getString("author") + " " + a.getString("title") + " "
                    + a.getString("keywords") + " " + category.getString("name") + " " + (a.getInt("status") == 1 ? "完结" : "连载");
            if ((categoryId <= 0 || a.getLong("categoryId") == categoryId) && text.contains(word.trim())) {
                l.add(a);
            }
        }
        return l;
    }

    private List<JSONObject> albumsJson(List<JSONObject> albums, long customerId) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject a : albums) {
            l.add(shapes.albumJson(a, customerId));
        }
        return l;
    }

    /** Page 1 begins with the albums marked hot, as "spread"; the rest is the list. */
    private JSONObject listWithSpread(List<JSONObject> all, Request r) throws Exception {
        JSONArray spread = new JSONArray();
        List<JSONObject> rest = new ArrayList<JSONObject>();
        for (JSONObject a : all) {
            if (a.optInt("hot") == 1) {
                spread.put(shapes.albumJson(a, r.num("customerId")));
            } else {
                rest.add(shapes.albumJson(a, r.num("customerId")));
            }
        }
        JSONObject data = Shapes.page(rest, r.num("page", 1), r.num("size", 20));
        return Reply.ok(r.num("page", 1) == 1 ? data.put("spread", spread) : data);
    }
}
