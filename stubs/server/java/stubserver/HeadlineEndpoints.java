/*
 * Part of the stand-in server (see StubServer): the headlines (jokes) of the older headline
 * screens, their praise and their comments with replies.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeadlineEndpoints implements Endpoints {

    @Override
    public void register(final StubServer server) {
        final Store store = server.store;
        // newest first, each with its number of comments
        server.on("/mhapi/api/joke/list", r -> {
            List<JSONObject> jokes = new ArrayList<JSONObject>(store.list("jokes"));
            Collections.reverse(jokes);
            JSONArray list = new JSONArray();
            for (JSONObject j : Store.page(jokes, r.num("page", 1), r.num("size", 20))) {
                list.put(new JSONObject(j.toString()).put("commentCount", store.where("jokeComments", "jokeId", j.get("id")).size()));
            }
            return Reply.ok(new JSONObject().put("list", list));
        });
        server.on("/mhapi/api/joke/up", r -> {
            JSONObject j = store.find("jokes", r.num("jokeId"));
            if (j == null) {
                return Reply.fail(102, "头条不存在");
            }
            j.put("good", j.optInt("good") + 1);
            return Reply.ok(j.getInt("good"));
        });
        // the comments on a joke (parentId 0), newest first, each with its replies
        server.on("/mhapi/api/joke/comment/list", r -> {
            List<JSONObject> all = store.where("jokeComments", "jokeId", r.num("jokeId"));
            List<JSONObject> top = new ArrayList<JSONObject>();
            for (JSONObject c : all) {
                if (c.optLong("parentId") == 0) {
                    top.add(0, c);
                }
            }
            JSONArray list = new JSONArray();
            for (JSONObject c : Store.page(top, r.num("page", 1), r.num("size", 20))) {
                JSONArray replies = new JSONArray();
                for (JSONObject reply : all) {
                    if (reply.optLong("parentId") == c.getLong("id")) {
                        replies.put(reply);
                    }
                }
                list.put(new JSONObject(c.toString()).put("childList", replies));
            }
            return Reply.ok(new JSONObject().put("list", list));
        });
        server.on("/mhapi/api/joke/comment", r -> {
            if (store.find("jokes", r.num("jokeId")) == null || r.str("comment", "").trim().isEmpty()) {
                return Reply.fail(102, "评论失败");
            }
            return Reply.ok(store.add("jokeComments", new JSONObject()
                    .put("jokeId", r.num("jokeId")).put("parentId", r.num("parentId"))
                    .put("customerId", r.num("customerId")).put("nickName", r.str("nickName", ""))
                    .put("comment", r.str("comment")).put("customerIp", "").put("customerPic", "")
                    .put("good", 0).put("vip", 0).put("createTime", System.currentTimeMillis())));
        });
    }
}
