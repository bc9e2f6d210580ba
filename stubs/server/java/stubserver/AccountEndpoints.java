/*
 * Part of the stand-in server (see StubServer): plain sign-in and billing stand-ins for the app's
 * own passport (pass.comicreader.example) and the older screens' shop. Sign-in keeps customers
 * (name, password hash, nick name, phone). Billing never takes a payment: a recharge stays
 * unpaid, and buying with the balance ("qubi") fails as too low unless a test has set a balance
 * with StubServer.setBalance.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEndpoints implements Endpoints {
    private Store store;
    private Shapes shapes;

    @Override
    public void register(StubServer server) {
        store = server.store;
        shapes = Shapes.of(server);
        server.on("/passport/api/mh/user/balance", r -> {
            // the pay client's signed-in account (its openId), as "我的" shows its balance
            for (JSONObject a : store.where("payAccounts", "openId", r.str("openId"))) {
                return Reply.ok(new JSONObject().put("openId", a.getString("openId")).put("balance", a.getDouble("balance")));
            }
            JSONObject c = r.str("name") != null ? byName(r.str("name")) : shapes.customer(r.num("openId", -1));
            return c == null ? Reply.fail(404, "用户不存在")
                    : Reply.ok(new JSONObject().put("openId", String.valueOf(c.getLong("id"))).put("balance", c.getInt("qubi")));
        });
        // the older login takes the phone number or the nick name
        server.on("/passport/api/mh/user/login", r -> {
            JSONObject c = byName(r.str("name", ""));
            for (JSONObject n : store.where("customers", "nickName", r.str("name", ""))) {
                if (c == null) {
                    c = n;
                }
            }
            if (c == null) {
                return AlbumEndpoints.oldError(404, "用户不存在");
            }
            if (!c.getString("passwd").isEmpty() && !c.getString("passwd").equals(r.str("passwd"))) {
                return AlbumEndpoints.oldError(403, "密码错误");
            }
            c.put("uuid", r.str("uuid", c.optString("uuid")));
            return AlbumEndpoints.old(user(c));
        });
        // the code is only written to the server's output
        server.on("/passport/api/mh/user/code", r -> {
            JSONObject c = byName(r.str("phone", ""));
            if (c == null) {
                return AlbumEndpoints.oldError(404, "手机号未注册");
            }
            c.put("code", String.valueOf(1000 + new java.util.Random().nextInt(9000)));
            System.out.println("stand-in passport: code for " + c.getString("name") + " is " + c.getString("code"));
            return AlbumEndpoints.old(JSONObject.NULL);
        });
        server.on("/passport/api/mh/user/findPasswd", r -> {
            JSONObject c = byName(r.str("phone", ""));
            if (c == null || !c.has("code") || !c.getString("code").equals(r.str("code"))) {
                return AlbumEndpoints.oldError(405, "验证码错误");
            }
            c.remove("code");
            c.put("passwd", r.str("passwd", ""));
            return AlbumEndpoints.old(user(c));
        });
        server.on("/passport/api/mh/user/resetPasswd", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            if (c == null || !c.getString("passwd").equals(r.str("oldPasswd"))) {
                return AlbumEndpoints.oldError(403, "原密码错误");
            }
            c.put("passwd", r.str("passwd", ""));
            return AlbumEndpoints.old(user(c));
        });
        server.on("/passport/api/mh/user/fulfill", r -> fill(r, true));
        server.on("/passport/api/mh/user/modify", r -> fill(r, false));

        server.on("/mhapi/api/product/list", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject p : store.list("products")) {
                out.put(new JSONObject().put("pid", p.getLong("id")).put("name", p.getString("name"))
                        .put("price", p.getInt("price")).put("quantity", p.getInt("quantity")));
            }
            return AlbumEndpoints.old(out);
        });
        // a package of episodes, paid from the balance
        server.on("/mhapi/api/product/buy", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            JSONObject p = store.list("products").get(0);
            if (c == null || c.getInt("qubi") < p.getInt("price")) {
                return AlbumEndpoints.oldError(602, "趣币余额不足");
            }
            c.put("qubi", c.getInt("qubi") - p.getInt("price"));
            c.put("reserve", c.optInt("reserve") + p.getInt("quantity"))
                    .put("expire", System.currentTimeMillis() + 30 * 86400000L);
            return AlbumEndpoints.old(new JSONObject().put("reserveQuantity", c.getInt("reserve"))
                    .put("expireTime", c.getLong("expire")).put("reserveQubi", c.getInt("qubi")));
        });
        // an episode: free or already bought, else from the package (pid > 0) or the balance
        server.on("/mhapi/api/work/buy", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            JSONObject a = shapes.albumOfEpisode(r.num("workId"));
            if (c == null || a == null) {
                return AlbumEndpoints.oldError(404, "没有这一话");
            }
            JSONObject e = shapes.episode(a, r.num("workId"));
            JSONObject data = new JSONObject().put("onlineUrl", Shapes.CACHE + "online/" + e.getLong("id") + "/")
                    .put("url", Shapes.CACHE + "zip/" + e.getLong("id") + ".zip");
            boolean paid = shapes.unlocked(a, e, c.getLong("id"));
            if (!paid && r.num("pid") > 0) {
                if (c.optInt("reserve") < 1 || c.optLong("expire") < System.currentTimeMillis()) {
                    return AlbumEndpoints.oldError(603, "套餐余量不足");
                }
                c.put("reserve", c.getInt("reserve") - 1);
                shapes.unlock(c.getLong("id"), e.getLong("id"));
                return AlbumEndpoints.old(data.put("setmeal", new JSONObject().put("reserveQuantity", c.getInt("reserve"))));
            }
            if (!paid) {
                if (c.getInt("qubi") < e.getInt("price")) {
                    return AlbumEndpoints.oldError(602, "趣币余额不足");
                }
                c.put("qubi", c.getInt("qubi") - e.getInt("price"));
                shapes.unlock(c.getLong("id"), e.getLong("id"));
            }
            return AlbumEndpoints.old(data.put("qubi", new JSONObject().put("qubi", c.getInt("qubi"))));
        });
        server.on("/mhapi/api/recharge/order", r -> {
            JSONObject o = store.add("orders", new JSONObject().put("customerId", r.num("customerId"))
                    .put("price", r.num("price")).put("qubi", r.num("qubi")).put("channel", r.num("channel")).put("paid", 0));
            return AlbumEndpoints.old(new JSONObject().put("id", String.valueOf(o.getLong("id"))));
        });
        // no payment reaches the stand-in: the balance stays as it is
        server.on("/mhapi/api/recharge/callback", r -> {
            JSONObject c = shapes.customer(r.num("customerId"));
            return c == null ? AlbumEndpoints.oldError(404, "用户不存在")
                    : AlbumEndpoints.old(new JSONObject().put("qubi", c.getInt("qubi")).put("paid", 0));
        });
        // the pay server's notices of a paid episode or VIP month: nothing was paid
        server.on("/mhapi/api/album/unlock", r -> Reply.fail(601, "未支付"));
        server.on("/mhapi/api/customer/vip/buy", r -> Reply.fail(601, "未支付"));
    }

    private JSONObject byName(String name) throws Exception {
        for (JSONObject c : store.list("customers")) {
            if (!name.isEmpty() && c.getString("name").equals(name)) {
                return c;
            }
        }
        return null;
    }

    private JSONObject fill(Request r, boolean withPasswd) throws Exception {
        JSONObject c = shapes.customer(r.num("customerId"));
        if (c == null) {
            return AlbumEndpoints.oldError(404, "用户不存在");
        }
        JSONObject other = byName(r.str("phone", ""));
        if (other != null && other != c) {
            return AlbumEndpoints.oldError(409, "手机号已被使用");
        }
        c.put("nickName", r.str("nickName", c.getString("nickName"))).put("name", r.str("phone", c.getString("name")));
        if (withPasswd) {
            c.put("passwd", r.str("passwd", ""));
        }
        return AlbumEndpoints.old(user(c));
    }

    /** The signed-in customer as the older LoginAsyncTask and FulFillUserDataAsyncTask read it. */
    private JSONObject user(JSONObject c) throws Exception {
        JSONObject u = new JSONObject().put("customerId", c.getLong("id")).put("nickName", c.getString("nickName"))
                .put("phoneNumber", c.getString("name")).put("qubi", c.getInt("qubi"));
        if (c.optInt("reserve") > 0) {
            u.put("setMeals", new JSONArray().put(new JSONObject().put("reserveQuantity", c.getInt("reserve"))
                    .put("expireTime", c.getLong("expire"))));
        }
        return u;
    }
}
