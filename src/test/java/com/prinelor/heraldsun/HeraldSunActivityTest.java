/*
 * Drives HeraldSunActivity through Robolectric and checks its WebView setup, options menu,
 * text-size control, back key, link routing, offline handling and interstitial counting. Before
 * each test, start() builds a fresh activity and caches shadows of the activity, its WebView, that
 * WebView's client and the connectivity manager. Tests simulate navigation by calling the client's
 * callbacks directly instead of loading real pages. Within a test they steer the activity by
 * changing shared preferences or the active network.
 */
package com.prinelor.heraldsun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HeraldSunActivityTest {
    static final String SECTIONS = "file:///android_asset/sections.html";
    /**
     * The query already has a parameter, so the text size is expected to be appended with an
     * ampersand.
     */
    static final String ARTICLE = "https://news/detalle.aspx?id=7";
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    HeraldSunActivity activity;
    ShadowActivity shadow;
    ShadowWebView web;
    WebViewClient client;
    ShadowConnectivityManager network;

    @Before
    public void start() {
        // setup() runs the lifecycle through resume, so the start page has already been requested
        // before any test begins.
        activity = Robolectric.buildActivity(HeraldSunActivity.class).setup().get();
        shadow = shadowOf(activity);
        web = shadowOf(activity._web);
        // Captured once so tests can call onPageStarted, shouldOverrideUrlLoading and
        // onPageFinished themselves.
        client = web.getWebViewClient();
        // Tests use this shadow to replace the active network and simulate being offline.
        network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void startLoadsStartPageWithStoredTextSize() {
        assertEquals(SECTIONS, web.getLastLoadedUrl());
        assertTrue(client instanceof HeraldSunActivity.myWebClient);
        assertTrue(activity._web.getSettings().getJavaScriptEnabled());
        assertTrue(activity._web.getSettings().getDomStorageEnabled());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // A fresh activity with no stored size uses 3.
        assertEquals(3, activity.tamanoEstilo);
        // commit() writes synchronously, so the second activity built next reads 5 while it is
        // being created.
        activity.sp.edit().putInt("tamanoBD", 5).commit();
        assertEquals(5, Robolectric.buildActivity(HeraldSunActivity.class).setup().get().tamanoEstilo);
    }

    @Test
    public void startAndOfflinePagesOpen() throws Exception {
        assertTrue(asset("sections.html").contains("<a href=\"https://"));
        assertTrue(asset("error.html").contains("<a href=\"" + SECTIONS + "\">"));
    }

    private String asset(String name) throws Exception {
        // Decodes the whole asset as UTF-8 text so it can be searched for link markup.
        return new String(activity.getAssets().open(name).readAllBytes(), "UTF-8");
    }

    @Test
    public void menuItemsOpenPagesAndQuit() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(9, menu.size());
        // The ids and urls arrays are paired by index, so each click must load the URL at the same
        // position.
        int[] ids = {R.id.twitter, R.id.facebook, R.id.googleplus, R.id.instagram, R.id.home};
        String[] urls = {"https://twitter.com/theheraldsun", "https://facebook.com/heraldsun",
                "https://plus.google.com/+heraldsun", "http://instagram.com/heraldsunphoto", SECTIONS};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(shadow.clickMenuItem(ids[i]));
            assertEquals(urls[i], web.getLastLoadedUrl());
        }
        shadow.clickMenuItem(R.id.quit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOffersStoreLinkInChooser() {
        // getNextStartedActivity removes the intent from the queue; the real send intent sits
        // inside the chooser's EXTRA_INTENT.
        shadow.clickMenuItem(R.id.share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.prinelor.heraldsun",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textSizeChangesOnArticlePagesWithinOneToFive() {
        // On the start page the size stays at 3 and nothing reloads. Only once an article has
        // started does a click step the size and reload the page.
        shadow.clickMenuItem(R.id.aumentar);
        assertEquals(SECTIONS, web.getLastLoadedUrl());
        assertEquals(3, activity.tamanoEstilo);
        client.onPageStarted(activity._web, ARTICLE, null);
        shadow.clickMenuItem(R.id.aumentar);
        assertEquals(ARTICLE + "&tamano=4", web.getLastLoadedUrl());
        assertEquals(4, activity.sp.getInt("tamanoBD", 0));
        // The current page now already carries tamano=4. Two more clicks stop at 5, and five
        // reducir clicks go 5, 4, 3, 2, 1, then stay at 1. The final URL still holds a single
        // tamano parameter.
        client.onPageStarted(activity._web, web.getLastLoadedUrl(), null);
        for (int i = 0; i < 2; i++) {
            shadow.clickMenuItem(R.id.aumentar);
        }
        assertEquals(5, activity.sp.getInt("tamanoBD", 0));
        for (int i = 0; i < 5; i++) {
            shadow.clickMenuItem(R.id.reducir);
        }
        assertEquals(ARTICLE + "&tamano=1", web.getLastLoadedUrl());
        assertEquals(1, activity.sp.getInt("tamanoBD", 0));
    }

    @Test
    public void backGoesBackOnlyWithHistory() {
        // With no history the key makes no goBack call.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, web.getGoBackInvocations());
        // A handled back counts like a page start, lifting a fresh activity's counter to 2.
        assertEquals(2, activity.contadorPubli);
    }

    @Test
    public void linksOpenOutsideOrShowProgressAfterFirstPage() {
        // YouTube and Play Store links go to an ACTION_VIEW intent, and returning true cancels the
        // in-WebView load.
        for (String url : new String[] {"https://www.youtube.com/watch?v=1", "https://play.google.com/store/apps/x"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity._web, url));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Other links stay in the WebView. Before any page has started, the progress bar stays
        // hidden.
        assertFalse(client.shouldOverrideUrlLoading(activity._web, "https://news/a"));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // After the first page start, later links show the progress bar, and onPageFinished hides
        // it again.
        client.onPageStarted(activity._web, "https://news/a", null);
        assertFalse(client.shouldOverrideUrlLoading(activity._web, "https://news/b"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        client.onPageFinished(activity._web, "https://news/b");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void pageStartRemembersPageOnlineAndShowsErrorPageOffline() {
        client.onPageStarted(activity._web, ARTICLE, null);
        assertEquals(ARTICLE, activity._urlTemporal);
        assertEquals(2, activity.contadorPubli);
        // A null active network means there is no connection.
        network.setActiveNetworkInfo(null);
        client.onPageStarted(activity._web, "https://news/b", null);
        // Offline, the page start shows a toast and loads the error page, and it leaves both the
        // remembered URL and the counter unchanged.
        assertEquals("Unable to connect. Make sure you have coverage.", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/error.html", web.getLastLoadedUrl());
        assertEquals(ARTICLE, activity._urlTemporal);
        assertEquals(2, activity.contadorPubli);
        // Starting the error page itself adds no second toast.
        client.onPageStarted(activity._web, "file:///android_asset/error.html", null);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void everyFourthPageStartOrBackShowsInterstitial() {
        for (int i = 0; i < 3; i++) {
            client.onPageStarted(activity._web, "https://news/" + i, null);
        }
        // Three page starts are not enough to create an interstitial.
        assertNull(activity.mInterstitialAd);
        web.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // The back press is the fourth counted event: contadorAnuncios becomes 1 and contadorPubli
        // wraps back to 1.
        assertEquals(1, activity.contadorAnuncios);
        assertEquals(1, activity.contadorPubli);
        // Running the main looper lets the stub's posted load finish, after which show() logs the
        // ad unit id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("show " + activity.getString(R.string.interstitial_full_screen),
                ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }

    @Test
    public void connectionOnlyWithConnectedNetwork() {
        // Robolectric's default active network counts as connected.
        assertTrue(activity.existeConexionInternet());
        // A network that is present but disconnected also counts as no connection.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(activity.existeConexionInternet());
        network.setActiveNetworkInfo(null);
        assertFalse(activity.existeConexionInternet());
    }
}
