/*
 * Hosts a full-screen com.tencent.smtt WebView that opens a start URL (the intent's "url" extra,
 * else Contants.url) and reshapes the pages it shows. setUpWebView wires a chrome client for
 * titles and new windows, a view client that routes links, blocks some image requests and injects
 * the scripts built by the *Js methods, and a JavaScript bridge named android that opens
 * XieyiActivity. onPageFinished records the field url, which onKeyDown reads to choose between
 * exiting and going back. net_err, set on load errors and cleared when a page starts, decides
 * whether the error panel stays up.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Read once from the intent's "gotoqq" extra in onCreate and used only by onResume; false when
     * the extra is absent.
     */
    private boolean gotoqq = false;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private WebView webView;
    /**
     * net_error, white and spin_kit are toggled together by the page callbacks: loading shows the
     * spinner and white cover, and an error shows net_error and hides both.
     */
    private RelativeLayout net_error;
    private View white;
    private SpinKitView spin_kit;

    /**
     * Last finished page URL, written only by onPageFinished; stays empty until the first page
     * finishes, so onKeyDown then matches no exit page.
     */
    private String url = "";
    /**
     * Error flag for the current load: onReceivedError sets it, onPageStarted clears it, and
     * onPageFinished reads it to keep the retry panel visible.
     */
    private boolean net_err = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /**
         * 获取外部跳入URL
         */
        String url = getIntent().getStringExtra("url");
        // The local url shadows the field of the same name, so the start URL never reaches the
        // field; only onPageFinished fills it.
        if (url == null) url = Contants.url;//没有外部URL时打开商城首页
        /**
         * 获取外部跳入是否打开QQ
         */
        gotoqq = getIntent().getBooleanExtra("gotoqq",false);
        /**
         * 网页部分
         */
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        white = findViewById(R.id.white);
        spin_kit = findViewById(R.id.spin_kit);

        // Called after the views are found, because the clients installed there change the
        // visibility of net_error, white and spin_kit.
        setUpWebView(url);//设置WebView属性，加载url资源

    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         *处理QQ
         */
        if (gotoqq) {
            // The cast assumes the WebView sits in a RelativeLayout; any other parent throws
            // ClassCastException, which is logged, and the margins stay as laid out.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void setUpWebView(String url_top) {
        webChromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String s) {
                Log.e("title", s);
                // When the page title equals this literal, the error panel is shown even if
                // onReceivedError was never called.
                if ("网页无法打开".equals(s)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, s);
            }

            @Override
            public boolean onCreateWindow(com.tencent.smtt.sdk.WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
                // Reached for window.open or target="_blank" links because multiple windows are
                // enabled below; the new window is never shown.
                Log.e("ssssssss","onCreateWindow");
                WebView newWebView = new WebView(webView.getContext());
                // The throwaway WebView only forwards its first navigation to the system as
                // ACTION_VIEW and returns true, so the popup's URL opens outside the app.
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });
                // The transport in message.obj binds the new WebView to the page's request;
                // sendToTarget completes the handoff, and returning true tells the engine the
                // window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(newWebView);
                message.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        // Several settings below are set more than once; the last call wins, so overview mode ends
        // enabled, while zoom, wide view port and DOM storage stay on.
        webSettings = webView.getSettings();

        // 关闭概览模式
        webSettings.setLoadWithOverviewMode(false);
        // 让WebView支持保存数据
        webSettings.setSaveFormData(true);
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 启用或者禁用WebView缩放功能。
        webSettings.setSupportZoom(true);
        // 设置WebView使用内置的缩放机制。
        webSettings.setBuiltInZoomControls(true);
        // 设置WebView使用内置的缩放机制时，是否显示屏幕缩放控制器（如+/-符号）
        webSettings.setDisplayZoomControls(false);
        // 获得焦点
        webView.requestFocus();
        // 设置可获得焦点
        webView.setFocusable(true);
        // 使用宽视图
        webSettings.setUseWideViewPort(true);
        //保存WebView中表单数据的密码。
        webSettings.setSavePassword(true);
        //支持定位
        webSettings.setGeolocationEnabled(true);
        //使用localStorage则必须打开, 开启DOM storage API
        webSettings.setDomStorageEnabled(true);
        //设置使用Js
        webSettings.setJavaScriptEnabled(true);
        //启动缓存
        webSettings.setAppCacheEnabled(true);
        //设置是否使用宽视图模式。
        webSettings.setUseWideViewPort(true);
        //设置WebView是否支持多点触摸缩放
        webSettings.setSupportZoom(true);
        //设置是否使用其内置的变焦机制，该机制集合屏幕缩放控件使用，缺省是false，表示WebView不可缩放；
        webSettings.setBuiltInZoomControls(true);
        //设置是否开启DOM储存API权限
        webSettings.setDomStorageEnabled(true);
        //设置webveiw中的布局方式
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //设置是否支持多窗体。
        webSettings.setSupportMultipleWindows(true);
        //设置是否使用宽视图模式。
        webSettings.setUseWideViewPort(true);
        //是否可以访问文件系统中的文件
        webSettings.setAllowFileAccess(true);
        //设置是否使用宽视图模式
        webSettings.setUseWideViewPort(true);
        //https页面不加载http内容，以免被注入脚本
        //设置是否允许https访问http
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks plain-http subresources inside https pages on Lollipop and later; older
            // releases keep the engine's default.
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //加载页面概述
        webSettings.setLoadWithOverviewMode(true);
        //是否允许webveiw使用File协议访问应用存储中的文件
        webSettings.setAllowFileAccess(true);
        //是否允许js 自动打开新页面
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否加载网络图片
        webSettings.setLoadsImagesAutomatically(true);
        //设置编码风格为utf-8
        webSettings.setDefaultTextEncodingName("utf-8");
        //重新设置一下
        webView.getSettings().setUseWideViewPort(true);
        // 将js映射到android客户端
        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        //使控件支持缓存
        webView.setDrawingCacheEnabled(true);
        //兼容QQ添加监听，隐藏"QQ浏览器"字样
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                // Runs on every layout pass of the whole window and hides only the first view
                // whose text matches this literal; later matches stay visible.
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Any URL not starting with "http" (for example a tel: link) is handed to the
                // system instead of the WebView.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    // If no app handles the scheme, startActivity throws, and the catch skips the
                    // reload and the history clearing.
                    try {
                        Log.e("ssssssss","clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        // Reloading the start URL and clearing history 500 ms later leaves the
                        // start page with nothing behind it, so Back cannot return to the page
                        // that fired the link.
                        if (isWebUrl(url_top)) {
                            webView.loadUrl(url_top);//重新加载初始URL
                        }
                        //500毫秒后清理历史记录
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();//清理历史记录
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Returning true below means the engine never navigates by itself; web links
                    // load through this explicit call instead.
                    webView.loadUrl(url);//否则加载新的URL
                }
                return true;
            }


            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                // Each new load resets the error state and covers the page with white until
                // onPageFinished.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                white.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int i, String s, String s1) {
                Log.e("ssssssss","onReceivedError");
                // Error state outlives this callback: onPageFinished reads net_err to keep the
                // panel up and attach a retry.
                super.onReceivedError(webView, i, s, s1);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
                white.setVisibility(View.INVISIBLE);
            }

            /**
             * 屏蔽logo和banner图片的请求
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView,
                                                              WebResourceRequest request) {

                // Matching is by substring, so any URL containing /logo.png or /banner.png is
                // blocked whatever its host.
                String url_temp = request.getUrl().toString();

                if(url_temp.contains("/logo.png") || url_temp.equals("https://www.youzan.com?from_source=support_logo")){
                    // An empty WebResourceResponse answers the request without going to the
                    // network, so the image never arrives; other requests fall through to the
                    // default loading.
                    return new WebResourceResponse();

                }else if(url_temp.contains("/banner.png")){

                    return new WebResourceResponse();

                }else {
                    return super.shouldInterceptRequest(webView, request);

                }

            }

            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView webView, String s) {
                // Recorded before any script runs so onKeyDown sees the page that just finished,
                // including error pages.
                url = s;//记住当前的URL
                white.setVisibility(View.INVISIBLE);
                Log.e("onPageFinished",s);
                super.onPageFinished(webView, s);
                if (s.equals("https://www.site.example/m/reg/")) {
                    webView.loadUrl(hideAccountJs());//隐藏账号
                }
                if (s.equals("https://www.site.example/m/reg/reg.php")) {
                    webView.loadUrl(agreementLinkJs());//添加点击事件
                }

                //隐藏官网的底部
                webView.loadUrl(hideFooterJs());
                if (s.contains("https://passport.youzan.com/register?redirectUrl=")) {
                    webView.loadUrl(footerAgreementLinkJs());//添加点击事件
                }
                webView.loadUrl(hideCopyrightJs());

                // renameShopJs is run 2000 ms after the finish rather than at once, so .shop-name
                // is looked up on the page as it stands then.
                if(s.contains("https://h5.youzan.com/v2/im?c=wsc")){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            webView.loadUrl(renameShopJs());
                        }
                    },2000);
                }

                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // The retry listener reloads the URL that just finished; each error finish
                    // replaces the previous listener.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl(s);
                            Log.e("ssssssss","重新记载网页:" + s);
                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        // Loading happens only after the clients and the JavaScript bridge are attached, so the
        // first page gets every callback; a non-web url_top loads nothing.
        if (isWebUrl(url_top)) {
            webView.loadUrl(url_top);
        }

    }

    private static boolean isWebUrl(String u) {
        if (u == null) {
            return false;
        }
        String scheme = Uri.parse(u).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    // 隐藏帐号
    public String hideAccountJs() {
        // Each *Js method returns a javascript: URL; passing it to loadUrl runs the function in
        // the current page instead of navigating.
        return "javascript:(function() { var lis = document.querySelector('.qh').getElementsByTagName('a')[0];lis.style.visibility=\"hidden\";})()";
    }

    // 注册点击事件
    public String agreementLinkJs() {
        // Appends a centered link to .reg whose click calls android.next, the bridge registered
        // under that name in setUpWebView.
        return "javascript:(function() { " +
                "var lis = document.querySelector('.reg');" +
                "var a = document.createElement(\"a\"); \n" +
                "a.href = \" \"; \n" +
                "a.innerText = \"《服务条款和用户协议》\"; \n" +
                "a.style.textAlign = \"center\"; \n" +
                "a.style.display = \"block\"; \n" +
                "a.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "lis.appendChild(a); " +
                "})()";
    }

    // 隐藏官方的底部栏
    public String hideFooterJs() {
        return "javascript:(function() { var temp = document.querySelector('.footer');temp.style.visibility=\"hidden\";})()";
    }

    // 官方底部添加点击事件
    public String footerAgreementLinkJs() {
        // Retargets the first link in .footer-agreement so its click calls android.next rather
        // than following the page's own link.
        return "javascript:(function() { var temp = document.querySelector('.footer-agreement').getElementsByTagName('a')[0];" +
                "temp.href=\"   \";" +
                "temp.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "})()";
    }

    // 隐藏版权底部栏 最下面的
    public String hideCopyrightJs() {
        return "javascript:(function() { var temp = document.querySelector('.copyright');temp.style.display=\"none\";})()";
    }

    // 修改客服页面的店铺名
    public String renameShopJs() {
        return "javascript:(function() { var temp = document.querySelector('.shop-name');temp.innerText=\"秒拼团省钱购物\";})()";
    }


    public class WebAppInterface {
        /**
         * Set by the constructor but not read; next uses MainActivity.this to build its intent.
         */
        public Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Open the native agreement page from the web page */
        @JavascriptInterface
        public void next(String toast) {

            // The argument is ignored; every call opens XieyiActivity. Only @JavascriptInterface
            // methods are reachable from page script on API 17 and later.
            Log.e("eeeeeeeeeeeeeee","跳转本地原生界面");
            Intent intent = new Intent(MainActivity.this, XieyiActivity.class);
            startActivity(intent);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is consumed; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 在首页、会员中心等页面按返回键直接退出
            if (url.contains("https://h5.youzan.com/wscshop/showcase/homepage?alias=") ||
                    url.contains("https://h5.youzan.com/wscuser/membercenter?kdt_id=") ||
                    url.contains("https://shop.example/wscshop/showcase/feature?alias=")||
                    url.equals("https://www.site.example/m/user/")) {
                // On these pages Back closes the activity even when WebView history exists; the
                // checks use the last finished URL.
                finish();
            } else {
                // Elsewhere Back walks the WebView's history and closes the activity only when no
                // earlier page is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
