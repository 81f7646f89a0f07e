/*
 * Part of the cloud API stand-in: the account paths (password, verify-code, Xiaomi and Facebook
 * sign-in, register, reset, logout, agreement version, account closing) and the guide's
 * addAccountCar, working on CloudServer's public maps. Accounts are JSON objects with userID,
 * userName, email|mobile, passWord (as the app derives it), xiaomiId, facebookId,
 * agreementVersion, guideStatus, cars and, while pending deletion, deleteTime.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.key.MibetroKeyUtils;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Handler;
import standin.cloud.CloudServer.Request;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountRoutes {

    public static final int BAD_REQUEST = 500010;
    public static final int VERIFY_CODE_WRONG = 500011;
    public static final int ACCOUNT_EXISTS = 500012;
    public static final int ACCOUNT_NOT_FOUND = 500013;
    public static final int WRONG_PASSWORD = 500014;
    public static final int XIAOMI_TOKEN_UNKNOWN = 500015;
    public static final int FACEBOOK_TOKEN_UNKNOWN = 500016;
    public static final int NOT_CLOSING = 500017;
    /** The app's own codes: phone bound to another Xiaomi account; deletion under way, too late to cancel. */
    public static final int PHONE_BOUND_TO_OTHER_XIAOMI = 5002001;
    public static final int DELETION_IN_PROGRESS = 5003001;
    /** How long a closed account stays pending deletion (cancellable). */
    public static final long DELETE_DELAY_MS = 15L * 24 * 3600 * 1000;

    private static final Set<String> REQUEST_FIELDS = Set.of("token", "uuid", "ts", "channel", "sig", "deviceType");

    private final CloudServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextUserId = new AtomicLong(10001);
    private final AtomicLong nextCarId = new AtomicLong(1);
    /** xiaomiId -> userID of the phone account waiting for updateXiaomiId to take it over. */
    private final Map<Long, Long> pendingXiaomi = new ConcurrentHashMap<>();

    private AccountRoutes(CloudServer server) {
        this.server = server;
    }

    /** The passWord the app sends for a plain password (for tests that seed accounts). */
    public static String passWord(String plain) {
        return new MibetroKeyUtils().sign(2001001L, null, "dashcam" + plain);
    }

    static void install(CloudServer server) {
        AccountRoutes r = new AccountRoutes(server);
        r.add("/accountApi/V3/userLoginPwd", false, true, r::loginPwd);
        r.add("/accountApi/V2/userGetVerifyCode", false, false, r::getVerifyCode);
        r.add("/accountApi/V3/sendUserVerifyCode", false, true, r::sendVerifyCode);
        r.add("/accountApi/V2/userLogin", false, false, r::userLogin);
        r.add("/accountApi/V3/userRegist", false, true, r::register);
        r.add("/accountApi/V3/changePwd", false, true, r::changePwd);
        r.add("/accountApi/V2/xiaomiUserLogin", false, false, req -> r.xiaomiLogin(req, true));
        r.add("/accountApi/V2/xiaomiUserLoginWithoutMobile", false, false, req -> r.xiaomiLogin(req, false));
        r.add("/accountApi/updateXiaomiId", false, false, r::updateXiaomiId);
        r.add("/accountApi/channel/facebookLogin", false, false, r::facebookLogin);
        r.add("/accountApi/V3/userLogOut", false, false, req -> {
            server.tokens.remove(String.valueOf(req.body().getString("token")));
            return true;
        });
        r.add("/accountApi/V2/getUserAgreementVersion", true, false,
                req -> r.me(req).getIntValue("agreementVersion"));
        r.add("/accountApi/V2/updateUserAgreementVersion", true, false, req -> {
            r.me(req).put("agreementVersion", req.body().getIntValue("agreementVersion"));
            return true;
        });
        r.add("/userDataSecurityApi/closeAccount", true, false, req -> {
            r.me(req).put("deleteTime", System.currentTimeMillis() + DELETE_DELAY_MS);
            return true;
        });
        r.add("/userDataSecurityApi/closeAccountCancel", true, false, r::closeAccountCancel);
        r.add("/carserviceApi/V3/addAccountCar", true, false, r::addAccountCar);
    }

    /** Registers a route whose handler runs under one lock, so account updates don't interleave. */
    private void add(String path, boolean needsToken, boolean ownSignature, Handler h) {
        if (ownSignature) server.ownSignaturePaths.add(path);
        server.route(path, needsToken, req -> {
            synchronized (this) {
                return h.handle(req);
            }
        });
    }

    private Object loginPwd(Request req) {
        JSONObject b = req.body();
        checkSig(b, true);
        String[] who = who(b);
        JSONObject acct = existing(who);
        String pw = acct.getString("passWord");
        if (pw == null || !pw.equals(b.getString("passWord"))) throw new ApiError(WRONG_PASSWORD, "wrong password");
        return tokenReply(acct, b, false);
    }

    /** Form post: mobile, type, timestamp, sign = sign(0, timestamp, mobile). */
    private Object getVerifyCode(Request req) {
        JSONObject b = req.body();
        String mobile = required(b, "mobile");
        String expected = new MibetroKeyUtils().a(0L, b.getLong("timestamp"), mobile);
        if (!expected.equals(b.getString("sign"))) throw new ApiError(CloudServer.SIGNATURE_ERROR, "signature error");
        return issueCode("login", mobile);
    }

    /** type 1 = register (account must be new), 2 = reset password (account must exist). */
    private Object sendVerifyCode(Request req) {
        JSONObject b = req.body();
        checkSig(b, false);
        String[] who = who(b);
        int type = b.getIntValue("type");
        boolean exists = find(who[0], who[1]) != null;
        if (type == 1 && exists) throw new ApiError(ACCOUNT_EXISTS, "account already exists");
        if (type == 2 && !exists) throw new ApiError(ACCOUNT_NOT_FOUND, "account does not exist");
        if (type != 1 && type != 2) throw new ApiError(BAD_REQUEST, "unknown verify code type " + type);
        return issueCode(type == 1 ? "register" : "reset", who[1]);
    }

    /** Quick login with a code; creates the account if new; with xiaomiAccessToken binds that Xiaomi id. */
    private Object userLogin(Request req) {
        JSONObject b = req.body();
        String mobile = required(b, "mobile");
        String xiaomiToken = b.getString("xiaomiAccessToken");
        Long xid = xiaomiToken == null ? null : xiaomiId(xiaomiToken);
        JSONObject acct = find("mobile", mobile);
        if (xid != null && acct != null && acct.getLong("xiaomiId") != null && !xid.equals(acct.getLong("xiaomiId"))) {
            throw new ApiError(PHONE_BOUND_TO_OTHER_XIAOMI, "this phone is bound to another Xiaomi account");
        }
        useCode("login", mobile, b.getString("mobileVerifyCode"));
        boolean newUser = acct == null;
        if (newUser) acct = create("mobile", mobile);
        boolean oldExists = false;
        if (xid != null && !xid.equals(acct.getLong("xiaomiId"))) {
            if (find("xiaomiId", xid) != null) {
                oldExists = true; // the app asks, then calls updateXiaomiId to move the id here
                pendingXiaomi.put(xid, acct.getLong("userID"));
            } else {
                acct.put("xiaomiId", xid);
            }
        }
        JSONObject reply = tokenReply(acct, b, newUser);
        reply.put("xiaomiOldAccountExist", oldExists);
        return reply;
    }

    private Object register(Request req) {
        JSONObject b = req.body();
        checkSig(b, true);
        String[] who = who(b);
        String pw = required(b, "passWord");
        if (find(who[0], who[1]) != null) throw new ApiError(ACCOUNT_EXISTS, "account already exists");
        useCode("register", who[1], b.getString("verifyCode"));
        create(who[0], who[1]).put("passWord", pw);
        return "register success";
    }

    private Object changePwd(Request req) {
        JSONObject b = req.body();
        checkSig(b, true);
        String[] who = who(b);
        String pw = required(b, "passWord");
        JSONObject acct = existing(who);
        useCode("reset", who[1], b.getString("verifyCode"));
        acct.put("passWord", pw);
        return "password changed";
    }

    /** needMobile: a Xiaomi id without an account with a phone answers mobileNeeded=true. */
    private Object xiaomiLogin(Request req, boolean needMobile) {
        JSONObject b = req.body();
        Long xid = xiaomiId(b.getString("xiaomiAccessToken"));
        JSONObject acct = find("xiaomiId", xid);
        if (needMobile && (acct == null || acct.getString("mobile") == null)) {
            JSONObject reply = new JSONObject(true);
            reply.put("channel", channel(b));
            reply.put("xiaomiId", xid);
            reply.put("mobileNeeded", true);
            reply.put("guideStatus", 0);
            return reply;
        }
        boolean newUser = acct == null;
        if (newUser) acct = create("xiaomiId", xid);
        return tokenReply(acct, b, newUser);
    }

    /** Binds the Xiaomi id to the account waiting from userLogin, else to the token's account. */
    private Object updateXiaomiId(Request req) {
        JSONObject b = req.body();
        Long xid = xiaomiId(b.getString("xiaomiAccessToken"));
        Long pending = pendingXiaomi.remove(xid);
        JSONObject target = pending != null ? server.accounts.get(pending) : tokenAccount(b);
        if (target == null) throw new ApiError(BAD_REQUEST, "no account to bind the Xiaomi account to");
        if (target.getLong("xiaomiId") != null && !xid.equals(target.getLong("xiaomiId"))) {
            throw new ApiError(PHONE_BOUND_TO_OTHER_XIAOMI, "this account is bound to another Xiaomi account");
        }
        for (JSONObject other : server.accounts.values()) {
            if (xid.equals(other.getLong("xiaomiId"))) other.remove("xiaomiId");
        }
        target.put("xiaomiId", xid);
        return true;
    }

    private Object facebookLogin(Request req) {
        JSONObject b = req.body();
        String token = b.getString("accessToken");
        String fid = token == null ? null : server.facebookTokens.get(token);
        if (fid == null) throw new ApiError(FACEBOOK_TOKEN_UNKNOWN, "unknown Facebook access token");
        JSONObject acct = find("facebookId", fid);
        boolean newUser = acct == null;
        if (newUser) acct = create("facebookId", fid);
        return tokenReply(acct, b, newUser);
    }

    private Object closeAccountCancel(Request req) {
        JSONObject acct = me(req);
        Long deleteTime = acct.getLong("deleteTime");
        if (deleteTime == null) throw new ApiError(NOT_CLOSING, "account is not being closed");
        if (System.currentTimeMillis() >= deleteTime) {
            throw new ApiError(DELETION_IN_PROGRESS, "account deletion is in progress and can no longer be cancelled");
        }
        acct.remove("deleteTime");
        return true;
    }

    /** Stores the car (request fields plus id) under the account; answers its id. Ends the guide. */
    private Object addAccountCar(Request req) {
        JSONObject acct = me(req);
        JSONObject car = new JSONObject(true);
        long id = nextCarId.getAndIncrement();
        car.put("id", id);
        car.put("accountID", acct.getLong("userID"));
        req.body().forEach((k, v) -> {
            if (!REQUEST_FIELDS.contains(k)) car.put(k, v);
        });
        acct.getJSONArray("cars").add(car);
        acct.put("guideStatus", 1);
        return id;
    }

    /** The UserToken JSON the app parses, with a new token. */
    private JSONObject tokenReply(JSONObject acct, JSONObject b, boolean newUser) {
        JSONObject t = new JSONObject(true);
        t.put("token", server.issueToken(acct));
        t.put("channel", channel(b));
        t.put("userID", acct.getLong("userID"));
        t.put("userName", acct.getString("userName"));
        t.put("xiaomiId", acct.getLong("xiaomiId"));
        t.put("guideStatus", acct.getIntValue("guideStatus"));
        t.put("mobileNeeded", false);
        t.put("xiaomiOldAccountExist", false);
        t.put("newUser", newUser);
        t.put("confFileUrl", server.url() + CloudServer.CONF_PATH);
        return t;
    }

    private JSONObject create(String field, Object value) {
        JSONObject a = new JSONObject(true);
        long id = nextUserId.getAndIncrement();
        a.put("userID", id);
        a.put("userName", String.valueOf(value));
        a.put(field, value);
        a.put("agreementVersion", 0);
        a.put("guideStatus", 0);
        a.put("cars", new JSONArray());
        server.accounts.put(id, a);
        return a;
    }

    private JSONObject existing(String[] who) {
        JSONObject acct = find(who[0], who[1]);
        if (acct == null) throw new ApiError(ACCOUNT_NOT_FOUND, "account does not exist");
        return acct;
    }

    private JSONObject find(String field, Object value) {
        for (JSONObject a : server.accounts.values()) {
            if (value != null && String.valueOf(value).equals(a.getString(field))) return a;
        }
        return null;
    }

    /** The account of the request's token (the token check has already run). */
    private JSONObject me(Request req) {
        JSONObject acct = tokenAccount(req.body());
        if (acct == null) throw new ApiError(CloudServer.TOKEN_INVALID, "token invalid");
        return acct;
    }

    private JSONObject tokenAccount(JSONObject b) {
        String token = b.getString("token");
        return token == null ? null : server.tokens.get(token);
    }

    private Long xiaomiId(String accessToken) {
        Long xid = accessToken == null ? null : server.xiaomiTokens.get(accessToken);
        if (xid == null) throw new ApiError(XIAOMI_TOKEN_UNKNOWN, "unknown Xiaomi access token");
        return xid;
    }

    /** {field, value}: "email" when an email is given, else "mobile". */
    private static String[] who(JSONObject b) {
        for (String field : new String[] {"email", "mobile"}) {
            String v = b.getString(field);
            if (v != null && !v.isEmpty()) return new String[] {field, v};
        }
        throw new ApiError(BAD_REQUEST, "email or mobile is required");
    }

    /** The account calls' sig: sign(channel, ts, deviceType + email|"null" + mobile|"null" [+ passWord]). */
    private static void checkSig(JSONObject b, boolean withPassword) {
        String content = b.getString("deviceType") + b.getString("email") + b.getString("mobile")
                + (withPassword ? b.getString("passWord") : "");
        String expected = new MibetroKeyUtils().a(b.getLongValue("channel"), b.getLong("ts"), content);
        if (!expected.equals(b.getString("sig"))) throw new ApiError(CloudServer.SIGNATURE_ERROR, "signature error");
    }

    private String issueCode(String purpose, String account) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        server.verifyCodes.put(purpose + ":" + account, code);
        System.out.println("[cloud] verify code for " + account + ": " + code);
        return "verify code sent";
    }

    /** A code is good once; a wrong or missing one is refused and the stored one kept. */
    private void useCode(String purpose, String account, String code) {
        String key = purpose + ":" + account;
        String expected = server.verifyCodes.get(key);
        if (expected == null || !expected.equals(code)) throw new ApiError(VERIFY_CODE_WRONG, "verify code wrong or expired");
        server.verifyCodes.remove(key);
    }

    private static String required(JSONObject b, String field) {
        String v = b.getString(field);
        if (v == null || v.isEmpty()) throw new ApiError(BAD_REQUEST, field + " is required");
        return v;
    }

    private static Long channel(JSONObject b) {
        try { return b.getLong("channel"); } catch (RuntimeException e) { return null; }
    }
}
