/*
 * Part of the stand-in server (see StubServer): the records of the Store in the JSON forms that
 * the app's parsing code reads (albums, episodes, customers), computed for the asking customer.
 */
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Shapes {
    public static final String CACHE = "http://cache.comicreader.example/";
    public static final String IMG = CACHE + "img/";

    private final Store store;

    Shapes(Store store) {
        this.store = store;
    }

    public static Shapes of(StubServer server) {
        return new Shapes(server.store);
    }

    public JSONObject album(long id) throws Exception {
        return store.find("albums", id);
    }

    public List<JSONObject> episodes(JSONObject album) throws Exception {
        JSONArray a = album.getJSONArray("episodes");
        List<JSONObject> l = new java.util.ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    /** The album that holds the episode, or null. */
    public JSONObject albumOfEpisode(long episodeId) throws Exception {
        for (JSONObject a : store.list("albums")) {
            for (JSONObject e : episodes(a)) {
                if (e.getLong("id") == episodeId) {
                    return a;
                }
            }
        }
        return null;
    }

    public JSONObject episode(JSONObject album, long episodeId) throws Exception {
        for (JSONObject e : episodes(album)) {
            if (e.getLong("id") == episodeId) {
                return e;
            }
        }
        return null;
    }

    public JSONObject customer(long id) throws Exception {
        return store.find("customers", id);
    }

    /** The customer with this id, else the one of this device (uuid), else a new one for it. */
    public JSONObject customerFor(long customerId, String uuid) throws Exception {
        JSONObject c = customer(customerId);
        if (c == null && uuid != null && !uuid.isEmpty() && !store.where("customers", "uuid", uuid).isEmpty()) {
            c = store.where("customers", "uuid", uuid).get(0);
        }
        if (c == null) {
            c = store.add("customers", new JSONObject().put("name", "").put("passwd", "").put("remarks", "")
                    .put("vip", 0).put("point", 0).put("qubi", 0).put("uuid", uuid == null ? "" : uuid).put("visit", 0));
            c.put("nickName", "读者" + c.getLong("id"));
        }
        return c;
    }

    public boolean isVip(long customerId) throws Exception {
        JSONObject c = customer(customerId);
        return c != null && c.optInt("vip") > 0;
    }

    /** A customer may read an episode that is free (of a VIP album: for VIPs) or that they unlocked. */
    public boolean unlocked(JSONObject album, JSONObject episode, long customerId) throws Exception {
        JSONObject c = customer(customerId);
        if (c != null && contains(c.optJSONArray("unlocked"), episode.getLong("id"))) {
            return true;
        }
        return episode.getInt("price") == 0 && (album.getInt("authRank") == 0 || isVip(customerId));
    }

    public void unlock(long customerId, long episodeId) throws Exception {
        JSONObject c = customer(customerId);
        JSONArray u = c.optJSONArray("unlocked");
        if (u == null) {
            c.put("unlocked", u = new JSONArray());
        }
        u.put(episodeId);
    }

    public static boolean contains(JSONArray a, long value) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.getLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    public boolean allUnlocked(JSONObject album, long customerId) throws Exception {
        for (JSONObject e : episodes(album)) {
            if (!unlocked(album, e, customerId)) {
                return false;
            }
        }
        return true;
    }

    public String cover(long albumId) {
        return IMG + "cover/" + albumId + ".png";
    }

    public String icon(JSONObject customer) throws Exception {
        return customer.has("icon") ? CACHE + customer.getString("icon") : IMG + "icon/" + customer.getLong("id") + ".png";
    }

    public int fans(long customerId) throws Exception {
        return store.where("follows", "followId", customerId).size();
    }

    public boolean follows(long customerId, long followId) throws Exception {
        for (JSONObject f : store.where("follows", "customerId", customerId)) {
            if (f.getLong("followId") == followId) {
                return true;
            }
        }
        return false;
    }

    public boolean collected(long customerId, long albumId) throws Exception {
        for (JSONObject c : store.where("collects", "customerId", customerId)) {
            if (c.getLong("albumId") == albumId) {
                return true;
            }
        }
        return false;
    }

    /** An album as AlbumEntity.parseAlbumEntity and LoadData read it. */
    public JSONObject albumJson(JSONObject a, long customerId) throws Exception {
        long id = a.getLong("id");
        JSONObject category = store.find("categories", a.getLong("categoryId"));
        JSONObject author = customer(a.getLong("authorId"));
        int auth = allUnlocked(a, customerId) ? 1 : 0;
        return new JSONObject().put("albumId", id).put("id", id).put("name", a.getString("name"))
                .put("author", a.getString("author"))
                .put("authorName", author != null ? author.getString("nickName") : a.getString("author"))
                .put("authorFans", fans(a.getLong("authorId"))).put("authRank", a.getInt("authRank"))
                .put("buyNum", a.getLong("buyNum")).put("collectNum", store.where("collects", "albumId", id).size())
                .put("commentNum", store.where("comments", "albumId", id).size()).put("coverPic", cover(id))
                .put("pic", cover(id)).put("descriptions", a.getString("descriptions")).put("downNum", a.getInt("downNum"))
                .put("isInuse", 1).put("isShelves", 1).put("keywords", a.getString("keywords"))
                .put("label", category.getString("name")).put("market", "6").put("operator", "漫画工场")
                .put("popular", a.getLong("popular")).put("price", a.getInt("price"))
                .put("pricePackage", a.getInt("price") * episodes(a).size()).put("discount", 1.0)
                .put("shelvesTime", a.getLong("shelvesTime")).put("star", a.getInt("star"))
                .put("status", a.getInt("status")).put("title", a.getString("title"))
                .put("type", a.getLong("categoryId")).put("updateSize", episodes(a).size())
                .put("updateTime", a.getLong("updateTime")).put("upNum", a.getInt("upNum"))
                .put("auth", auth).put("album_auth_status", auth);
    }

    /**
     * An episode as EpisodeEntity.parseEpisodeEntity reads it; url is its archive. unLock is 1 when
     * unlocked, else the seed's (2: the server's purchase check decides) or 0 (to be bought).
     */
    public JSONObject episodeJson(JSONObject a, JSONObject e, long customerId) throws Exception {
        long eid = e.getLong("id");
        return new JSONObject().put("albumId", a.getLong("id")).put("habit", 0).put("id", eid).put("workId", eid)
                .put("name", e.getString("name")).put("onlineUrl", CACHE + "online/" + eid + "/")
                .put("orderNumber", episodes(a).indexOf(e) + 1).put("page", e.getInt("pages"))
                .put("price", e.getInt("price")).put("size", ArchiveEndpoints.zip(e).length).put("type", 1)
                .put("workType", e.optInt("workType", 1)).put("url", CACHE + "zip/" + eid + ".zip")
                .put("unLock", unlocked(a, e, customerId) ? 1 : e.optInt("unLock", 0));
    }

    /** A customer as entity.User.parseJsonObject and the friend lists read them. */
    public JSONObject customerJson(JSONObject c, long askingId) throws Exception {
        long id = c.getLong("id");
        int messages = store.where("messages", "customerId", id).size();
        return new JSONObject().put("id", id).put("customerId", id).put("uuid", c.optString("uuid"))
                .put("remarks", c.getString("remarks")).put("phoneNumber", c.getString("name"))
                .put("nickName", c.getString("nickName")).put("userPic", icon(c)).put("icon", icon(c))
                .put("point", c.getInt("point")).put("vip", c.getInt("vip")).put("fansNum", fans(id))
                .put("followNum", store.where("follows", "customerId", id).size())
                .put("isFollow", follows(askingId, id) ? 1 : 0).put("token", "t" + id)
                .put("pointToday", 0).put("pointTotal", c.getInt("point")).put("inviteCode", "R" + id)
                .put("experience", c.optInt("visit")).put("visit", c.optInt("visit")).put("sheifStatus", 0)
                .put("messageStatus", messages).put("meStatus", new JSONObject().put("total", messages).put("sm", messages).toString())
                .put("myMessageList", "").put("authorId", store.where("albums", "authorId", id).isEmpty() ? JSONObject.NULL : String.valueOf(id))
                .put("qubi", c.getInt("qubi"));
    }

    /** A list page: {list, next, total}. */
    public static JSONObject page(List<?> all, long page, long size) throws Exception {
        List<?> p = Store.page(all, page, size);
        return new JSONObject().put("list", new JSONArray(p)).put("next", page * size < all.size() ? 1 : 0)
                .put("total", all.size());
    }
}
