/*
 * Displays a web page in a WebView built in code and chooses one of two addresses and toolbar
 * titles from the intent extra read under the key extraType. The built WebView replaces the
 * layout's placeholder view inside the webview_root container before loading starts. Its client
 * toggles a progress view against that container as each page starts and finishes.
 */
package com.peldabex.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.peldabex.R;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.Logger;

/**
 * This activity is WebView to display information
 */

public class MoreInfoActivity extends BaseActivity  {

    public static String extraType;
    private PageLoadClient webViewClient;
    private ChromeClient chromeClient;
    private WebView webView;
    private String url;
    private FrameLayout webviewRoot;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addLayout(R.layout.more_info_layout);

        AppUtils.syncDefaultDoctor( this );

        String type = getIntent().getStringExtra( extraType );
        // Only the exact value "moreInfo" selects the info page and title; every other value
        // selects the news feed and news title.
        if( type.equals( "moreInfo" ) ) {
            url = "http://www.health-portal.example";
            setToolbarTitle( getString( R.string.title_menu_info ) );
        } else {
            url = "http://feeds.sciencedaily.com/sciencedaily/mind_brain/epilepsy";
            setToolbarTitle( getString( R.string.title_menu_news ) );
        }

        // url is chosen before this call, so the log line inside it shows the selected address.
        initWebView();
        webviewRoot = ( FrameLayout ) findViewById( R.id.webview_root );

        // The placeholder from the layout is removed and the code-built WebView, already carrying
        // its clients and settings, takes its place.
        webviewRoot.removeView( webviewRoot.findViewById( R.id.webview ) );
        webviewRoot.addView( webView );
        webView.loadUrl( url );
    }

    @Override
    public void setLogTag() {
        tag = "MoreInfoActivity";
    }

    /**
     * Initialises WebView to load URL
     */
    private void initWebView() {

        webView = new WebView( this );
        webViewClient = new PageLoadClient(webView);
        chromeClient = new ChromeClient();
        webView.setWebViewClient( webViewClient );
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled( true );
        // Together with clearCache below, pages are fetched fresh from the network each time
        // rather than from the WebView cache.
        webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        webView.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NORMAL );
        webView.getSettings().setUseWideViewPort( true );

        webView.clearCache( true );
        webView.setVerticalScrollBarEnabled( false );

        webView.getSettings().setDomStorageEnabled( true );
        Logger.info( tag, "initWebview with url" + url  );
    }

    private class PageLoadClient extends WebViewClient {

        private WebView webView;

        PageLoadClient( WebView webView ) {
            this.webView = webView;
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            Logger.debug( tag, "onPageStarted " + url );
            // The WebView sits inside webview_root, so the page is hidden while loading and shown
            // when onPageFinished fires.
            setProgressVisible( true );
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            Logger.debug( tag, "onPageFinished " + url );
            setProgressVisible( false );
            super.onPageFinished( view, url );
        }
    }

    private class ChromeClient extends WebChromeClient {

    }

    /**
     * true shows the progress view and hides the web container; false does the reverse.
     */
    private void setProgressVisible( boolean val ) {
        if( !val ) {
            findViewById( R.id.paymentProgress).setVisibility( View.GONE);
            findViewById( R.id.webview_root).setVisibility(View.VISIBLE);
        }
        else {
            findViewById( R.id.paymentProgress).setVisibility( View.VISIBLE);
            findViewById( R.id.webview_root).setVisibility(View.GONE);
        }
        getWindow().setFeatureInt( Window.FEATURE_PROGRESS, Window.PROGRESS_END );

    }

}
