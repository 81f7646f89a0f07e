/*
 * Robolectric tests cover the in-app web page and its MiDriveAppJs bridge, the Xiaomi account
 * connection screen and the helpers list, all against a CloudServer on port 18080 that is shared
 * by the whole class. The open helper builds a WebViewActivity and waits until its WebView has
 * loaded an address carrying locale=, and loaded reads the last loaded address back for the
 * assertions. The bridge tests check that a page on HOST gets the user token and an HTTP proxy
 * whose answer returns as a javascript: URL, and that a foreign host gets neither. The cookie
 * tests use accessToken to decode the access_token cookie and compare it with the tokens the cloud
 * issued. The Xiaomi tests pass the OAuth code through a system property, which is cleared after
 * every test.
 */
package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.ui.activity.Session.app;
import static com.mibetro.midrive.app.ui.activity.Session.await;
import static com.mibetro.midrive.app.ui.activity.Session.find;
import static com.mibetro.midrive.app.ui.activity.Session.row;
import static com.mibetro.midrive.app.ui.activity.Session.signIn;
import static com.mibetro.midrive.app.ui.activity.Session.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.WebViewCookie;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.smartmirror.MJPlugin;
import com.mibetro.smartmirror.MaiPlugin;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/**
 * A23 (the in-app web page and its JS bridge), A21 (Mi Home connect), A22 (helpers list).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    static CloudServer cloud;
    /**
     * Must name the same port that startCloud passes to CloudServer.start.
     */
    static final String HOST = "http://127.0.0.1:18080";

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
        // The advert test finds this text in the page that advertisement 7 resolves to.
        cloud.settings.adverts.put("7", "Winter tyres");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @After
    public void forgetTheXiaomiCode() {
        // The Xiaomi tests set this property to choose the OAuth code. Clearing it after each test
        // keeps one test's code out of the next.
        System.clearProperty(XiaomiOAuthorize.PROP_OAUTH_CODE);
    }

    // A23: an advertisement address is resolved to its page; the page talks to the app through MiDriveAppJs
    @Test
    public void advertPageAndItsBridge() throws Exception {
        signIn(cloud, "13500000001");
        // Carries the signed-in user's token plus advertisementId. Its string form is appended to
        // the path, and the cloud resolves it to the advert page.
        TokenRequestBody ad = new TokenRequestBody(app());
        ad.addParam("advertisementId", "7");
        WebViewActivity page = open(HOST + "/advertisementApi/goAdvertisementPage/" + ad);
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        // The activity adds a locale query to the resolved address before loading it.
        assertTrue(loaded(page).startsWith(HOST + "/h5/advert-7.html?locale="));
        assertTrue(SettingsTest.fetch(shadowOf(web).getLastLoadedUrl()).contains("Winter tyres"));

        WebViewActivity.WebViewJsBridge js = (WebViewActivity.WebViewJsBridge) shadowOf(web).getJavascriptInterface("MiDriveAppJs");
        // While the page is on HOST, the bridge hands out the same token that UserTokenStore
        // holds.
        assertEquals(UserTokenStore.getInstance(app()).getUserToken().getToken(), js.getUserToken());
        js.setTitleJS("Winter tyres");
        // The title change takes effect only when the main looper runs, so idle is needed before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Winter tyres", page.getTitle().toString());

        JSONObject request = new JSONObject();
        request.put("url", HOST + "/accountApi/getAllUserInfo");
        request.put("requestBody", new TokenRequestBody(app()).toString());
        request.put("headers", JSONObject.parseObject("{\"Content-Type\":\"application/json\"}"));
        // The request code is echoed back as the first argument of the callback, which is how the
        // await below recognises the answer.
        request.put("requestCode", "42");
        js.performHttpRequest(request.toJSONString());
        // The reply arrives asynchronously and is delivered by loading a javascript: URL. The
        // await polls until that URL appears. String.valueOf guards against a null before the
        // load.
        await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:window.BridgeApi.HttpProxyCallback('42'"));
        // The proxied getAllUserInfo answer carries the account's phone number.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("13500000001"));

        // a page of another host the user goes on to gets neither the token nor the proxy
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/page", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(js.getUserToken());
        // The refused proxy call returns 0 and posts nothing, so the main looper is still idle
        // afterwards.
        assertEquals(0, js.performHttpRequest(request.toJSONString()));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        // Ending the session this way must clear the stored token and start LoginActivity.
        js.loginExpired();
        started(LoginActivity.class);
        assertNull(UserTokenStore.getInstance(app()).getUserToken());
    }

    // A23: a page's file input gets its answer, none, when the chooser closes without a choice,
    // so the page can open the chooser again
    @Test
    public void fileChooserClosedWithoutAChoiceAnswersThePage() throws Exception {
        // No sign-in is needed, because only the chooser's answer is checked.
        WebViewActivity page = open(HOST + "/h5/feed-helper.html");
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        List<Uri[]> answers = new ArrayList<>();
        // answers::add serves as the ValueCallback. Every delivery is recorded, so a size of 1
        // proves the page got exactly one answer.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        // btn_single closes the chooser dialog without choosing anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_single).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        // The single answer is a null array rather than an empty one.
        assertNull(answers.get(0));
    }

    // A23: a page that needs the login gets a web access token as its cookie: through
    // ?ExchangeWebToken= in the address, or the cookie the drawer's BBS row hands over
    @Test
    public void pagesWithAWebAccessToken() throws Exception {
        long user = signIn(cloud, "13500000002").getLongValue("userID");
        String helper = HOST + "/h5/feed-helper.html";
        open(helper + "?ExchangeWebToken=" + URLEncoder.encode("{\"domain\":\"127.0.0.1\",\"path\":\"/\"}", "UTF-8"));
        String first = accessToken(helper);
        // webTokens maps each web token the cloud issued to its user id, so this proves the cookie
        // belongs to the signed-in user.
        assertEquals(Long.valueOf(user), cloud.settings.webTokens.get(first));

        String bbs = HOST + "/h5/bbs.html";
        // The cookie describes only the URL, name, domain and path, and no value. The token found
        // afterwards therefore comes from the activity's own exchange.
        WebViewCookie cookie = new WebViewCookie();
        cookie.setUrl(bbs);
        cookie.setName("access_token");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra(WebViewActivity.URL_KEY, bbs)
                .putExtra(WebViewActivity.ACCESS_TOKEN_COOKIE_KEY, cookie);
        WebViewActivity forum = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        await(() -> loaded(forum).startsWith(bbs + "?locale="));
        // The second page gets a fresh token, different from the first, yet issued for the same
        // user.
        assertNotEquals(first, accessToken(bbs));
        assertEquals(Long.valueOf(user), cloud.settings.webTokens.get(accessToken(bbs)));
    }

    // A21: the first visit authorises with Xiaomi, shows the support page; unbinding leaves
    @Test
    public void connectBindsShowsTheSupportPageAndUnbinds() throws Exception {
        JSONObject account = signIn(cloud, "13500000003");
        System.setProperty(XiaomiOAuthorize.PROP_OAUTH_CODE, "mi-code-1");
        // The cloud maps this code to Xiaomi id 8801, which the binding then records in
        // thirdPartyAuths.
        cloud.settings.xiaomiCodes.put("mi-code-1", 8801L);
        OauthCenterActivity connect = Robolectric.buildActivity(OauthCenterActivity.class).setup().get();
        // The support page loads only after the authorisation and binding round trip. Each poll
        // runs 100 ms of main-looper time.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            WebView web = connect.findViewById(R.id.web_view);
            return String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(HOST + "/h5/connect-support.html?locale=");
        });
        assertEquals(8801L, account.getJSONArray("thirdPartyAuths").getJSONObject(0).getLongValue("thirdPartyId"));

        // The title bar's next button opens the connect helper page in WebViewActivity.
        connect.findViewById(R.id.title_bar_next).performClick();
        Intent helper = shadowOf(connect).getNextStartedActivity();
        assertEquals(HOST + "/h5/connect-helper.html", helper.getStringExtra(WebViewActivity.URL_KEY));

        connect.findViewById(R.id.unbind).performClick();
        // btn_right confirms the unbind dialog. The screen finishes once the cloud has removed the
        // binding.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        await(connect::isFinishing);
        assertTrue(account.getJSONArray("thirdPartyAuths").isEmpty());
    }

    // A21: the cloud refuses the authorisation: the user is told and the screen closes
    @Test
    public void refusedAuthorisationIsReported() throws Exception {
        signIn(cloud, "13500000004");
        // The cloud has no entry for this code. The toast shows the cloud's own refusal message,
        // and the screen finishes.
        System.setProperty(XiaomiOAuthorize.PROP_OAUTH_CODE, "stale-code");
        OauthCenterActivity connect = Robolectric.buildActivity(OauthCenterActivity.class).setup().get();
        await(connect::isFinishing);
        assertEquals("unknown authorisation code", ShadowToast.getTextOfLatestToast());
    }

    // A22: drawer > help lists the plug-ins in plugins.xml order; a tap opens that plug-in's web helper
    @Test
    public void helpersListsThePluginsAndOpensTheirHelp() throws Exception {
        signIn(cloud, "13500000005");
        // getHelperList follows the order of plugins.xml, so index 1 is the MaiPlugin used below.
        List<IPlatformPlugin> list = MiDrive.getInstance(app()).getHelperList();
        assertEquals(MJPlugin.class, list.get(0).getClass()); // plugins.xml lists the MJ mirror first
        assertEquals(MaiPlugin.class, list.get(1).getClass());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeTest.settle();
        HomeTest.openDrawer(home);
        RecyclerView menu = home.findViewById(R.id.user_center_list);
        // Scrolling to the last row lets the help row be laid out before it is looked up.
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1); // the lower rows
        HomeTest.settle();
        ((View) HomeTest.named(home, home.getString(R.string.usercenter_help)).getParent()).performClick();
        HelpersActivity helpers = Robolectric.buildActivity(HelpersActivity.class, started(HelpersActivity.class)).setup().get();
        RecyclerView rows = helpers.findViewById(R.id.recyclerView);
        // Row 1 of the helpers screen must show the name of list index 1, the MaiPlugin.
        assertEquals(list.get(1).getPluginName(), ((TextView) row(rows, 1).findViewById(R.id.title)).getText().toString());
        row(rows, 1).performClick();
        // The help opens the plug-in's own WebViewActivity, not the app's, with the address in a
        // plain url extra.
        Intent help = started(com.mibetro.smartmirror.ui.activity.WebViewActivity.class);
        assertTrue(help.getStringExtra("url").endsWith("/h5/sm/mai/deviceHelpPage.html")); // the tapped kind's page
    }

    /** The access token in the page's access_token cookie, after the page has loaded. */
    private static String accessToken(String pageUrl) throws Exception {
        // String.valueOf turns a missing cookie header into "null", so the parsing below still
        // gets a string.
        String cookie = String.valueOf(CookieManager.getInstance().getCookie(pageUrl));
        // 13 is the length of "access_token=", so the substring starts at the value, and the split
        // keeps it only up to the next ';'. For "a=1; access_token=%7B...%7D; b=2" this yields
        // %7B...%7D, which decodes to the JSON read next.
        String value = URLDecoder.decode(cookie.substring(cookie.indexOf("access_token=") + 13).split(";")[0], "UTF-8");
        return JSONObject.parseObject(value).getString("accessToken");
    }

    private static String loaded(Activity page) {
        // String.valueOf makes a page that has loaded nothing yet read as "null", so callers can
        // apply startsWith and contains without a null check.
        return String.valueOf(shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    /** Opens the page and waits until it has loaded its address. */
    private static WebViewActivity open(String url) throws Exception {
        // PAGE_TITLE_KEY gives the activity a starting title. The bridge test later replaces it
        // through setTitleJS.
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra(WebViewActivity.URL_KEY, url)
                .putExtra(WebViewActivity.PAGE_TITLE_KEY, "Page");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Every address that loads through the activity has gained locale=, so its presence means
        // the first load has happened.
        await(() -> loaded(page).contains("locale="));
        return page;
    }
}
