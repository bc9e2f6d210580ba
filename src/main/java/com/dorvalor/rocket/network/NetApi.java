/*
 * Wraps one remote HTTP API as static methods that each fill a constant URL template with
 * String.format and return the raw response body as a String. Most methods go through the private
 * request helper, which sends a GET, either directly or via the get wrapper. A few send a POST
 * with an empty body through postRequest, and file uploads go through MultipartUtility. Exceptions
 * from these helpers are caught and logged or dropped, and the caller gets the text "ERROR"
 * instead. The class holds no mutable state; each call opens and disconnects its own connection
 * and blocks the calling thread until it finishes or times out.
 */
package com.dorvalor.rocket.network;

import android.util.Log;

import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Declared final and given only a private constructor, so it acts purely as a holder of constants
 * and static calls.
 */
public final class NetApi {
    /**
     * Tag passed to every DebugUtil and android.util.Log call in this class, except doSearch's
     * error log, which uses the literal tag "tag".
     */
    private static final String TAG = DebugUtil.makeTag(NetApi.class);

    /**
     * Timeout in milliseconds (30 × 1000 = 30000). It is applied separately as both connect and
     * read timeout, so one call can wait about 30 s to connect and then up to 30 s for each read.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    /**
     * Used to decode every response body in request and postRequest; the server's declared charset
     * is never consulted.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * Holds the same text as the "ERROR" literal that the methods return on failure. The two must
     * stay identical, because callers can only detect failure by comparing the returned string
     * with this constant.
     */
    public static final String HTTP_ERROR_OCCURRED = "ERROR";

    /**
     * Its only slot takes doSearch's keyword through %1$s. String.format inserts the value
     * verbatim, so any escaping must be done before the call.
     */
    private static final String DOSEARCH = "http://api.comicreader.example/mhapi/api/list/search?"
            + "keyWord=%1$s&market=1&categoryId=0&startIndex=1&size=3";
    /**
     * Has no format specifiers, so checkUpdate passes it to request unchanged.
     */
    private static final String CHECK_UPDATE_URL = "https://api.comicreader.example/mhapi//api/version/check?market=6&version=21";
    /**
     * %1$s accepts any argument type, so getMyTdc can pass its long id here.
     */
    private static final String MY_TDC_URL = "http://api.comicreader.example/mhapi//api/customer/tdc?customerId=%1$s";
    /**
     * %d slots accept only integral arguments. A String or other type makes String.format throw
     * IllegalFormatConversionException, which the calling method's catch turns into "ERROR".
     */
    private static final String GET_COLLECT_URL = "http://api.comicreader.example/mhapi/api/album/collect/get?customerId=%1$d&market=%2$d";
    /**
     * Filled by getBuyList with one integral customer id.
     */
    private static final String GET_BUYLIST_URL = "http://api.comicreader.example/mhapi//api/album/unlock/list?customerId=%1$d";
    /**
     * albumIds is inserted through %2$s exactly as the caller has formatted it; type fills %3$d.
     */
    private static final String UPDATE_COLLECT_STATUS_URL = "http://api.comicreader.example/mhapi/api/album/collect?customerId=%1$d&albumIds=%2$s&type=%3$d";
    /**
     * Filled by downloadFinishedToServer's two long arguments, in argument order.
     */
    private static final String DOWNLOAD_TIPS_URL = "http://api.comicreader.example/mhapi/api/album/comicdown?albumId=%1$d&customerId=%2$d";
    private static final String MODIFY_SIGNATURE_URL = "http://api.comicreader.example/mhapi/api/customer/remarks?customerId=%1$d&remarks=%2$s";
    private static final String MODIFY_NICKNAME_URL = "http://api.comicreader.example/mhapi/api/customer/nickName?customerId=%1$d&nickName=%2$s";
    /**
     * Only the query is formatted here; sendUserIcon posts the image itself as a multipart file
     * part to this address.
     */
    private static final String UPLOAD_USER_ICON = "http://api.comicreader.example/mhapi//api/customer/icon?customerId=%1$d";
    private static final String EXCHANGE_TASK_LIST_URL = "http://api.comicreader.example/mhapi/api/task/point/exchange?customerId=%1$d&pId=%2$d";
    private static final String WIN_TASK_LIST_URL = "http://api.comicreader.example/mhapi/api/task/draw?customerId=%1$d&taskId=%2$d";
    private static final String GET_TASK_LIST_URL = "http://api.comicreader.example/mhapi/api/task/list?customerId=%1$d";
    private static final String GET_VIP_INFO_URL = "http://api.comicreader.example/mhapi/api/customer/vip?customerId=%1$d";
    /**
     * Five positional slots whose order (columnId, type, market, page, size) matches
     * getColumnData's parameter order one to one.
     */
    private static final String GET_COLUMN_DATA_URL = "http://api.comicreader.example/mhapi/api/column/more?columnId=%1$d&type=%2$d&market=%3$d&page=%4$d&size=%5$d";
    /**
     * Slots in order zoneId, page, size, matching getZoneData's parameters.
     */
    private static final String GET_ZONE_DATA_URL = "http://api.comicreader.example/mhapi/api/zone/detail?zoneId=%1$d&page=%2$d&size=%3$d";
    /**
     * The app id forms the last path segment rather than a query parameter; requestDownload fills
     * it.
     */
    private static final String APP_DOWN_LOAD_URL = "http://api.comicreader.example/mhapi/api/recommendApp/download/%1$d";
    private static final String SINGLE_APP_URL = "http://api.comicreader.example/mhapi/api/recommendApp/get?id=%1$d";
    /**
     * Mixes fixed query values with five slots. For example, uid 7, uuid "u", keyword "k",
     * startIndex 1, category 0 gives
     * customerId=7&uuid=u&keyWord=k&startIndex=1&size=20&categoryId=0 after the fixed market
     * value.
     */
    private static final String SEARCH_URL = "http://api.comicreader.example/mhapi/api/list/search?market=6&customerId=%1$d&uuid=%2$s&keyWord=%3$s&startIndex=%4$d&size=20&categoryId=%5$d&appversion=21";
    /**
     * All slots are %s, which is why getRecommendData(String, String, String) takes its ids as
     * strings.
     */
    private static final String RECOMMEND_URL = "http://api.comicreader.example/mhapi/api/recommend?customerId=%1$s&uuid=%2$s&market=%3$s&appversion=21";
    /**
     * Five %s slots filled from getStronglyRecommendData's string parameters in the same order.
     */
    private static final String STRONGLYRECOMMEND_URL = "http://api.comicreader.example/mhapi/api/recommend/page?customerId=%1$s&uuid=%2$s&market=%3$s&page=%4$s&size=%5$s";
    /**
     * Page and size are %s, so getHotData passes them as strings.
     */
    private static final String HOT_URL = "http://api.comicreader.example/mhapi/api/list/hot?market=%1$s&page=%2$s&size=%3$s&appversion=21";
    /**
     * Needs no arguments; getCategoryData requests it as-is.
     */
    private static final String CATEGORY_URL = "http://api.comicreader.example/mhapi/api/category/all/v2";
    private static final String NEW_URL = "http://api.comicreader.example/mhapi/api/list/last?market=%1$s&page=%2$s&size=%3$s&appversion=21";
    private static final String ALBUM_DETAIL_URL = "http://api.comicreader.example/mhapi/api/album/detail?albumId=%1$d&customerId=%2$d";
    /**
     * Filled by getUserDataByCustomedId with three string arguments.
     */
    private static final String USER_DATA_URL_BY_CUSTOMERID = "http://api.comicreader.example/mhapi/api/customer/login?customerId=%1$s&uuid=%2$s&market=%3$s";
    /**
     * Shares its path with USER_DATA_URL_BY_CUSTOMERID but carries nickName instead of uuid and
     * market.
     */
    private static final String SET_NICK_NAME = "http://api.comicreader.example/mhapi/api/customer/login?customerId=%1$s&nickName=%2$s";
    /**
     * This template and the next use the separate pass host over https and differ only in the
     * query key, name versus openId.
     */
    private static final String USER_DATA_URL_BY_NAME = "https://pass.comicreader.example/passport/api/mh/user/balance?name=%1$s";
    private static final String USER_DATA_URL_BY_ID = "https://pass.comicreader.example/passport/api/mh/user/balance?openId=%1$s";
    /**
     * albumId comes first in the template, so callers of getAlbumPermissonData must pass the
     * format arguments as albumId then customerId, even though the method's parameters are ordered
     * the other way.
     */
    private static final String ALBUM_PERMISSION_URL = "http://api.comicreader.example/mhapi/api/album/check/auth?albumId=%1$s&customerId=%2$s";
    /**
     * Same argument order as ALBUM_PERMISSION_URL; unlockPoint swaps its parameters when
     * formatting.
     */
    private static final String UNLOCK_ALBUM_POINT_URL = "http://api.comicreader.example/mhapi/api/album/?albumId=%1$s&customerId=%2$s";
    /**
     * customerId must be integral for %1$d; the token goes in verbatim through %2$s.
     */
    private static final String REDPACKAGE_HOME = "https://api.comicreader.example/mhapi/api/point?customerId=%1$d&token=%2$s";
    /**
     * Public so callers can format it themselves; nothing in this class reads it.
     */
    public static final String REDPACKAGE_INVITE = "http://api.comicreader.example/mhapi/api/point/invite/page?customerId=%1$s";
    /**
     * A caller formatting this must pass an integral id for %1$d, otherwise String.format throws.
     */
    public static final String REDPACKAGE_MALL_HOME = "https://api.comicreader.example/mhapi/api/point/page?customerId=%1$d&token=%2$s";

    /**
     * This and the public constants that follow contain concrete query values and no format
     * specifiers, so they form complete URLs as written and can be passed directly to methods that
     * take a URL, such as getJSONdata or uploadFile.
     */
    public static final String DOWNLOAD_CALL_BACK_URL = "http://api.comicreader.example/mhapi//api/game/appdown?gameId=2&customerId=1";
    /**
     * Unlike its neighbours this one has two %s slots that the caller must fill before use.
     */
    public static final String MESSAGE_URL = "http://api.comicreader.example/mhapi/api/message/newList?customerId=%1$s&page=%2$s";
    /**
     * Also a template: customer id and message id go in through %1$s and %2$s.
     */
    public static final String DELETE_MESSAGE_URL = "http://api.comicreader.example/mhapi/api/message/delete?customerId=%1$s&id=%2$s";
    public static final String VERSION_UPDATE = "http://api.comicreader.example/mhapi//api/version/check?market=1&version=7";
    public static final String HEADLINE_URL = "http://api.comicreader.example/mhapi/api/joke/list?page=1&size=20";
    public static final String COMMENT_URL = "http://api.comicreader.example/mhapi/api/joke/comment/list?jokeId=226&page=1&size=20";
    public static final String SEND_COMMENT_URL = "http://api.comicreader.example/mhapi/api/joke/comment?customerId=4&parentId=0&jokeId=226&comment=aa&nickName=aa";
    public static final String PRAISE_URL = "http://api.comicreader.example/mhapi/api/joke/up?jokeId=12";

    // 关注列表
    public static final String FOLLOW_LIST_URL = "http://api.comicreader.example/mhapi//api/feed/follow?customerId=4&page=1&size=20";
    // 发现热门列表
    public static final String HOT_LIST_URL = "http://api.comicreader.example/mhapi//api/feed/hot?customerId=4&page=1&size=20";
    // 我的动态列表
    public static final String MY_DYNAMIC_LIST_URL = "http://api.comicreader.example/mhapi//api/feed/self?customerId=4&page=1&size=20";
    // 取消关注
    public static final String CANCEL_FOLLOW_URL = "http://api.comicreader.example/mhapi/api/feed/cancelFollow?customerId=4&followId=1";
    // 添加关注
    public static final String ADD_FOLLOW_URL = "http://api.comicreader.example/mhapi/api/feed/addFollow?customerId=4&followId=1";
    // 我的关注列表
    public static final String MY_ATTENTION_URL = "http://api.comicreader.example/mhapi/api/feed/follow/user?customerId=4&page=1&size=20";
    // 我的粉丝列表
    public static final String MY_FANS_URL = "http://api.comicreader.example/mhapi/api/feed/fans/user?customerId=4&page=1&size=20";
    // 热门推荐列表
    public static final String RECOMMEND_FRIEND_URL = "http://api.comicreader.example/mhapi/api/feed/recommend/user?customerId=4";
    // 搜索列表
    public static final String SEARCH_FRIEND_URL = "http://api.comicreader.example/mhapi/api/feed/search/user?customerId=4&keyWord=1";
    // 动态详情
    public static final String HOT_PARTICULARS_URL = "http://api.comicreader.example/mhapi/api/feed/detail?customerId=4&mid=317";
    // 点赞
    public static final String HOT_PRAISE_URL = "http://api.comicreader.example/mhapi/api/feed/up?customerId=12&mid=317";
    // 动态评论
    public static final String HOT_PARTICULARS_COMMENT_URL = "http://api.comicreader.example/mhapi/api/feed/sendComment?customerId=4&content=1&mid=317&parentId=0";
    // 发送动态
    public static final String UPLOAD_FILE = "http://api.comicreader.example/mhapi//api/feed/send?customerId=4&content=1&forward=0&albumId=0";

    // 相册评论列表
    public static final String ALBUM_COMMENT_URL = "http://api.comicreader.example/mhapi//api/album/post/list?albumId=3&page=1&size=20";
    /**
     * No format specifiers; usable as-is.
     */
    public static final String ALBUM_UP_URL = "http://api.comicreader.example/mhapi//api/album/up?albumId=1";
    // 游戏首页
    public static final String GAME_HOME_DATA_URL = "http://api.comicreader.example/mhapi//api/game?page=1&size=20";
    // 我(或他)的作品列表
    public static final String MY_PRODUCTION_URL = "http://api.comicreader.example/mhapi/api/album/author/list?authorId=4&page=1&size=20";
    // 我的收藏列表
    public static final String MY_COLLECT_URL = "http://api.comicreader.example/mhapi/api/album/collect/get?customerId=4&page=1&size=20";
    // 相册评论评分
    public static final String COMMENT_ALBUM_URL = "http://api.comicreader.example/mhapi//api/album/post?customerId=1&parentId=0&albumId=2&comment=aa&star=5&nickName=aa";
    // 游戏详情
    public static final String GAME_DETAILS_URL = "http://api.comicreader.example/mhapi//api/game/detail?gameId=2&page=1&size=20";
    // 游戏评论列表
    public static final String GAME_COMMENT_URL = "http://api.comicreader.example/mhapi//api/game/comment/list?gameId=3&page=1&size=20";
    // 游戏评论评分
    public static final String COMMENT_GAME_URL = "http://api.comicreader.example/mhapi//api/game/comment?gameId=2&customerId=1&parentId=0&comment=aa&nickName=aa";
    /**
     * No format specifiers; usable as-is.
     */
    public static final String GAME_UP_URL = "http://api.comicreader.example/mhapi//api/game/up?gameId=2";
    
    // 不带openid的地址
    public static final String COMMUNITY_URL_DEFAULT = "http://api.comicreader.example/mhapi//api/customer/forward";
    // 带openid的地址
    public static final String COMMUNITY_URL_WITH_ID = "http://api.comicreader.example/mhapi//api/customer/forward?openId=%1$s";
    
    // 提交反馈意见
    public static final String FEEDBACK_URL = "http://api.comicreader.example/mhapi//api/feedback/commit?marketName=aa&customerId=1&phone=123&" +
			"email=123&type=1&decriptions=123";

    /**
     * Has no query at all; any parameters must be appended by the caller.
     */
    public static final String EPISODE_CALLBACK = "http://api.comicreader.example/mhapi/api/album/unlock";
    /**
     * Has no query; callers supply whatever parameters the request needs.
     */
    public static final String VIP_CALLBACK = "http://api.comicreader.example/mhapi/api/customer/vip/buy";
    /**
     * Complete URL with no slots, so it can be requested as written.
     */
    public static final String START_UP_DIAGRAM = "http://api.comicreader.example/mhapi//api/version/get/screen?market=6";
    /**
     * Complete URL with fixed query values.
     */
    public static final String SHARE_FEEDBACK = "http://api.comicreader.example/mhapi//api/customer/share?customerId=9&description=abc";

    // 旧版客户端的接口
    private static final String PAGE_ALBUM_URL = "http://api.comicreader.example/mhapi/api/album/page?customerId=%1$d&uuid=%2$s&albumId=%3$d&pageIndex=%4$d&pageSize=%5$d";
    /**
     * Three %d slots filled by getComment's long arguments in order.
     */
    private static final String GET_COMMENT_URL = "http://api.comicreader.example/mhapi/api/album/comment/list?albumId=%1$d&commentId=%2$d&direction=%3$d";
    /**
     * Comment text and client IP go in verbatim through %4$s and %5$s.
     */
    private static final String ADD_COMMENT_URL = "http://api.comicreader.example/mhapi/api/album/comment/add?customerId=%1$d&parentId=%2$d&albumId=%3$d&comment=%4$s&customerIp=%5$s";
    /**
     * upOrDown supplies %4$d as 1 or 0 from a boolean.
     */
    private static final String UP_OR_DOWN_URL = "http://api.comicreader.example/mhapi/api/album/upOrDown?customerId=%1$d&uuid=%2$s&albumId=%3$d&type=%4$d";
    private static final String COLLECT_URL = "http://api.comicreader.example/mhapi/api/album/collect?customerId=%1$d&uuid=%2$s&albumIds=%3$s&type=%4$d";
    private static final String CATEGORY_LIST_URL = "http://api.comicreader.example/mhapi/api/category/all?customerId=%1$d&uuid=%2$s";
    private static final String NEWEST_URL = "http://api.comicreader.example/mhapi/api/list/newest?customerId=%1$d&uuid=%2$s&startIndex=%3$d&size=20";
    private static final String RANKING_URL = "http://api.comicreader.example/mhapi/api/list/ranking?customerId=%1$d&uuid=%2$s&startIndex=%3$d&size=20";
    /**
     * %3$b prints a boolean as "true" or "false", so first=true or first=false ends up in the
     * query.
     */
    private static final String OLD_RECOMMEND_URL = "http://api.comicreader.example/mhapi/api/recommend/old?customerId=%1$d&uuid=%2$s&first=%3$b";
    /**
     * Used by getRecommendApp with three int slots.
     */
    private static final String RECOMMEND_APP_URL = "http://api.comicreader.example/mhapi/api/recommendApp/list?page=%1$d&size=%2$d&flag=%3$d";
    /**
     * Screen width and market id fill two %d slots.
     */
    private static final String FLASH_SCREEN_URL = "http://api.comicreader.example/mhapi/api/version/screen?width=%1$d&market=%2$d";
    private static final String PRODUCT_LIST_URL = "http://api.comicreader.example/mhapi/api/product/list?customerId=%1$d&uuid=%2$s";
    /**
     * The sign value is inserted verbatim through %3$s.
     */
    private static final String BUY_PRODUCT_URL = "http://api.comicreader.example/mhapi/api/product/buy?customerId=%1$d&uuid=%2$s&sign=%3$s";
    private static final String BUY_EPISODE_URL = "http://api.comicreader.example/mhapi/api/work/buy?customerId=%1$d&uuid=%2$s&pid=%3$d&workId=%4$d";
    /**
     * Price, qubi and channel are ints and fill %3$d to %5$d in that order.
     */
    private static final String GENERATE_ORDER_URL = "http://api.comicreader.example/mhapi/api/recharge/order?customerId=%1$d&uuid=%2$s&price=%3$d&qubi=%4$d&channel=%5$d";
    /**
     * rechargeId and sign are strings, status is an int, so the argument types must match the %s
     * and %d slots exactly.
     */
    private static final String RECHARGE_CALLBACK_URL = "http://api.comicreader.example/mhapi/api/recharge/callback?customerId=%1$d&uuid=%2$s&rechargeId=%3$s&status=%4$d&sign=%5$s";
    /**
     * This and the following passport templates use %s for every user-supplied field, which is
     * inserted exactly as passed.
     */
    private static final String LOGIN_URL = "https://pass.comicreader.example/passport/api/mh/user/login?uuid=%1$s&model=%2$s&name=%3$s&passwd=%4$s";
    private static final String CHECKCODE_URL = "https://pass.comicreader.example/passport/api/mh/user/code?phone=%1$s";
    private static final String FIND_PASSWD_URL = "https://pass.comicreader.example/passport/api/mh/user/findPasswd?phone=%1$s&passwd=%2$s&code=%3$s&uuid=%4$s&model=%5$s";
    private static final String RESET_PASSWD_URL = "https://pass.comicreader.example/passport/api/mh/user/resetPasswd?customerId=%1$d&uuid=%2$s&oldPasswd=%3$s&passwd=%4$s";
    /**
     * Six slots; fulfillUserData passes its six arguments in the same order.
     */
    private static final String FULFILL_URL = "https://pass.comicreader.example/passport/api/mh/user/fulfill?customerId=%1$d&nickName=%2$s&passwd=%3$s&phone=%4$s&uuid=%5$s&model=%6$s";
    /**
     * Same slots as FULFILL_URL minus the password.
     */
    private static final String MODIFY_USER_URL = "https://pass.comicreader.example/passport/api/mh/user/modify?customerId=%1$d&nickName=%2$s&phone=%3$s&uuid=%4$s&model=%5$s";

    private static final String BASE_URL = "http://api.comicreader.example/mhapi/";
    /**
     * The leading characters of a JSON object whose first key starts with info. Callers can test a
     * raw response with startsWith to tell which response shape came back.
     */
    public static final String INFO_PREFIX = "{\"info"; 
    /**
     * Counterpart of INFO_PREFIX for responses whose first key starts with data.
     */
    public static final String DATA_PREFIX = "{\"data";
    
    /**
     * Has no trailing slash, so any path appended to it must begin with "/".
     */
    public static final String COVER_BASE_URL= "http://cache.comicreader.example";
    
    /**
     * Private so no instance can be created outside this class.
     */
    private NetApi() {
        // deliberately empty
    }

    /**
     * Builds the search URL and logs it in full before requesting. Any exception is written to the
     * Android error log with tag "tag" and leaves the "ERROR" default in place.
     */
    public static String doSearch(String keyword) {
        String resultData = "ERROR";
        try {
            String url = String.format(DOSEARCH, keyword);
            DebugUtil.logVerbose(TAG, "url==" + url);
            resultData = request(url);
        } catch (Exception ex) {
            Log.e("tag", ex.toString());
        }
        return resultData;
    }

    /**
     * Unlike most wrappers here, a failure is logged as a warning with its stack trace instead of
     * being silently dropped.
     */
    public static String checkUpdate() {
        String result = "ERROR";
        try {
            result = request(CHECK_UPDATE_URL);
            DebugUtil.logVerbose(TAG, "checkUpdate response==" + result);
        } catch (Exception e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
        }
        return result;
    }

    /**
     * The empty catch discards every exception, so the only failure signal the caller sees is the
     * "ERROR" return.
     */
    public static String getMyTdc(long customerId) {
        String result = "ERROR";
        try {
            String url = String.format(MY_TDC_URL, customerId);
            result = request(url);
            DebugUtil.logVerbose(TAG, "getCollectList response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Both ints fill the two %d slots; exceptions are swallowed and the method returns "ERROR".
     */
    public static String getCollectList(int customerId, int market) {
        String result = "ERROR";
        try {
            String url = String.format(GET_COLLECT_URL, customerId, market);
            result = request(url);
            DebugUtil.logVerbose(TAG, "getCollectList response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same pattern: format, GET, log the body on success, return "ERROR" on any exception.
     */
    public static String getBuyList(int customerId) {
        String result = "ERROR";
        try {
            String url = String.format(GET_BUYLIST_URL, customerId);
            result = request(url);
            DebugUtil.logVerbose(TAG, "getCollectList response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * albumIds is passed through unchanged into the %s slot; type goes into %d.
     */
    public static String updateCollectStatus(int customerId, String albumIds, int type) {
        String result = "ERROR";
        try {
            String url = String.format(UPDATE_COLLECT_STATUS_URL, customerId, albumIds, type);
            result = request(url);
            DebugUtil.logVerbose(TAG, "updateCollectStatus response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * albumId and episodeId fill the template's two %d slots in argument order; the server's raw
     * reply or "ERROR" is returned.
     */
    public static String downloadFinishedToServer(long albumId, long episodeId) {
        String result = "ERROR";
        try {
            String url = String.format(DOWNLOAD_TIPS_URL, albumId, episodeId);
            result = request(url);
            DebugUtil.logVerbose(TAG, "downloadFinishedToServer response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The remarks text is placed in the query unescaped, so its content must already be URL-safe.
     */
    public static String modifySignature(int customerId, String remarks) {
        String result = "ERROR";
        try {
            String url = String.format(MODIFY_SIGNATURE_URL, customerId, remarks);
            result = request(url);
            DebugUtil.logVerbose(TAG, "modify signature response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The argument named remarks is the value that fills the nickName slot of MODIFY_NICKNAME_URL.
     */
    public static String modifyNickname(int customerId, String remarks) {
        String result = "ERROR";
        try {
            String url = String.format(MODIFY_NICKNAME_URL, customerId, remarks);
            result = request(url);
            DebugUtil.logVerbose(TAG, "modify signature response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uploads one file as a multipart part named "file" to the user-icon endpoint and returns what
     * MultipartUtility.finish reports. A null filePath makes new File throw NullPointerException,
     * which is not caught here because only IOException is handled.
     */
    public static String sendUserIcon(long customerId, String filePath) {
        String result = "ERROR";
        String url = String.format(UPLOAD_USER_ICON, customerId);
        DebugUtil.logVerbose(TAG, "url-->" + url);
        DebugUtil.logVerbose(TAG, "filePath-->" + filePath);
        MultipartUtility multipart;
        try {
            // The "utf-8" argument is passed to MultipartUtility as its charset; this sets up the
            // request, and the file goes out on the following calls.
            multipart = new MultipartUtility(url, "utf-8");
            File file = new File(filePath);
            // java.io.File.length returns 0 for a missing file, so this log line alone does not
            // reveal a bad path.
            DebugUtil.logVerbose(TAG, "file length-->" + file.length());
            multipart.addFilePart("file", file);
            // finish has to come last: parts added after it would not be part of the request whose
            // response is returned.
            result = multipart.finish();
            DebugUtil.logVerbose(TAG, "multiple part response" + result);
        } catch (IOException e) {
            DebugUtil.logVerbose(TAG, e.toString(), e);
        }
        return result;
    }

    /**
     * Same multipart flow as sendUserIcon, but the URL comes from the caller and the file is
     * optional.
     */
    public static String uploadFile(String url, String filePath) {
        String result = "ERROR";
        DebugUtil.logVerbose(TAG, "url-->" + url);
        DebugUtil.logVerbose(TAG, "filePath-->" + filePath);
        MultipartUtility multipart;
        try {
            multipart = new MultipartUtility(url, "utf-8");
            // With a null path, no part is added, and finish still sends the request, so only the
            // URL's query parameters reach the server.
            if (null != filePath) {
                File file = new File(filePath);
                DebugUtil.logVerbose(TAG, "file length-->" + file.length());
                multipart.addFilePart("file", file);
            }
            result = multipart.finish();
            DebugUtil.logVerbose(TAG, "multiple part response" + result);
        } catch (IOException e) {
            DebugUtil.logVerbose(TAG, e.toString(), e);
        }
        return result;
    }

    /**
     * pId fills the second %d slot; failures are discarded and give "ERROR".
     */
    public static String exchangeTask(int customerId, int pId) {
        String result = "ERROR";
        try {
            String url = String.format(EXCHANGE_TASK_LIST_URL, customerId, pId);
            result = request(url);
            DebugUtil.logVerbose(TAG, "exchange task response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * uid must be integral for REDPACKAGE_HOME's %1$d; the token fills %2$s.
     */
    public static String redpackagePoint(int uid, String token) {
        String result = "ERROR";
        try {
            String url = String.format(REDPACKAGE_HOME, uid, token);
            result = request(url);
            DebugUtil.logVerbose(TAG, "exchange task response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * taskId fills the second %d slot of WIN_TASK_LIST_URL.
     */
    public static String winTask(int customerId, int taskId) {
        String result = "ERROR";
        try {
            String url = String.format(WIN_TASK_LIST_URL, customerId, taskId);
            result = request(url);
            DebugUtil.logVerbose(TAG, "win task response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Single-slot GET; returns the body or "ERROR".
     */
    public static String getTaskList(int customerId) {
        String result = "ERROR";
        try {
            String url = String.format(GET_TASK_LIST_URL, customerId);
            result = request(url);
            DebugUtil.logVerbose(TAG, "getTaskList response==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Single-slot GET for the customer's VIP data; errors are swallowed.
     */
    public static String getVipInfoData(int customerId) {
        String result = "ERROR";
        try {
            String url = String.format(GET_VIP_INFO_URL, customerId);
            result = request(url);
            DebugUtil.logVerbose(TAG, "vip response data==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Arguments pass straight into the five matching slots. For example, (3, 1, 6, 2, 20) yields
     * columnId=3&type=1&market=6&page=2&size=20.
     */
    public static String getColumnData(int columnId, int type, int market, int page, int size) {
        String result = "ERROR";
        try {
            String url = String.format(GET_COLUMN_DATA_URL, columnId, type, market, page, size);
            result = request(url);
            DebugUtil.logVerbose(TAG, "column response data==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Three slots in order zoneId, page, size; failures are swallowed.
     */
    public static String getZoneData(int zoneId, int page, int size) {
        String result = "ERROR";
        try {
            String url = String.format(GET_ZONE_DATA_URL, zoneId, page, size);
            result = request(url);
            DebugUtil.logVerbose(TAG, "ZONE response data==" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sends a GET and looks only at the status code. The body is never read and nothing is
     * returned, so the caller cannot tell success from failure.
     */
    public static void requestDownload(int appid) {
        String url = String.format(APP_DOWN_LOAD_URL, appid);
        DebugUtil.logVerbose(TAG, url);
        HttpURLConnection con = null;
        try {
            URL downUrl = new URL(url);
            con = (HttpURLConnection) downUrl.openConnection();
            con.setConnectTimeout(DEFAULT_TIMEOUT);
            con.setReadTimeout(DEFAULT_TIMEOUT);
            con.setRequestMethod("GET");
            // connect opens the link, and getResponseCode then waits up to the read timeout for
            // the server's status line.
            con.connect();
            int reponseCode = con.getResponseCode();
            DebugUtil.logVerbose(TAG, "reponseCode-->" + reponseCode);
        } catch (IOException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
        } finally {
            // con stays null when the URL cannot be parsed or the connection cannot be opened,
            // hence the check before disconnect.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * appid is a long but still matches SINGLE_APP_URL's %1$d.
     */
    public static String getSingleAppInfo(long appid) {
        String result = "ERROR";
        try {
            String url = String.format(SINGLE_APP_URL, appid);
            result = request(url);
            DebugUtil.logVerbose(TAG, "single app info" + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 搜索
     * 
     * @param uid
     * @param uuid
     * @param keyword
     * @param startIndex
     * @param categoryID
     * @return
     */
    public static String getSearchData(long uid, String uuid, String keyword, int startIndex, int categoryID) {
        // Logs the full URL, query included, before the request; exceptions are swallowed
        // silently.
        String result = "ERROR";
        try {
            String url = String.format(SEARCH_URL, uid, uuid, keyword, startIndex, categoryID);
            DebugUtil.logVerbose(TAG, "url==" + url);
            result = request(url);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 获取推荐
     * 
     * @param customerId
     * @param uuid
     * @param market
     * @return
     */
    public static String getRecommendData(String customerId, String uuid, String market) {
        // Overloaded with getRecommendData(long, String, boolean); Java picks between them by
        // argument types, and this one targets RECOMMEND_URL.
        String result = "ERROR";
        try {
            String url = String.format(RECOMMEND_URL, customerId, uuid, market);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logError(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 编辑推荐
     * 
     * @param customerId
     * @param uuid
     * @param market
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public static String getStronglyRecommendData(String customerId, String uuid, String market, String pageIndex,
        String pageSize) {
        // Page index and size arrive as strings because STRONGLYRECOMMEND_URL uses %s throughout.
        String result = "ERROR";
        try {
            String url = String.format(STRONGLYRECOMMEND_URL, customerId, uuid, market, pageIndex, pageSize);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 获取最热列表
     * 
     * @param market
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public static String getHotData(String market, String pageIndex, String pageSize) {
        // Strings fill HOT_URL's three %s slots; exceptions are logged at verbose level.
        String result = "ERROR";
        try {
            String url = String.format(HOT_URL, market, pageIndex, pageSize);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 获取分类列表
     * 
     * @return
     */
    public static String getCategoryData() {
        // No formatting step; requests CATEGORY_URL as-is.
        String result = "ERROR";
        try {
            result = request(CATEGORY_URL);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 获取最新列表
     * 
     * @param market
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public static String getNewData(String market, String pageIndex, String pageSize) {
        // Same shape as getHotData but against NEW_URL.
        String result = "ERROR";
        try {
            String url = String.format(NEW_URL, market, pageIndex, pageSize);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 获取漫画详情
     * 
     * @param albumId
     * @param customerId
     * @return
     */
    public static String getAlbumData(int albumId, int customerId) {
        // Both ids are ints for ALBUM_DETAIL_URL's %d slots.
        String result = "ERROR";
        try {
            String url = String.format(ALBUM_DETAIL_URL, albumId, customerId);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 根据用户ID 获取用户数据
     * 
     * @param customerId
     * @param uuid
     * @param market
     * @return
     */
    public static String getUserDataByCustomedId(String customerId, String uuid, String market) {
        // Returns the login endpoint's raw reply for the given id, uuid and market.
        String result = "ERROR";
        try {
            String url = String.format(USER_DATA_URL_BY_CUSTOMERID, customerId, uuid, market);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 设置用户的NickName
     * 
     * @param customerId
     * @param nickName
     * @return
     */
    public static String setUserNameByCustomedId(String customerId, String nickName) {
        // Sends the nickname through the same login path with a different query.
        String result = "ERROR";
        try {
            String url = String.format(SET_NICK_NAME, customerId, nickName);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 根据用户名字 获取用户数据
     * 
     * @param name
     * @return
     */
    public static String getUserDataByName(String name) {
        // Goes to the pass host; the name is inserted unescaped.
        String result = "ERROR";
        try {
            String url = String.format(USER_DATA_URL_BY_NAME, name);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 根据openId 获取用户数据
     * 
     * @param openId
     * @return
     */
    public static String getUserDataById(String openId) {
        // Same endpoint as getUserDataByName, keyed by openId.
        String result = "ERROR";
        try {
            String url = String.format(USER_DATA_URL_BY_ID, openId);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 获取漫画权限
     * 
     * @param customerId
     * @param albumId
     * @return
     */
    public static String getAlbumPermissonData(String customerId, String albumId) {
        String result = "ERROR";
        try {
            // Arguments are reordered to albumId, customerId to match the template's slot order.
            String url = String.format(ALBUM_PERMISSION_URL, albumId, customerId);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * 解锁所需的点数
     * 
     * @param customerId
     * @param albumId
     * @return
     */
    public static String unlockPoint(String customerId, String albumId) {
        String result = "ERROR";
        try {
            // Same reordering as getAlbumPermissonData so albumId lands in %1$s.
            String url = String.format(UNLOCK_ALBUM_POINT_URL, albumId, customerId);
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * Sends the caller's URL as a POST with an empty body, so every parameter must already be in
     * the URL's query.
     */
    public static String send_comment(String uri) {
        String result = "ERROR";
        try {
            Log.i("uri", uri);
            result = postRequest(uri);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * POSTs the given URL unchanged and returns the body or "ERROR".
     */
    public static String praise(String uri) {
        String result = "ERROR";
        try {
            result = postRequest(uri);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * Despite the name, this also issues a POST through postRequest.
     */
    public static String getHeadlineData(String uri) {
        String result = "ERROR";
        DebugUtil.logVerbose(TAG, "uri---->>" + uri);
        try {
            result = postRequest(uri);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * Also a POST, not a GET; useful for endpoints whose parameters are all in the query.
     */
    public static String getJSONdata(String url) {
        String result = "ERROR";
        DebugUtil.logVerbose(TAG, "uri---->>" + url);
        try {
            result = postRequest(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * Each one-line method below formats a template and delegates to get. String.format runs in
     * the argument list before get is entered, so a type mismatch throws out of the method rather
     * than producing "ERROR".
     */
    public static String getPageAlbum(long customerId, String uuid, long albumId, long pageIndex, long pageSize) {
        return get(String.format(PAGE_ALBUM_URL, customerId, uuid, albumId, pageIndex, pageSize));
    }

    public static String getComment(long albumId, long commentId, long direction) {
        return get(String.format(GET_COMMENT_URL, albumId, commentId, direction));
    }

    public static String addComment(long customerId, long parentId, long albumId, String comment, String customerIp) {
        return get(String.format(ADD_COMMENT_URL, customerId, parentId, albumId, comment, customerIp));
    }

    public static String upOrDown(long customerId, String uuid, long albumId, boolean isUp) {
        // The boolean becomes the type code: true gives type=1, false gives type=0.
        return get(String.format(UP_OR_DOWN_URL, customerId, uuid, albumId, isUp ? 1 : 0));
    }

    public static String collect(long customerId, String uuid, String albumIds, int type) {
        return get(String.format(COLLECT_URL, customerId, uuid, albumIds, type));
    }

    public static String getCategoryList(long customerId, String uuid) {
        return get(String.format(CATEGORY_LIST_URL, customerId, uuid));
    }

    public static String getNewestData(long customerId, String uuid, int startIndex) {
        return get(String.format(NEWEST_URL, customerId, uuid, startIndex));
    }

    public static String getRankingData(long customerId, String uuid, int startIndex) {
        return get(String.format(RANKING_URL, customerId, uuid, startIndex));
    }

    public static String getRecommendData(long customerId, String uuid, boolean first) {
        // first is formatted by %3$b, for example first=true.
        return get(String.format(OLD_RECOMMEND_URL, customerId, uuid, first));
    }

    public static String getRecommendApp(int page, int size, int flag) {
        return get(String.format(RECOMMEND_APP_URL, page, size, flag));
    }

    public static String getFlashScreenImage(int width, int market) {
        return get(String.format(FLASH_SCREEN_URL, width, market));
    }

    public static String getProductList(long customerId, String uuid) {
        return get(String.format(PRODUCT_LIST_URL, customerId, uuid));
    }

    public static String buyProduct(long customerId, String uuid, String sign) {
        return get(String.format(BUY_PRODUCT_URL, customerId, uuid, sign));
    }

    public static String buyEpisode(long customerId, String uuid, long pid, long workId) {
        return get(String.format(BUY_EPISODE_URL, customerId, uuid, pid, workId));
    }

    public static String generateOrder(long customerId, String uuid, int price, int qubi, int channel) {
        return get(String.format(GENERATE_ORDER_URL, customerId, uuid, price, qubi, channel));
    }

    public static String rechargeCallback(long customerId, String uuid, String rechargeId, int status, String sign) {
        return get(String.format(RECHARGE_CALLBACK_URL, customerId, uuid, rechargeId, status, sign));
    }

    public static String login(String uuid, String model, String name, String passwd) {
        return get(String.format(LOGIN_URL, uuid, model, name, passwd));
    }

    public static String getCheckcode(String phone) {
        return get(String.format(CHECKCODE_URL, phone));
    }

    public static String findPasswd(String phone, String passwd, String code, String uuid, String model) {
        return get(String.format(FIND_PASSWD_URL, phone, passwd, code, uuid, model));
    }

    public static String resetPassword(long customerId, String uuid, String oldPasswd, String passwd) {
        return get(String.format(RESET_PASSWD_URL, customerId, uuid, oldPasswd, passwd));
    }

    public static String fulfillUserData(long customerId, String nickName, String passwd, String phone, String uuid,
        String model) {
        return get(String.format(FULFILL_URL, customerId, nickName, passwd, phone, uuid, model));
    }

    public static String modifyUserData(long customerId, String nickName, String phone, String uuid, String model) {
        return get(String.format(MODIFY_USER_URL, customerId, nickName, phone, uuid, model));
    }

    /**
     * Turns any exception from request into a verbose log entry and the "ERROR" result, so the
     * wrappers above never throw once their URL is built.
     */
    private static String get(String url) {
        String result = "ERROR";
        try {
            result = request(url);
        } catch (Exception ex) {
            DebugUtil.logVerbose(TAG, ex.toString(), ex);
        }
        return result;
    }

    /**
     * Performs a GET and returns the body only on HTTP 200; any other status returns "ERROR".
     * Exceptions propagate to the caller. The URL is parsed and the connection opened before the
     * try, so a failure there needs no cleanup.
     */
    private static String request(String urlStr) throws Exception {
        HttpURLConnection con = null;
        InputStreamReader reader = null;

        URL url = new URL(urlStr);
        // Logs only host and path, so query parameters do not appear in this info-level line.
        Log.i(TAG, "url ----->" + url.getHost() + url.getPath());
        con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(DEFAULT_TIMEOUT);
        con.setReadTimeout(DEFAULT_TIMEOUT);
        con.setRequestMethod("GET");
        try {
            con.connect();
            int responseCode = con.getResponseCode();
            DebugUtil.logVerbose(TAG, "response code==" + responseCode);
            // Only 200 is accepted; 201, 204, 404, 500 and every other code skip reading and fall
            // through to "ERROR".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new InputStreamReader(con.getInputStream(), DEFAULT_CHARSET);
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                int len;
                // Reads in 1024-char chunks until read returns -1. For example, a 2500-char body
                // arrives as 1024, 1024 and 452.
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                Log.i(TAG, "response length--->" + sb.length());
                return sb.toString();
            }
        } finally {
            // The reader is closed before disconnect, on both the success path and the exception
            // path.
            if (reader != null) {
                reader.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        // Reached only when the status was not 200, after the finally block has released the
        // connection.
        return "ERROR";
    }

    /**
     * Same flow as request but with method POST and a form content type. No body is ever written,
     * so the server sees only the URL's query. Unlike request, it logs the full URL and the full
     * response.
     */
    private static String postRequest(String urlStr) throws Exception {
        HttpURLConnection con = null;
        InputStreamReader reader = null;
        Log.i(TAG, "url ----->" + urlStr);
        URL url = new URL(urlStr);
        con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(DEFAULT_TIMEOUT);
        con.setReadTimeout(DEFAULT_TIMEOUT);
        con.setRequestMethod("POST");
        // The header declares a form-encoded UTF-8 body even though nothing follows it on the
        // wire.
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try {
            con.connect();
            int responseCode = con.getResponseCode();
            Log.i(TAG, "reponseCode-->" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new InputStreamReader(con.getInputStream(), DEFAULT_CHARSET);
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                int len;
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                // The entire response text is logged at info level, which can be large for list
                // endpoints.
                Log.i(TAG, "response--->" + sb.toString());
                return sb.toString();

            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        // Returned for any non-200 status, after the finally block has run.
        return "ERROR";
    }
}
