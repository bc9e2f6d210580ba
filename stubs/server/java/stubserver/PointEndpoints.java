/*
 * Part of the stand-in server (see StubServer): tasks and points (progress counted from the
 * state, drawing a task's points, exchanging points), the red-packet pages and feedback.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointEndpoints implements Endpoints {
    private Store store;
    private Shapes shapes;

    @Override
    public void register(StubServer server) {
        store = server.store;
        shapes = Shapes.of(server);
        server.on("/mhapi/api/task/list", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            if (c == null) {
                return Reply.fail(404, "用户不存在");
            }
            JSONArray exchange = new JSONArray(), daily = new JSONArray(), common = new JSONArray();
            for (JSONObject e : store.list("exchanges")) {
                exchange.put(new JSONObject().put("pid", e.getLong("id")).put("name", e.getString("name"))
                        .put("point", e.getInt("point")).put("description", e.getString("description")).put("isInuse", 1));
            }
            for (JSONObject t : store.list("tasks")) {
                int done = Math.min(progress(c, t), t.getInt("value"));
                (t.getInt("type") == 1 ? daily : common).put(new JSONObject().put("taskId", t.getLong("id"))
                        .put("name", t.getString("name")).put("description", t.getString("description"))
                        .put("value", t.getInt("value")).put("type", t.getInt("type")).put("point", t.getInt("point"))
                        .put("status", done >= t.getInt("value") ? 1 : 0).put("csc", done)
                        .put("draw", Shapes.contains(c.optJSONArray("drawn"), t.getLong("id")) ? 1 : 0).put("diff", t.getInt("type")));
            }
            return Reply.ok(new JSONObject().put("exchangeList", exchange).put("dailyList", daily).put("commonList", common));
        });
        // a finished task's points, once
        server.on("/mhapi/api/task/draw", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            JSONObject t = store.find("tasks", r.num("taskId"));
            if (c == null || t == null) {
                return Reply.fail(404, "任务不存在");
            }
            if (Shapes.contains(c.optJSONArray("drawn"), t.getLong("id"))) {
                return Reply.fail(402, "已经领取过了");
            }
            if (progress(c, t) < t.getInt("value")) {
                return Reply.fail(403, "任务还没有完成");
            }
            if (!c.has("drawn")) {
                c.put("drawn", new JSONArray());
            }
            c.getJSONArray("drawn").put(t.getLong("id"));
            c.put("point", c.getInt("point") + t.getInt("point"));
            return Reply.ok(new JSONObject().put("point", c.getInt("point"))).put("info", "领取成功");
        });
        // points for a VIP period
        server.on("/mhapi/api/task/point/exchange", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            JSONObject e = store.find("exchanges", r.num("pId"));
            if (c == null || e == null) {
                return Reply.fail(404, "兑换失败");
            }
            if (c.getInt("point") < e.getInt("point")) {
                return Reply.fail(316, "积分不足");
            }
            c.put("point", c.getInt("point") - e.getInt("point"));
            long from = Math.max(System.currentTimeMillis(), c.optLong("vipExpire"));
            c.put("vip", 1).put("vipExpire", from + e.getInt("vipDays") * 86400000L);
            return Reply.ok(new JSONObject().put("point", c.getInt("point"))).put("info", "兑换成功");
        });
        server.on("/mhapi/api/point", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            return c == null ? Reply.fail(404, "用户不存在") : Reply.ok(new JSONObject()
                    .put("advPic", Shapes.IMG + "slide/redpackage.png").put("customer", shapes.customerJson(c, c.getLong("id"))));
        });
        server.on("/mhapi/api/point/page", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            StringBuilder b = new StringBuilder("<p>积分：" + (c == null ? 0 : c.getInt("point")) + "</p><ul>");
            for (JSONObject e : store.list("exchanges")) {
                b.append("<li>").append(e.getString("name")).append("：").append(e.getInt("point")).append("积分</li>");
            }
            return GameEndpoints.page("积分商城", b.append("</ul>").toString());
        });
        server.on("/mhapi/api/point/invite/page", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            return GameEndpoints.page("邀请好友", "<p>邀请码：" + (c == null ? "" : "R" + c.getLong("id")) + "</p>");
        });
        server.on("/mhapi/api/customer/forward", r -> GameEndpoints.page("社区", "<p>" + store.list("feeds").size() + "条动态</p>"));
        server.on("/mhapi/api/feedback/commit", r -> {
            store.add("feedback", new JSONObject(r.params));
            return Reply.ok(JSONObject.NULL).put("info", "感谢您的反馈");
        });
    }

    /** How far the customer is with the task, counted from the state. */
    private int progress(JSONObject c, JSONObject t) throws Exception {
        String counts = t.getString("counts");
        long id = c.getLong("id");
        if (counts.equals("visit")) {
            return c.optInt("visit");
        }
        if (counts.equals("collects")) {
            return store.where("collects", "customerId", id).size();
        }
        return store.where("comments", "customerId", id).size() + store.where("feedComments", "customerId", id).size();
    }
}
