/*
 * Shows the web page named by the launching Intent's "url" extra inside a WebView, after applying
 * the user's saved overlay colour and brightness. onCreate reads the URL into murl. initData then
 * sets up the WebView, appends user id and token query parameters, stores the token as an
 * Authorization cookie and starts the load. initReadData tints the overlay view and sets window
 * brightness from the private "myPreference" store, which ReadActivity writes. Page events copy a
 * shortened page title into the header, replace a failed load with a small inline error page, and
 * send mailto: and tel: links to other apps.
 */
package com.lannelor.yueke.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannelor.yueke.MainActivity;
import com.lannelor.yueke.R;
import com.lannelor.yueke.util.Common;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class AdsDataActivity extends FinalActivity {

    /**
     * The click attribute names the handler method, so btnTitleBack below must keep that name and
     * its View parameter.
     */
    @ViewInject(click = "btnTitleBack", id = R.id.yong_title_back_button_view)
    View yong_title_back_button_view = null;
    @ViewInject(id =R.id.yong_title_back_button )
    ImageView yong_title_back_button=null;
    @ViewInject(click = "btnTitleItem", id = R.id.yong_title_item_button)
    Button yong_title_item_button = null;
    @ViewInject(id = R.id.yong_title_text_tv)
    TextView yong_title_text_tv = null;

    private WebView myWebView;
    private RelativeLayout progress_loading_layout;

    /**
     * Inline page shown in place of a failed load; it is set in onCreate before initData installs
     * the client that uses it.
     */
    private String errorHtml = "";
    /**
     * Stays empty when the Intent has no extras; initData adds query parameters to it before
     * loading.
     */
    private String murl = "";
    @ViewInject(id =R.id.read_data_back )
    ImageView read_data_back=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_data);
        errorHtml = "<html><body><h4>   数据加载异常</h4></body></html>";
        Intent aIntent = this.getIntent();
        if (aIntent != null) {
            if (aIntent.getExtras() != null) {
                murl = aIntent.getExtras().getString("url");
                yong_title_text_tv.setText("...");
            }
        }
        // initData must run after murl is read, because it builds the final URL from murl and
        // starts the load.
        initData();
        initReadData();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (myWebView != null) {
            myWebView.reload();
        }
        super.onPause();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * 设置数据
     */
    public void initReadData(){
        // The saved tint is applied only when the app_read_save flag is non-empty; otherwise the
        // overlay view and window brightness keep what the layout and system set. The getInt
        // defaults match ReadActivity: white at alpha 0, which is fully transparent, and
        // brightness 255.
        String isread= Common.getParam(MainActivity.myIndexActivity, "app_read_save");
        if(isread!=null && !isread.equals("")){

            SharedPreferences myPreference = this.getSharedPreferences("myPreference",Context.MODE_PRIVATE);
            int ld=myPreference.getInt("ld",255);
            int red=myPreference.getInt("red",255);
            int green=myPreference.getInt("green",255);
            int blue=myPreference.getInt("blue",255);
            int   alapha=myPreference.getInt("alapha",0);

            read_data_back.setBackgroundColor(Color.argb(alapha,red,green,blue));
            changeAppBrightness( ld);

        }

    }
    public void changeAppBrightness(int brightness) {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 0.003921569 is about 1/255, so it maps the stored 0..255 value onto the 0..1 window
        // brightness: 255 gives about 1.0 and 128 about 0.502.
        lp.screenBrightness = brightness *0.003921569f;

        window.setAttributes(lp);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {
        yong_title_back_button.setVisibility(View.VISIBLE);
        yong_title_back_button_view.setVisibility(View.VISIBLE);
        progress_loading_layout = findViewById(R.id.progress_loading_layout);
        myWebView = this.findViewById(R.id.dataWebView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progress_loading_layout.setVisibility(View.GONE);
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(final WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Stopping and clearing the view first keeps the failed page's partial content
                // from showing under the inline error HTML.
                view.stopLoading();
                view.clearView();
                view.loadData(errorHtml, "text/html; charset=UTF-8", null);
                progress_loading_layout.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true for every URL, so the WebView never navigates on its own. mailto:
                // and tel: links go to other apps through ACTION_SENDTO and ACTION_DIAL, and every
                // other URL is loaded explicitly in this same view.
                if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri
                            .parse(url)));
                } else if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri
                            .parse(url)));
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The first title received is taken as the end of loading, so the spinner is
                // hidden here.
                progress_loading_layout.setVisibility(View.GONE);




                if(title!=null && !title.equals("")){


                    // The header shows at most 12 characters: a 20-character title shows only its
                    // first 12. A null or empty title leaves the "..." placeholder.
                    if(title.length()>12){
                        yong_title_text_tv.setText(title.substring(0, 12));
                    }else{
                        yong_title_text_tv.setText(title);
                    }

                }


            }
        });

        // A URL with no query gets ?time=1 so that each later parameter can be joined with &. A
        // bare path p therefore becomes p?time=1&userid=...&xy_token=...
        if (murl.indexOf("?") <= -1) {
            murl = murl + "?time=1";
        }
        // Each check is a plain substring search anywhere in the URL, so any occurrence of userid
        // or token, even in the path or inside another parameter, skips appending that value.
        if (murl.indexOf("userid") <= -1) {
            murl = murl + "&userid=" + Common.get(MainActivity.myIndexActivity, "commonUserId");
        }
        if (murl.indexOf("token") <= -1) {
            murl = murl + "&xy_token=" + Common.get(MainActivity.myIndexActivity, "commonApiAuthToken");
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The same stored token is also sent as a cookie with a leading "Bearer " removed, so
        // "Bearer abc" becomes Authorization=abc.
        String strAuthorization=Common.get(MainActivity.myIndexActivity, "commonApiAuthToken");

        if (strAuthorization.startsWith("Bearer"))
            strAuthorization=strAuthorization.replace("Bearer ","");
        cookieManager.setCookie(murl,"Authorization="+ strAuthorization);

        // Cookies are synced before loadUrl so that the first request for murl already carries the
        // Authorization cookie.
        CookieSyncManager.getInstance().sync();
        myWebView.loadUrl(murl);
        myWebView.requestFocus();
    }

    public void btnTitleBack(View view) {
        if (myWebView != null) {
            myWebView.reload();
        }
        this.finish();

    }




}
