/*
 * Robolectric tests of WebViewActivity, opened with the extras url and javaScriptEnabled.
 * ShadowWebView records the last URL loaded and exposes the WebViewClient, so a followed link is
 * simulated by calling shouldOverrideUrlLoading directly. A URL that is no search page finishes
 * the activity with RESULT_OK and the URL in the extra imageUrl, while a further search page is
 * loaded into the same view.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import elrevo.gemmorg.lite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Issue 10: the web view loads the page; a followed link that is no search page comes back as imageUrl. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private WebViewActivity activity;
    private WebView webView;

    private void open(String url) {
        Intent intent = new Intent(TestSupport.context(), WebViewActivity.class)
                .putExtra("url", url).putExtra("javaScriptEnabled", true);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is found by id in the activity's layout, so the tests need the activity set
        // up first.
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void loadsThePageAndReturnsAFollowedLinkAsImageUrl() {
        open("https://www.google.com/search?q=cat&tbm=isch");
        ShadowWebView shadow = Shadows.shadowOf(webView);
        assertEquals("https://www.google.com/search?q=cat&tbm=isch", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Stands in for a link click inside the page; a ".png" address is treated as a chosen
        // image.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/cat.png");
        assertTrue(activity.isFinishing());
        ShadowActivity shadowActivity = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        assertEquals("https://example.com/cat.png", shadowActivity.getResultIntent().getStringExtra("imageUrl"));
    }

    @Test
    public void searchPagesStayInTheView() {
        open("https://www.google.com/search?q=cat");
        ShadowWebView shadow = Shadows.shadowOf(webView);
        // The second results page of the same search must load in place and leave the activity
        // open.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.google.com/search?q=cat&start=10");
        assertFalse(activity.isFinishing());
        assertEquals("https://www.google.com/search?q=cat&start=10", shadow.getLastLoadedUrl());
    }
}
