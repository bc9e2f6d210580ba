/*
 * Static HTTP client for two back-end services, a passport service for accounts and SMS codes and
 * a pay server for orders, balances and records. Query-style calls URL-encode each argument into a
 * positional template and send it through request(). Form-style calls put their fields into a map,
 * encrypt it with RSAHelper.encryptByPublicKey and send it as a POST body through
 * encryptRequest(). Each public method catches its own exceptions and returns the
 * HTTP_ERROR_OCCURRED sentinel instead, so callers test the returned string rather than catching.
 * No mutable state is kept, so the methods can be called from any thread, but each blocks on
 * network I/O.
 */
package com.dorvalor.payclient.network;

import android.util.Log;

import com.dorvalor.payclient.encrypt.RSAHelper;
import com.dorvalor.payclient.log.DebugUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class NetApi {
    public static final String BASE_URL_PASSPORT = "https://pass.payclient.example/passport";

    public static final String BASE_URL_PAYSERVER = "https://pass.payclient.example/payserver";

    /**
     * The opening characters of a JSON object whose first key starts with "info", to be compared
     * against the start of a response body.
     */
    public static final String INFO_PREFIX = "{\"info";

    public static final String DATA_PREFIX = "{\"data";

    /**
     * The template's ten positional indices must match the argument order in alipayRequest, for
     * example %5$s takes the encoded mac, which is the fifth value passed to String.format.
     */
    private static final String ALIPAY_PAY_URL = BASE_URL_PAYSERVER
            + "/alipay/create?openId=%1$s&appId=%2$s&price=%3$s&market=%4$s&mac=%5$s&openUUID=%6$s&merchantNo=%7$s&os=%8$s&name=%9$s&subject=%10$s";

    public static final String ALIPAY_CLIENT_CALLBACK = "http://pass.payclient.example/payserver/alipay/callback";

    private static final String SMS_PAY_URL = BASE_URL_PAYSERVER
            + "/sms/create?openId=%1$s&appId=%2$s&price=%3$s&market=%4$s&mac=%5$s&openUUID=%6$s&merchantNo=%7$s&os=%8$s&name=%9$s&subject=%10$s";

    /**
     * This template has fourteen positions, with the card fields at 8 to 11, so yeePayRequest
     * passes cardAmt, cardNo, cardPwd and frpId before os, name and subject; changing either side
     * alone shifts every later value into the wrong parameter.
     */
    private static final String YEEPAY_PAY_URL = BASE_URL_PAYSERVER
            + "/yeepay/create?openId=%1$s&appId=%2$s&price=%3$s&market=%4$s&mac=%5$s&openUUID=%6$s&merchantNo=%7$s&cardAmt=%8$s&cardNo=%9$s&cardPwd=%10$s&frpId=%11$s&os=%12$s&name=%13$s&subject=%14$s";

    /**
     * Unlike the other create templates, openUUID is the second position here, and getOrderInfo
     * passes its openUUId argument second to match.
     */
    private static final String ORDER_TASK_URL = BASE_URL_PAYSERVER
            + "/pay/alipay/create?openId=%1$s&openUUID=%2$s&appId=%3$s&price=%4$s&market=%5$s&os=%6$s";

    private static final String USER_DATA_URL = BASE_URL_PAYSERVER
            + "/user/balance?openId=%1$s";

    // %1$s is the record kind: "recharge" or "buy"
    private static final String PAY_RECORD_URL = BASE_URL_PAYSERVER
            + "/user/%1$s/record?openId=%2$s";

    private static final String PAY_REQUET_URL = BASE_URL_PAYSERVER
            + "/user/buy/subject/v2";

    private static final String BINDING_REQUEST_URL = BASE_URL_PASSPORT
            + "/api/open/user/register";

    /**
     * Registration and binding post to the same endpoint; the two calls differ only in which
     * fields their encrypted maps carry.
     */
    private static final String REGISTER_REQUEST_URL = NetApi.BINDING_REQUEST_URL;

    private static final String ORDER_BALANCE_REQUEST_URL = BASE_URL_PAYSERVER
            + "/user/orderAndbalance";

    private static final String TAG = "NetApi";

    /**
     * HttpURLConnection reads both timeouts in milliseconds, so 300000 is five minutes for
     * connecting and again for each read.
     */
    private static final int DEFAULT_TIMEOUT = 300000;

    private static final String LOGIN_REQUEST_URL = BASE_URL_PASSPORT
            + "/api/open/user/login";

    private static final String MODIFY_PASSWORD_REQUEST_URL = BASE_URL_PASSPORT
            + "/api/open/user/change/password";

    private static final String GET_YANZHENGCODE = BASE_URL_PASSPORT
            + "/api/sms/send?phoneNumber=%1$s";
    
    private static final String GET_YANZHENGCODE_BYNAME = BASE_URL_PASSPORT
            + "/api/sms/name?name=%1$s";

    private static final String FORGET_PWD = BASE_URL_PASSPORT
            + "/api/open/user/find/password?name=%1$s&newpass=%2$s&code=%3$s&appId=%4$s";

    private static final String BIND_IPHONE = BASE_URL_PASSPORT
            + "/api/open/user/change/phone?openId=%1$s&phoneNumber=%2$s&code=%3$s";

    private static final String VERIFY_PHONE = BASE_URL_PASSPORT
            + "/api/user/verify/phone?phoneNumber=%1$s";

    /**
     * Sentinel returned by every public method on a non-200 status or any exception.
     */
    public static final String HTTP_ERROR_OCCURRED = "ERROR";

    /**
     * Public and left unformatted in this class, so a caller must fill %1$s with an already
     * URL-encoded name before sending it.
     */
    public static final String VERIFY_NAME = NetApi.BASE_URL_PASSPORT
            + "/api/user/verify/name?name=%1$s";

    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * The number is encoded before formatting, so characters such as '+' reach the server as "%2B"
     * instead of being read as a space.
     */
    public static String verifyPhone(String phoneNumber) {
        try {
            return request(String.format(VERIFY_PHONE, encode(phoneNumber)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    public static String bindIphone(String openId, String phoneNumber,
            String code) {
        try {
            return request(String.format(BIND_IPHONE, encode(openId),
                    encode(phoneNumber), encode(code)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    public static String forgetPwd(String name, String newpass, String code,
            String appID) {
        try {
            return request(String.format(FORGET_PWD, encode(name),
                    encode(newpass), encode(code), encode(appID)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    public static String getYanZhengCode(String phoneNum) {
        try {
            return request(String.format(GET_YANZHENGCODE, encode(phoneNum)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }
    
    public static String getYanZhengCodeByName(String name) {
        try {
            return request(String.format(GET_YANZHENGCODE_BYNAME, encode(name)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    public static String alipayRequest(String openId, String appId,
            String price, String market, String mac, String openUUID,
            String merchantNo, String os, String name, String subject) {
        try {
            DebugUtil.logVerbose(TAG, "name==" + name);
            return request(String.format(ALIPAY_PAY_URL, encode(openId),
                    encode(appId), encode(price), encode(market), encode(mac),
                    encode(openUUID), encode(merchantNo), encode(os),
                    encode(name), encode(subject)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }

    }

    public static String smsPayRequest(String openId, String appId,
            String price, String market, String mac, String openUUID,
            String merchantNo, String os, String name, String subject) {
        try {
            return request(String.format(SMS_PAY_URL, encode(openId),
                    encode(appId), encode(price), encode(market), encode(mac),
                    encode(openUUID), encode(merchantNo), encode(os),
                    encode(name), encode(subject)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }

    }

    public static String yeePayRequest(String openId, String appId,
            String price, String market, String mac, String openUUID,
            String merchantNo, String cardAmt, String cardNo, String cardPwd,
            String frpId, String os, String name, String subject) {
        try {
            return request(String.format(YEEPAY_PAY_URL, encode(openId),
                    encode(appId), encode(price), encode(market), encode(mac),
                    encode(openUUID), encode(merchantNo), encode(cardAmt),
                    encode(cardNo), encode(cardPwd), encode(frpId), encode(os),
                    encode(name), encode(subject)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }

    }

    public static String getOrderInfo(String openId, String openUUId,
            String appId, String price, String market, String os) {
        try {
            return request(String.format(ORDER_TASK_URL, encode(openId),
                    encode(openUUId), encode(appId), encode(price),
                    encode(market), encode(os)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }

    }

    public static String getUserData(String openId) {
        try {
            return request(String.format(USER_DATA_URL, encode(openId)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    /**
     * The kind is inserted into the URL path without encoding, so it must already be URL-safe, as
     * "recharge" and "buy" are; only openId is encoded.
     */
    public static String getPayRecords(String kind, String openId) {
        try {
            return request(String.format(PAY_RECORD_URL, kind, encode(openId)));
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    /**
     * The IOException in the signature never propagates, because every exception is caught below
     * and turned into HTTP_ERROR_OCCURRED.
     */
    public static String payRequest(String openId, String subject,
            String price, String appId, String marketId, String merchantNo,
            String name, String pid, String uid, String uuid, String extra,
            String callback)
            throws IOException {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("openId", openId);
            map.put("subject", subject);
            map.put("price", price);
            map.put("appId", appId);
            map.put("market", marketId);
            map.put("merchantNo", merchantNo);
            map.put("name", name);
            map.put("pid", pid);
            map.put("uid", uid);
            map.put("extra", extra);
            map.put("callback", callback);
            // The map's keys are the parameter names the server reads, so marketId is sent under
            // "market"; renaming a key changes the request.
            return encryptRequest(PAY_REQUET_URL, map);
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    public static String loginRequest(String openUUID, String nickName,
            String passwd, String appId) {
        DebugUtil.logVerbose(TAG, LOGIN_REQUEST_URL);
        DebugUtil.logVerbose(TAG, "openUUID==" + openUUID + " nickName=="
                + nickName + "appId==" + appId);
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("openUUID", openUUID);
            map.put("name", nickName);
            map.put("password", passwd);
            map.put("appId", appId);
            return encryptRequest(LOGIN_REQUEST_URL, map);
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }

    }

    /**
     * The phone number and SMS code fields are what set this call apart from bindingRequest, which
     * posts to the same endpoint.
     */
    public static String registerRequest(String nickName, String passwd,
            String phoneNumber, String openUUID, String appId, String market,
            String inviteCode, String code) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", nickName);
            map.put("password", passwd);
            map.put("phoneNumber", phoneNumber);
            map.put("openUUID", openUUID);
            map.put("appId", appId);
            map.put("market", market);
            map.put("inviteCode", inviteCode);
            map.put("code", code);
            Log.e("tag", nickName + "====" + appId + "====" + market + "====");
            return encryptRequest(REGISTER_REQUEST_URL, map);
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    public static String bindingRequest(String openUUID, String name,
            String password, String appId) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("openUUID", openUUID);
            map.put("name", name);
            map.put("password", password);
            map.put("appId", appId);
            return encryptRequest(BINDING_REQUEST_URL, map);
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    public static String modifyPasswdRequest(String oldpass, String newpass,
            String name, String appId) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("oldpass", oldpass);
            map.put("newpass", newpass);
            map.put("name", name);
            map.put("appId", appId);

            return encryptRequest(MODIFY_PASSWORD_REQUEST_URL, map);
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    /**
     * The checksum is passed through exactly as given; this method does not compute or check it.
     */
    public static String orderAndBalanceRequest(String orderId, String openId,
            String appId, String amt, String status, String channel,
            String checksum) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("orderId", orderId);
            map.put("openId", openId);
            map.put("appId", appId);
            map.put("amt", amt);
            map.put("status", status);
            map.put("channel", channel);
            map.put("checksum", checksum);

            return encryptRequest(ORDER_BALANCE_REQUEST_URL, map);
        } catch (Exception e) {
            e.printStackTrace();
            return HTTP_ERROR_OCCURRED;
        }
    }

    /**
     * A null value stays null, and String.format then writes the text "null" into the query; other
     * values are form-encoded, so "a b&c" becomes "a+b%26c" and cannot split the query string.
     */
    private static String encode(String value) throws IOException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Sends a GET and returns the whole response body when the status is 200, or
     * HTTP_ERROR_OCCURRED for any other status; exceptions from connecting or reading propagate to
     * the public wrapper, which catches them.
     */
    private static String request(String urlStr) throws Exception {
        // the query may carry passwords, so only the path is logged
        int queryStart = urlStr.indexOf('?');
        Log.i(TAG, "url ----->" + (queryStart < 0 ? urlStr : urlStr.substring(0, queryStart)));
        URL url = new URL(urlStr);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(DEFAULT_TIMEOUT);
        con.setReadTimeout(DEFAULT_TIMEOUT);
        con.setRequestMethod("GET");
        con.setDoOutput(true);
        InputStreamReader reader = null;
        try {
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "reponseCode-->" + responseCode);
            // Only an exact 200 is treated as success; any other status skips reading the body and
            // falls through to the sentinel after the finally block.
            if (responseCode == 200) {
                reader = new InputStreamReader(con.getInputStream(),
                        DEFAULT_CHARSET);
                // The body is read in 1024-char chunks and appended until read returns -1, so
                // responses of any length are collected; only the first len chars of each chunk
                // are appended because the last read may not fill the buffer.
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                int len = -1;
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                Log.i(TAG, "response--->" + sb.toString());
                return sb.toString();
            }
        } finally {
            // The reader is null when the status was not 200, so it is closed only if it was
            // opened; disconnect runs in every case.
            if (null != reader) {
                reader.close();
            }
            con.disconnect();
        }
        return HTTP_ERROR_OCCURRED;
    }

    /**
     * Posts the encrypted parameter map and returns the body on status 200; unlike request(), it
     * catches every exception itself and returns HTTP_ERROR_OCCURRED, so its callers' catch blocks
     * only see failures from building the map.
     */
    private static String encryptRequest(String urlStr,
            Map<String, String> parameterMap) throws Exception {
        HttpURLConnection con = null;
        InputStreamReader reader = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(DEFAULT_TIMEOUT);
            con.setReadTimeout(DEFAULT_TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // getOutputStream opens the connection, and the body has to be fully written and
            // closed before getResponseCode, because reading the status ends the request and no
            // more body can be sent after it.
            OutputStream out = new BufferedOutputStream(con.getOutputStream());
            // the request body is the RSA-encrypted parameter map
            byte[] parameters = RSAHelper.encryptByPublicKey(parameterMap);
            DebugUtil.logVerbose(
                    "NetApi",
                    parameters.toString());
            // The encrypted bytes are the whole body, with no Content-Type set and no form
            // encoding, so the server must decrypt the raw stream.
            out.write(parameters);
            out.flush();
            out.close();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "reponseCode-->" + responseCode);
            if (responseCode == 200) {
                reader = new InputStreamReader(con.getInputStream(),
                        DEFAULT_CHARSET);
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                int len = -1;
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                Log.i(TAG, "response--->" + sb.toString());
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected before the reader is closed; both are null-checked
            // because a failure while opening the URL leaves them unset.
            if (null != con) {
                con.disconnect();
            }
            if (null != reader) {
                reader.close();
            }

        }
        return HTTP_ERROR_OCCURRED;
    }

    /**
     * Sends a POST with a form Content-Type but writes no body, so all parameters must already be
     * in the URL's query string; statuses and exceptions are handled as in request().
     */
    private static String postRequest(String urlStr) throws Exception {
        Log.i(TAG, "url ----->" + urlStr);
        URL url = new URL(urlStr);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(DEFAULT_TIMEOUT);
        con.setReadTimeout(DEFAULT_TIMEOUT);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8");
        InputStreamReader reader = null;
        try {
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "reponseCode-->" + responseCode);
            if (responseCode == 200) {
                reader = new InputStreamReader(con.getInputStream(),
                        DEFAULT_CHARSET);
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                int len = -1;
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                Log.i(TAG, "response--->" + sb.toString());
                return sb.toString();
            }
        } finally {
            if (null != reader) {
                reader.close();
            }
            con.disconnect();
        }
        return HTTP_ERROR_OCCURRED;
    }

    /**
     * Returns HTTP_ERROR_OCCURRED if postRequest throws, because the empty catch leaves result at
     * its initial value; a non-200 status gives the same sentinel from postRequest itself.
     */
    public static String getJSONdata(String uri) {
        String result = HTTP_ERROR_OCCURRED;
        DebugUtil.logVerbose(TAG, "uri---->>" + uri);
        try {
            result = postRequest(uri);
        } catch (Exception e) {
        }
        return result;
    }

}
