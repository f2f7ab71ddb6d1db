/*
 * Tapping the news cell on home starts MoreInfoActivity. The test builds that activity from the
 * captured intent and checks its toolbar title and the feed URL the WebView loaded. It then calls
 * the WebView client's start and finish callbacks by hand to check that the progress view and the
 * page container swap visibility.
 */
package com.peldabex.home;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.peldabex.AppTestCase;
import com.peldabex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MoreInfoActivityTest extends AppTestCase {

    private static final String NEWS_FEED = "http://feeds.sciencedaily.com/sciencedaily/mind_brain/epilepsy";

    private EpilepsyMainActivity tapNewsOnHome() {
        signIn();
        EpilepsyMainActivity home = Robolectric.buildActivity(EpilepsyMainActivity.class).setup().get();
        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, 8, 8);
        return home;
    }

    @Test
    public void newsCellLoadsTheFeedWithProgressUntilThePageFinishes() {
        EpilepsyMainActivity home = tapNewsOnHome();
        MoreInfoActivity news = Robolectric.buildActivity(MoreInfoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(news.getString(R.string.title_menu_news),
                ((TextView) news.findViewById(R.id.toolbarTitle)).getText().toString());
        ViewGroup root = news.findViewById(R.id.webview_root);
        // The WebView is added as the first child of webview_root, not declared by its own id.
        WebView webView = (WebView) root.getChildAt(0);
        assertEquals(NEWS_FEED, shadowOf(webView).getLastLoadedUrl());

        View progress = news.findViewById(R.id.paymentProgress);
        // Driving the client callbacks directly stands in for real page loading: start shows
        // progress and hides the page, and finish does the reverse.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, NEWS_FEED, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, root.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, NEWS_FEED);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, root.getVisibility());
    }
}
