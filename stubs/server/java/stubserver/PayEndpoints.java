/*
 * Part of the stand-in server (see StubServer): the pay client's passport (sign-in) and pay server
 * (billing), both plain stand-ins. The client posts its sign-in, password and pay requests as one
 * body encrypted with its public key; this stand-in has no private key and reads none of them: it
 * answers each encrypted sign-in as a successful sign-in of the account it keeps (the first of
 * "payAccounts"), and billing as not paid. The plain requests (verification codes, phone binding,
 * forgotten password, balance, orders, records) are answered from the state. Only a test's own
 * call (setBalance) changes a balance.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayEndpoints implements Endpoints {
    private static final String PASSPORT = "/passport/api";
    private static final String PAYSERVER = "/payserver";
    private final Random random = new Random();
    private Store store;

    @Override
    public void register(StubServer server) {
        store = server.store;
        // encrypted sign-in requests: login, register (also binding), password change
        StubServer.Handler signIn = r -> Reply.ok(account(keptAccount()));
        server.on(PASSPORT + "/open/user/login", signIn);
        server.on(PASSPORT + "/open/user/register", signIn);
        server.on(PASSPORT + "/open/user/change/password", r -> Reply.ok(new JSONObject()));
        server.on(PASSPORT + "/sms/send", r -> sendCode(r.str("phoneNumber"), false));
        server.on(PASSPORT + "/sms/name", r -> sendCode(r.str("name"), accounts("name", r.str("name")) == null));
        server.on(PASSPORT + "/user/verify/phone", r -> accounts("phone", r.str("phoneNumber")) == null
                ? Reply.ok(null) : Reply.fail(102, "该手机号已被绑定"));
        server.on(PASSPORT + "/user/verify/name", r -> accounts("name", r.str("name")) == null
                ? Reply.ok(null) : Reply.fail(102, "用户名已存在"));
        server.on(PASSPORT + "/open/user/find/password", r -> {
            JSONObject a = accounts("name", r.str("name"));
            if (a == null) {
                return Reply.fail(102, "用户不存在");
            } else if (!takeCode(r.str("name"), r.str("code"))) {
                return Reply.fail(103, "验证码错误");
            }
            a.put("password", r.str("newpass"));
            return Reply.ok(null);
        });
        server.on(PASSPORT + "/open/user/change/phone", r -> {
            JSONObject a = accounts("openId", r.str("openId"));
            if (a == null) {
                return Reply.fail(102, "用户不存在");
            } else if (!takeCode(r.str("phoneNumber"), r.str("code"))) {
                return Reply.fail(103, "验证码错误");
            }
            a.put("phone", r.str("phoneNumber"));
            return Reply.ok(null).put("info", "绑定成功");
        });
        // the pay SDK's update check
        server.on(PASSPORT + "/sdk/getLatest/*", r -> {
            JSONObject v = store.data.getJSONObject("version");
            return Reply.ok(new JSONObject().put("app", r.rest.split("/")[1])
                    .put("version", v.getInt("version")).put("url", v.getString("path")));
        });

        server.on(PAYSERVER + "/user/balance", r -> {
            JSONObject a = accounts("openId", r.str("openId"));
            return a == null ? Reply.fail(102, "用户不存在") : Reply.ok(balance(a));
        });
        // encrypted: the result of an order of the kept account, which stays unpaid
        server.on(PAYSERVER + "/user/orderAndbalance", r -> Reply.ok(balance(keptAccount())));
        // encrypted: buying with the balance is never paid here
        server.on(PAYSERVER + "/user/buy/subject/v2", r -> Reply.fail(104, "支付失败"));
        // recharge orders: a card is never charged; an SMS or Alipay order waits unpaid
        server.on(PAYSERVER + "/yeepay/create", r -> {
            recharge(r, "YEEPAY", r.str("cardAmt"), 0);
            return Reply.fail(105, "充值卡支付失败");
        });
        server.on(PAYSERVER + "/sms/create", r -> order(r, "SMSPAY"));
        server.on(PAYSERVER + "/alipay/create", r -> order(r, "ALIPAY"));
        server.on(PAYSERVER + "/user/recharge/record", r -> Reply.ok(records("payRecharges", r.str("openId"))));
        server.on(PAYSERVER + "/user/buy/record", r -> Reply.ok(records("payPurchases", r.str("openId"))));
    }

    /** A test's own call: sets the balance of the account with this openId. */
    public static void setBalance(String openId, String balance) throws Exception {
        synchronized (StubServer.get().store) {
            payEndpoints().accounts("openId", openId).put("balance", Double.parseDouble(balance));
        }
    }

    /** The last verification code sent to this phone number or account name (what its SMS says). */
    public static String sentCode(String to) throws Exception {
        synchronized (StubServer.get().store) {
            List<JSONObject> codes = StubServer.get().store.where("payCodes", "to", to);
            return codes.isEmpty() ? null : codes.get(codes.size() - 1).getString("code");
        }
    }

    private static PayEndpoints payEndpoints() {
        PayEndpoints p = new PayEndpoints();
        p.store = StubServer.get().store;
        return p;
    }

    private JSONObject keptAccount() throws Exception {
        return store.list("payAccounts").get(0);
    }

    private JSONObject accounts(String key, String value) throws Exception {
        List<JSONObject> l = store.where("payAccounts", key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    private static JSONObject account(JSONObject a) throws Exception {
        return new JSONObject().put("name", a.getString("name")).put("openId", a.getString("openId"))
                .put("openUUID", a.getString("openUUID"));
    }

    private static JSONObject balance(JSONObject a) throws Exception {
        return new JSONObject().put("openId", a.getString("openId")).put("balance", String.valueOf(a.getDouble("balance")));
    }

    /** "Sends" a six-digit code by SMS unless refused; the state keeps it for the check. */
    private JSONObject sendCode(String to, boolean refused) throws Exception {
        if (to == null || refused) {
            return Reply.fail(102, "验证码发送失败");
        }
        store.add("payCodes", new JSONObject().put("to", to).put("code", String.valueOf(100000 + random.nextInt(900000))));
        return Reply.ok(null);
    }

    private boolean takeCode(String to, String code) throws Exception {
        for (JSONObject c : store.where("payCodes", "to", to)) {
            if (c.getString("code").equals(code)) {
                store.remove("payCodes", c);
                return true;
            }
        }
        return false;
    }

    private JSONObject recharge(Request r, String channel, String amt, int status) throws Exception {
        return store.add("payRecharges", new JSONObject().put("openId", r.str("openId")).put("channel", channel)
                .put("amt", amt).put("status", status)
                .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
    }

    private JSONObject order(Request r, String channel) throws Exception {
        JSONObject a = accounts("openId", r.str("openId"));
        if (a == null) {
            return Reply.fail(102, "用户不存在");
        }
        JSONObject o = recharge(r, channel, r.str("price"), 2);
        return Reply.ok(balance(a).put("orderId", String.valueOf(o.getLong("id"))).put("checksum", ""));
    }

    private JSONArray records(String kind, String openId) throws Exception {
        JSONArray a = new JSONArray();
        List<JSONObject> l = store.where(kind, "openId", openId);
        for (int i = l.size() - 1; i >= 0; i--) {
            a.put(l.get(i));
        }
        return a;
    }
}
