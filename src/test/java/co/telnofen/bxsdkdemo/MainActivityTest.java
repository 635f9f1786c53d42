/*
 * Checks MainActivity's WebView behaviour under Robolectric without any network traffic. Each test
 * builds the activity through start, which clears the shared script log and keeps the inner
 * android.webkit.WebView behind the X5 wrapper, then fires that view's WebViewClient or
 * WebChromeClient callbacks directly. Assertions read view visibilities, the shadow's last loaded
 * URL, started intents and the RecordingWebView log. Delayed work is reached by moving the main
 * looper's clock by exact durations, so the timing tests pin the delays MainActivity posts.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives MainActivity under Robolectric. No page is fetched: the tests play the engine's part by
 * calling the page callbacks on the X5 WebView's inner android.webkit.WebView clients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /**
     * Stands for an ordinary web page; the back-key test relies on it differing from Contants.url,
     * so the activity treats it as a page other than home.
     */
    private static final String PAGE = "https://shop.example/goods/1";

    /** Keeps every URL and script that the page is given, not just the last. */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every shadowed WebView, pop-ups included, and survives
         * between tests; start and scriptsOnFinish clear it before anything reads it.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Records before delegating, so ShadowWebView still tracks the last URL; scripts
            // MainActivity runs through loadUrl also land here, which is how the script tests see
            // them.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private MainActivity activity;
    private android.webkit.WebView inner;

    /**
     * The log is cleared before the activity is built so that the loads made during setup are the
     * only ones in it; the cast below holds only if the X5 wrapper's getView returns a system
     * WebView, which every shadow lookup here needs.
     */
    private void start(Intent intent) {
        RecordingWebView.loaded.clear();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        inner = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
    }

    private WebViewClient client() {
        return shadowOf(inner).getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static WebResourceRequest request(String url) {
        // WebResourceRequest is an interface, so a dynamic proxy fakes it: getUrl returns the
        // parsed address, every boolean method such as isForMainFrame or hasGesture returns true,
        // and anything else, such as headers or method, returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url)
                                : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
    }

    private String lastLoaded() {
        return shadowOf(inner).getLastLoadedUrl();
    }

    private void back() {
        // Only a key-down event is sent, with no key-up, so the back behaviour checked below must
        // already happen on ACTION_DOWN.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launcherOpensShopHomeWithSettingsBridgeAndClients() {
        // Resolved from the manifest, so this proves MainActivity is the launcher entry; with no
        // launcher activity it is null and the next line fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        assertEquals(Contants.url, lastLoaded());
        assertTrue(inner.getSettings().getJavaScriptEnabled());
        assertTrue(inner.getSettings().supportMultipleWindows());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, inner.getSettings().getMixedContentMode());
        assertNotNull(shadowOf(inner).getJavascriptInterface("android"));
        assertNotNull(client());
        assertNotNull(shadowOf(inner).getWebChromeClient());
    }

    @Test
    public void urlExtraWinsAndNonWebExtraLoadsNothing() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", PAGE));
        assertEquals(PAGE, lastLoaded());
        // A second start builds a fresh activity and view; a non-web scheme in the extra leaves
        // lastLoaded null, so not even the home page is loaded.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "weixin://dl/business"));
        assertNull(lastLoaded());
    }

    @Test
    public void pageStartShowsSpinnerAndCoverAndFinishHidesThem() {
        start(null);
        // Forced visible first, so the assertion after onPageStarted proves that a new page hides
        // the error screen.
        activity.findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        client().onPageStarted(inner, PAGE, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));
        client().onPageFinished(inner, PAGE);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        // The cover must end INVISIBLE rather than GONE; either other state fails this check.
        assertEquals(View.INVISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void loadErrorShowsErrorScreenThatReloadsTheFailedPage() {
        start(null);
        client().onPageStarted(inner, PAGE, null);
        // request(PAGE) answers true to isForMainFrame, so the failure is reported as one of the
        // main page.
        client().onReceivedError(inner, request(PAGE), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        // A finish that follows the error must leave the error screen showing.
        client().onPageFinished(inner, PAGE);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, lastLoaded());
    }

    @Test
    public void errorTitleShowsErrorScreenAndOtherTitlesDoNot() {
        start(null);
        shadowOf(inner).getWebChromeClient().onReceivedTitle(inner, "秒拼团");
        assertEquals(View.GONE, visibility(R.id.net_error));
        // Only this second title switches to the error screen; the first shows that ordinary
        // titles change nothing.
        shadowOf(inner).getWebChromeClient().onReceivedTitle(inner, "网页无法打开");
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
    }

    @Test
    public void webLinkLoadsHereOtherAppLinkOpensThatAppAndClearsHistoryLater() {
        start(null);
        // A web link is consumed (true) and loaded by the activity itself through loadUrl, without
        // starting any other activity.
        assertTrue(client().shouldOverrideUrlLoading(inner, request(PAGE)));
        assertEquals(PAGE, lastLoaded());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client().shouldOverrideUrlLoading(inner, request("weixin://dl/business")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("weixin://dl/business", opened.getDataString());
        // lastLoaded was PAGE after the first link, so Contants.url here means the home page was
        // loaded again after the app link was handed off.
        assertEquals(Contants.url, lastLoaded());
        // Pins the history clearing between 400 and 500 ms after the app link: nothing at 400 ms,
        // done by 400 + 100 = 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(shadowOf(inner).wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(inner).wasClearHistoryCalled());
    }

    @Test
    public void popUpWindowLinkOpensInTheBrowser() {
        start(null);
        android.webkit.WebView.WebViewTransport transport = inner.new WebViewTransport();
        // Posting to the main-looper handler lets the message sent to target be delivered by the
        // idle below.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(inner).getWebChromeClient().onCreateWindow(inner, false, true, message));
        // Runs what MainActivity posted; by then the transport must carry the pop-up view it
        // created, whose own client sends links to the browser.
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView popUp = transport.getWebView();
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, request(PAGE));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(PAGE, opened.getDataString());
    }

    @Test
    public void logoSupportLinkAndBannerGetEmptyResponsesOthersPass() {
        start(null);
        // A non-null response stands in for the resource, so the logo, the support-logo link and
        // the banner are never fetched; null lets a plain image load normally.
        assertNotNull(client().shouldInterceptRequest(inner, request("https://img.example/shop/logo.png")));
        assertNotNull(client().shouldInterceptRequest(inner, request("https://www.youzan.com?from_source=support_logo")));
        assertNotNull(client().shouldInterceptRequest(inner, request("https://img.example/a/banner.png")));
        assertNull(client().shouldInterceptRequest(inner, request("https://img.example/goods.png")));
    }

    /**
     * Returns the live static list, not a copy, so loads posted later by the activity still show
     * up in it.
     */
    private List<String> scriptsOnFinish(String page) {
        RecordingWebView.loaded.clear();
        client().onPageFinished(inner, page);
        return RecordingWebView.loaded;
    }

    @Test
    public void finishedPagesGetTheirScripts() {
        start(null);
        // List equality also checks order, so each page's scripts must run in exactly this
        // sequence.
        assertEquals(List.of(activity.hideAccountJs(), activity.hideFooterJs(), activity.hideCopyrightJs()),
                scriptsOnFinish("https://www.site.example/m/reg/"));
        assertEquals(List.of(activity.agreementLinkJs(), activity.hideFooterJs(), activity.hideCopyrightJs()),
                scriptsOnFinish("https://www.site.example/m/reg/reg.php"));
        assertEquals(List.of(activity.hideFooterJs(), activity.footerAgreementLinkJs(), activity.hideCopyrightJs()),
                scriptsOnFinish("https://passport.youzan.com/register?redirectUrl=x"));
        assertEquals(List.of(activity.hideFooterJs(), activity.hideCopyrightJs()),
                scriptsOnFinish("https://h5.youzan.com/v2/im?c=wsc&v=2"));
        // All four finishes happen at the same clock time and the log holds only the last page's
        // two scripts; nothing arrives by 1900 ms, and by 1900 + 100 = 2000 ms renameShopJs has
        // been loaded by one of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(2, RecordingWebView.loaded.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.renameShopJs(), lastLoaded());
    }

    @Test
    public void bridgeNextOpensAgreementScreen() throws Exception {
        start(null);
        Object bridge = shadowOf(inner).getJavascriptInterface("android");
        // Reflection is used because only the bridge's runtime class is known here; next must be
        // public and take one String, whose value is ignored by this check.
        bridge.getClass().getMethod("next", String.class).invoke(bridge, "ssssssssssssss");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), opened.getComponent().getClassName());
        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class, opened).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the string; if no view has it, get(0) throws
        // and the test fails.
        xieyi.getWindow().getDecorView().findViewsWithText(found, "《服务条款和用户协议》", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(View.VISIBLE, found.get(0).getVisibility());
    }

    @Test
    public void backClosesAppOnHomePageElseGoesBackOrClosesWithoutHistory() {
        start(null);
        // canGoBack is true, yet on the home page back must close the activity without calling
        // goBack.
        shadowOf(inner).setCanGoBack(true);
        client().onPageFinished(inner, Contants.url);
        back();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(inner).getGoBackInvocations());

        // Rebuilding gives a new view and shadow, so the goBack count starts again at zero.
        start(null);
        client().onPageFinished(inner, PAGE);
        shadowOf(inner).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(inner).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(inner).setCanGoBack(false);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedFromQqDropsWebViewMargins() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
                MainActivity.class, new Intent().putExtra("gotoqq", true)).create().start();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                controller.get().findViewById(R.id.webview).getLayoutParams();
        params.topMargin = 48;
        params.bottomMargin = 48;
        controller.resume();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void qqBrowserLabelIsHiddenAfterLayout() {
        start(null);
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(R.id.net_error).getParent()).addView(label);
        // Idling lets the posted layout work run; it must find the label added after start and
        // hide it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, label.getVisibility());
    }
}
