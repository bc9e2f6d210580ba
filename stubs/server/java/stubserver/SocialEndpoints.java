/*
 * Part of the stand-in server (see StubServer): customers (sign-up by device, nick name,
 * signature, icon, VIP info), follows and fans, feed posts with pictures, praise and comments,
 * messages, the headline (joke) posts and their comments.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialEndpoints implements Endpoints {
    private Store store;
    private Shapes shapes;

    @Override
    public void register(StubServer server) {
        store = server.store;
        shapes = Shapes.of(server);
        // the customer of this id, or of this device, or a new one; nickName renames
        server.on("/mhapi/api/customer/login", r -> {
            JSONObject c = shapes.customerFor(r.num("customerId"), r.str("uuid"));
            if (!r.str("nickName", "").isEmpty()) {
                c.put("nickName", r.str("nickName"));
            }
            c.put("visit", c.optInt("visit") + 1);
            return Reply.ok(shapes.customerJson(c, c.getLong("id")));
        });
        server.on("/mhapi/api/customer/nickName", r -> set(r, "nickName", "昵称已修改"));
        server.on("/mhapi/api/customer/remarks", r -> set(r, "remarks", "签名已修改"));
        server.on("/mhapi/api/customer/icon", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            byte[] file = r.files.get("file");
            if (c == null || file == null || file.length == 0) {
                return Reply.fail(404, "上传失败");
            }
            String path = "upload/icon-" + c.getLong("id") + "-" + store.uploads.size();
            store.uploads.put(path, file);
            c.put("icon", path);
            return Reply.ok(new JSONObject().put("userPic", Shapes.CACHE + path));
        });
        server.on("/upload/*", r -> {
            byte[] b = store.uploads.get("upload" + r.rest);
            return b == null ? new Reply(404, "text/plain", new byte[0]) : Reply.bytes("image/jpeg", b);
        });
        server.on("/mhapi/api/customer/tdc", r -> shapes.customer(r.num("customerId")) == null ? Reply.fail(404, "用户不存在")
                : Reply.ok(new JSONObject().put("url", Shapes.IMG + "tdc/" + r.num("customerId") + ".png")));
        server.on("/mhapi/api/customer/vip", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            if (c == null) {
                return Reply.fail(404, "用户不存在");
            }
            return Reply.ok(new JSONObject().put("price", 10).put("expire", c.optLong("vipExpire"))
                    .put("level", c.getInt("vip")).put("button", c.getInt("vip") > 0 ? "续费会员" : "开通会员")
                    .put("subject", "漫画会员一个月").put("pid", 1).put("customerId", c.getLong("id")));
        });
        // sharing earns the customer a point
        server.on("/mhapi/api/customer/share", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            if (c != null) {
                c.put("point", c.getInt("point") + 1);
            }
            return c == null ? Reply.fail(404, "用户不存在") : Reply.ok(JSONObject.NULL).put("info", "分享成功");
        });

        server.on("/mhapi/api/feed/hot", r -> feeds(store.list("feeds"), r, true));
        server.on("/mhapi/api/feed/follow", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject f : store.list("feeds")) {
                if (shapes.follows(r.num("customerId"), f.getLong("customerId")) || f.getLong("customerId") == r.num("customerId")) {
                    l.add(f);
                }
            }
            return feeds(l, r, false);
        });
        server.on("/mhapi/api/feed/self", r -> feeds(store.where("feeds", "customerId", r.num("customerId")), r, false));
        server.on("/mhapi/api/feed/detail", r -> {
            JSONObject f = store.find("feeds", r.num("mid"));
            if (f == null) {
                return Reply.fail(404, "动态不存在");
            }
            f.put("read", f.optInt("read") + 1);
            return Reply.ok(feedJson(f, r.num("customerId"), true));
        });
        server.on("/mhapi/api/feed/up", r -> {
            JSONObject f = store.find("feeds", r.num("mid"));
            if (f == null) {
                return Reply.fail(404, "动态不存在");
            }
            JSONArray ups = f.getJSONArray("ups");
            if (!Shapes.contains(ups, r.num("customerId"))) {
                ups.put(r.num("customerId"));
            }
            return Reply.ok(new JSONObject().put("upCount", ups.length()));
        });
        server.on("/mhapi/api/feed/sendComment", r -> {
            if (store.find("feeds", r.num("mid")) == null || r.str("content", "").isEmpty()) {
                return Reply.fail(404, "评论失败");
            }
            store.add("feedComments", new JSONObject().put("mid", r.num("mid")).put("customerId", r.num("customerId"))
                    .put("parentId", r.num("parentId")).put("content", r.str("content")).put("time", System.currentTimeMillis())
                    .put("up", 0));
            return Reply.ok(JSONObject.NULL).put("info", "评论成功");
        });
        // a new post, with an uploaded picture, or a forward of post "forward"
        server.on("/mhapi/api/feed/send", r -> {
            if (shapes.customer(r.num("customerId")) == null) {
                return Reply.fail(404, "用户不存在");
            }
            JSONArray pics = new JSONArray();
            for (byte[] file : r.files.values()) {
                String path = "upload/feed-" + store.uploads.size();
                store.uploads.put(path, file);
                pics.put(Shapes.CACHE + path);
            }
            store.add("feeds", new JSONObject().put("customerId", r.num("customerId")).put("content", r.str("content", ""))
                    .put("pics", 0).put("uploads", pics).put("forward", r.num("forward")).put("albumId", r.num("albumId"))
                    .put("time", System.currentTimeMillis()).put("ups", new JSONArray()).put("read", 0).put("top", 0));
            return Reply.ok(JSONObject.NULL).put("info", "发送成功");
        });
        server.on("/mhapi/api/feed/addFollow", r -> {
            long cid = r.num("customerId"), fid = r.num("followId");
            if (shapes.customer(fid) == null || cid == fid) {
                return Reply.fail(404, "关注失败");
            }
            if (!shapes.follows(cid, fid)) {
                store.add("follows", new JSONObject().put("customerId", cid).put("followId", fid));
            }
            return Reply.ok(JSONObject.NULL).put("info", "关注成功");
        });
        server.on("/mhapi/api/feed/cancelFollow", r -> {
            for (JSONObject f : store.where("follows", "customerId", r.num("customerId"))) {
                if (f.getLong("followId") == r.num("followId")) {
                    store.remove("follows", f);
                }
            }
            return Reply.ok(JSONObject.NULL).put("info", "已取消关注");
        });
        server.on("/mhapi/api/feed/follow/user", r -> users(store.where("follows", "customerId", r.num("customerId")), "followId", r));
        server.on("/mhapi/api/feed/fans/user", r -> users(store.where("follows", "followId", r.num("customerId")), "customerId", r));
        server.on("/mhapi/api/feed/recommend/user", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject c : store.list("customers")) {
                if (c.getLong("id") != r.num("customerId") && !shapes.follows(r.num("customerId"), c.getLong("id"))) {
                    l.add(shapes.customerJson(c, r.num("customerId")));
                }
            }
            return Reply.ok(Shapes.page(l, 1, 20));
        });
        server.on("/mhapi/api/feed/search/user", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject c : store.list("customers")) {
                if (c.getString("nickName").contains(r.str("keyWord", "")) && c.getLong("id") != r.num("customerId")) {
                    l.add(shapes.customerJson(c, r.num("customerId")));
                }
            }
            return Reply.ok(Shapes.page(l, 1, 20));
        });

        server.on("/mhapi/api/message/newList", r -> {
            JSONArray out = new JSONArray();
            List<JSONObject> l = store.where("messages", "customerId", r.num("customerId"));
            Collections.reverse(l);
            for (Object o : Store.page(l, r.num("page", 1), 20)) {
                JSONObject m = (JSONObject) o;
                out.put(new JSONObject().put("id", m.getLong("id")).put("customerId", m.getLong("customerId"))
                        .put("subject", m.getString("subject")).put("content", m.getString("content"))
                        .put("relationType", m.getInt("relationType")).put("relationId", m.getLong("relationId"))
                        .put("createTime", String.valueOf(m.getLong("time"))).put("status", m.getInt("status")));
            }
            return Reply.ok(out);
        });
        server.on("/mhapi/api/message/delete", r -> {
            for (JSONObject m : store.where("messages", "customerId", r.num("customerId"))) {
                if (m.getLong("id") == r.num("id")) {
                    store.remove("messages", m);
                    return Reply.ok(JSONObject.NULL).put("info", "已删除");
                }
            }
            return Reply.fail(404, "消息不存在");
        });

        server.on("/mhapi/api/joke/list", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject j : store.list("jokes")) {
                long id = j.getLong("id");
                l.add(new JSONObject().put("id", id).put("title", j.getString("title"))
                        .put("img", Shapes.IMG + "joke/" + id + ".png").put("thumbnails", Shapes.IMG + "joke/" + id + "-s.png")
                        .put("link", j.getString("link")).put("content", j.getString("content"))
                        .put("create_time", j.getLong("time")).put("good", j.getInt("good")).put("isinuse", 1)
                        .put("type", j.getInt("type")).put("keywords", j.getString("keywords"))
                        .put("commentCount", store.where("jokeComments", "jokeId", id).size()).put("style", j.getInt("style")));
            }
            Collections.reverse(l);
            return Reply.ok(Shapes.page(l, r.num("page", 1), r.num("size", 20)));
        });
        server.on("/mhapi/api/joke/up", r -> {
            JSONObject j = store.find("jokes", r.num("jokeId"));
            if (j != null) {
                j.put("good", j.getInt("good") + 1);
            }
            return j == null ? Reply.fail(404, "不存在") : Reply.ok(new JSONObject().put("good", j.getInt("good")));
        });
        server.on("/mhapi/api/joke/comment/list", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject c : store.where("jokeComments", "jokeId", r.num("jokeId"))) {
                if (c.getLong("parentId") == 0) {
                    JSONArray children = new JSONArray();
                    for (JSONObject child : store.where("jokeComments", "parentId", c.getLong("id"))) {
                        children.put(jokeCommentJson(child));
                    }
                    l.add(jokeCommentJson(c).put("childList", children));
                }
            }
            Collections.reverse(l);
            return Reply.ok(Shapes.page(l, r.num("page", 1), r.num("size", 20)));
        });
        server.on("/mhapi/api/joke/comment", r -> {
            if (store.find("jokes", r.num("jokeId")) == null || r.str("comment", "").isEmpty()) {
                return Reply.fail(404, "评论失败");
            }
            store.add("jokeComments", new JSONObject().put("jokeId", r.num("jokeId")).put("customerId", r.num("customerId"))
                    .put("parentId", r.num("parentId")).put("comment", r.str("comment")).put("time", System.currentTimeMillis())
                    .put("good", 0).put("nickName", r.str("nickName", "")));
            return Reply.ok(JSONObject.NULL).put("info", "评论成功");
        });
    }

    private JSONObject set(Request r, String field, String done) throws Exception {
        JSONObject c = shapes.customer(r.num("customerId"));
        String value = r.str(field);
        if (c == null || value == null) {
            return Reply.fail(404, "修改失败");
        }
        c.put(field, value);
        return Reply.ok(shapes.customerJson(c, c.getLong("id"))).put("info", done);
    }

    private JSONObject users(List<JSONObject> follows, String key, Request r) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject f : follows) {
            JSONObject c = shapes.customer(f.getLong(key));
            if (c != null) {
                l.add(shapes.customerJson(c, r.num("customerId")));
            }
        }
        return Reply.ok(Shapes.page(l, r.num("page", 1), r.num("size", 20)));
    }

    /** Newest first; the hot list puts top posts, then the most praised, first. */
    private JSONObject feeds(List<JSONObject> l, Request r, final boolean hot) throws Exception {
        Collections.sort(l, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = hot ? Integer.compare(b.optInt("top"), a.optInt("top")) : 0;
                if (c == 0 && hot) {
                    c = Integer.compare(b.optJSONArray("ups").length(), a.optJSONArray("ups").length());
                }
                return c != 0 ? c : Long.compare(b.optLong("time"), a.optLong("time"));
            }
        });
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject f : l) {
            out.add(feedJson(f, r.num("customerId"), false));
        }
        return Reply.ok(Shapes.page(out, r.num("page", 1), r.num("size", 20)));
    }

    private JSONObject feedJson(JSONObject f, long asking, boolean detail) throws Exception {
        long id = f.getLong("id");
        JSONObject who = shapes.customer(f.getLong("customerId"));
        List<String> pics = new ArrayList<String>();
        for (int i = 1; i <= f.optInt("pics"); i++) {
            pics.add(Shapes.IMG + "feed/" + id + "-" + i + ".png");
        }
        JSONArray uploads = f.optJSONArray("uploads");
        for (int i = 0; uploads != null && i < uploads.length(); i++) {
            pics.add(uploads.getString(i));
        }
        List<String> users = new ArrayList<String>(), icons = new ArrayList<String>();
        JSONArray ups = f.getJSONArray("ups");
        for (int i = 0; i < ups.length(); i++) {
            JSONObject u = shapes.customer(ups.getLong(i));
            if (u != null) {
                users.add(String.valueOf(u.getLong("id")));
                icons.add(shapes.icon(u));
            }
        }
        List<JSONObject> comments = feedComments(id, 0);
        JSONObject album = f.optLong("albumId") > 0 ? shapes.album(f.getLong("albumId")) : null;
        JSONObject j = new JSONObject().put("id", id).put("mid", id).put("userId", f.getLong("customerId"))
                .put("content", f.getString("content")).put("forward", f.optLong("forward"))
                .put("reCount", store.where("feeds", "forward", id).size()).put("upCount", ups.length())
                .put("commentCount", store.where("feedComments", "mid", id).size()).put("readCount", f.optInt("read"))
                .put("status", 1).put("sendTime", f.getLong("time")).put("albumId", f.optLong("albumId"))
                .put("pic", join(pics)).put("updateTime", f.getLong("time")).put("top", f.optInt("top"))
                .put("icon", who == null ? "" : shapes.icon(who)).put("nickName", who == null ? "" : who.getString("nickName"))
                .put("isFollow", shapes.follows(asking, f.getLong("customerId")) ? 1 : 0)
                .put("album", album == null ? JSONObject.NULL : shapes.albumJson(album, asking))
                .put("users", join(users)).put("uicon", join(icons))
                .put("lastComment", comments.isEmpty() ? JSONObject.NULL : commentJson(comments.get(comments.size() - 1)));
        if (detail) {
            JSONArray list = new JSONArray();
            for (JSONObject c : comments) {
                list.put(commentJson(c));
            }
            j.put("msgCommentList", list);
        } else {
            j.put("msgCommentList", JSONObject.NULL);
        }
        return j;
    }

    private List<JSONObject> feedComments(long mid, long parentId) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject c : store.where("feedComments", "mid", mid)) {
            if (c.getLong("parentId") == parentId) {
                l.add(c);
            }
        }
        return l;
    }

    private JSONObject commentJson(JSONObject c) throws Exception {
        JSONObject who = shapes.customer(c.getLong("customerId"));
        List<JSONObject> replies = feedComments(c.getLong("mid"), c.getLong("id"));
        JSONArray children = new JSONArray();
        for (JSONObject reply : replies) {
            children.put(commentJson(reply));
        }
        return new JSONObject().put("id", c.getLong("id")).put("userId", c.getLong("customerId"))
                .put("content", c.getString("content")).put("mid", c.getLong("mid")).put("parentId", c.getLong("parentId"))
                .put("ParentId", c.getLong("parentId")).put("status", 1).put("upCount", c.optInt("up"))
                .put("commentTime", c.getLong("time")).put("icon", who == null ? "" : shapes.icon(who))
                .put("nickName", who == null ? "" : who.getString("nickName")).put("replay", replies.size())
                .put("vip", who == null ? 0 : who.getInt("vip"))
                .put("authorId", store.where("albums", "authorId", c.getLong("customerId")).isEmpty() ? "" : String.valueOf(c.getLong("customerId")))
                .put("msgCommentList", replies.isEmpty() ? JSONObject.NULL : children);
    }

    private JSONObject jokeCommentJson(JSONObject c) throws Exception {
        JSONObject who = shapes.customer(c.getLong("customerId"));
        return new JSONObject().put("id", c.getLong("id")).put("customerId", c.getLong("customerId"))
                .put("jokeId", c.getLong("jokeId")).put("comment", c.getString("comment")).put("customerIp", "")
                .put("createTime", c.getLong("time"))
                .put("nickName", who == null ? c.optString("nickName") : who.getString("nickName"))
                .put("customerPic", who == null ? "" : shapes.icon(who)).put("good", c.getInt("good"))
                .put("parentId", c.getLong("parentId")).put("vip", who == null ? 0 : who.getInt("vip"));
    }

    private static String join(List<String> l) {
        StringBuilder b = new StringBuilder();
        for (String s : l) {
            b.append(b.length() == 0 ? "" : ",").append(s);
        }
        return b.toString();
    }
}
