/*
 * Tests the static Session helpers under Robolectric against a local HTTP server that numbers its
 * replies, so each asserted body shows how many network fetches Session made. Each test builds
 * state through Session calls or by writing the "news-browser-session" preferences directly, then
 * checks what Session returns. The shared request counter and server live for one test, and the
 * tests assume preferences start empty in each test. One last test checks Util.readTextFile on a
 * raw resource of the platform.
 */
package com.zalbezo.newsbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * 3,600,000 ms, used to set stored cache dates back by whole hours.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private Context context;
    private HttpServer server;
    /**
     * Counts requests across the whole test, so "body N" means N fetches have reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String url;

    /** Answers "body N" for the Nth request, with 404 under /missing. */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("body " + requests.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            // Only the /missing path gets 404, and it still carries a numbered body, so tests can
            // see a body returned for a failed status.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    @After
    public void tearDown() {
        // Zero delay closes the port at once; one test also stops it early to make the server
        // unreachable.
        server.stop(0);
    }

    /**
     * Opens the same preference file that the tests expect Session to use, so tests can plant or
     * inspect its raw keys.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("news-browser-session", Context.MODE_PRIVATE);
    }

    private static News news(String link) {
        News news = new News();
        news.link = link;
        return news;
    }

    @Test
    public void firstOpenIsTrueOnlyOnce() {
        assertTrue(Session.isFirstOpen(context));
        assertFalse(Session.isFirstOpen(context));
    }

    @Test
    public void menuIsLearnedFromTheFifthCall() {
        for (int i = 0; i < 4; i++) {
            assertFalse(Session.isUserLearnedMenu(context));
        }
        assertTrue(Session.isUserLearnedMenu(context));
    }

    @Test
    public void cacheFetchesOnceInsideTheWindowAndAgainWhenForced() {
        // A null URL must give null.
        assertNull(Session.getFromCache(context, null, false));
        assertEquals("body 1", Session.getFromCache(context, url, false));
        assertEquals("body 1", Session.getFromCache(context, url, false));
        // Forcing refetches even inside the window, and the new body replaces the cached one for
        // later calls.
        assertEquals("body 2", Session.getFromCache(context, url, true));
        assertEquals("body 2", Session.getFromCache(context, url, false));
    }

    @Test
    public void cacheWindowCountsWholeHours() {
        Session.getFromCache(context, url, false);
        long now = System.currentTimeMillis();
        // A date 6 h 59 min old is still inside the window, so no fetch happens.
        prefs().edit().putLong(url + "###date", now - 7 * HOUR + 60 * 1000).commit();
        assertEquals("body 1", Session.getFromCache(context, url, false));
        // At exactly 7 hours (25,200,000 ms) the entry counts as stale and a second request is
        // made.
        prefs().edit().putLong(url + "###date", now - 7 * HOUR).commit();
        assertEquals("body 2", Session.getFromCache(context, url, false));
    }

    @Test
    public void emptyCachedBodyIsFetchedInsideTheWindow() {
        // A fresh date with an empty stored body must still trigger a fetch.
        prefs().edit().putString(url, "").putLong(url + "###date", System.currentTimeMillis()).commit();
        assertEquals("body 1", Session.getFromCache(context, url, false));
    }

    @Test
    public void contentIsTheBodyWhateverTheStatusAndNullWhenUnreachable() {
        String missing = url.replace("/feed", "/missing");
        // The 404 reply is the first request, and its body is returned anyway.
        assertEquals("body 1", Session.getFromServer(missing));
        // With the server stopped the connection fails, and getContent must give null.
        server.stop(0);
        assertNull(Session.getContent(missing));
    }

    @Test
    public void clearRemovesEverything() {
        Session.isFirstOpen(context);
        Session.setCounter(context, 5);
        Session.setVersion("2.0", context);
        Session.getFromCache(context, url, false);
        Session.increaseNewsReadCount(context, news("a"));
        Session.clearSavedSession(context);
        assertTrue(Session.isFirstOpen(context));
        assertEquals(0, Session.getCounter(context));
        assertEquals("", Session.getVersion(context));
        // The cache was cleared, so this is a new fetch; the counter kept running from the call
        // before clearing.
        assertEquals("body 2", Session.getFromCache(context, url, false));
        assertNull(Session.getFavoriteList(context));
    }

    @Test
    public void versionIsEmptyUntilSet() {
        assertEquals("", Session.getVersion(context));
        assertTrue(Session.setVersion("1.2", context));
        assertEquals("1.2", Session.getVersion(context));
    }

    @Test
    public void counterIncrementsFromWhatWasSet() {
        // An unset counter starts at zero, so one increment gives 1.
        Session.incCounter(context);
        assertEquals(1, Session.getCounter(context));
        Session.setCounter(context, 10);
        Session.incCounter(context);
        assertEquals(11, Session.getCounter(context));
    }

    @Test
    public void readCountsAreKeptPerLinkInFirstReadOrder() {
        assertNull(Session.getFavoriteList(context));
        Session.increaseNewsReadCount(context, news("a"));
        Session.increaseNewsReadCount(context, news("b"));
        Session.increaseNewsReadCount(context, news("a"));
        List<News> list = Session.getFavoriteList(context);
        assertEquals(2, list.size());
        assertEquals("a", list.get(0).link);
        assertEquals(2, list.get(0).readCount);
        assertEquals("b", list.get(1).link);
        assertEquals(1, list.get(1).readCount);
    }

    @Test
    public void storedReadCountsThatAreNoArrayAreLeftAlone() {
        // Valid JSON that is not an array makes the stored read counts unusable.
        prefs().edit().putString("appNewsFavorite", "{}").commit();
        Session.increaseNewsReadCount(context, news("a"));
        // The increase must neither overwrite nor repair the stored text, and the list stays null.
        assertEquals("{}", prefs().getString("appNewsFavorite", null));
        assertNull(Session.getFavoriteList(context));
    }

    @Test
    public void entryWithoutLinkFailsTheListAndIsDroppedOnTheNextRead() {
        // An entry without "link" makes News.fromJson throw, which must turn the whole list into
        // null.
        prefs().edit().putString("appNewsFavorite", "[{\"readCount\":3}]").commit();
        assertNull(Session.getFavoriteList(context));
        // This increase rewrites the stored list, after which only the new "a" entry is left.
        Session.increaseNewsReadCount(context, news("a"));
        List<News> list = Session.getFavoriteList(context);
        assertEquals(1, list.size());
        assertEquals("a", list.get(0).link);
    }

    @Test
    public void rawTextIsReadAsOneLine() {
        // Looks up the raw resource by name in the platform package rather than the app's own
        // resources.
        int id = context.getResources().getIdentifier("fallback_categories", "raw", "android");
        String text = Util.readTextFile(context, id);
        assertTrue(text.startsWith("# Default app categories"));
        assertTrue(text.contains("valuecom.android.printspooler,7"));
        // Line breaks are removed, so the file's lines come back joined into one string.
        assertFalse(text.contains("\n"));
    }
}
