/*
 * Robolectric tests for MainActivity covering its launch, how its WebViewClient intercepts
 * requests and how it handles the back key. The first test starts the activity from the launch
 * intent and checks the page load, the JavaScript setting and the progress view. The second test
 * starts a local HTTP server and sends every https URL to it. It then calls shouldInterceptRequest
 * directly and counts server hits per path to see what gets cached. The third test fakes WebView
 * history on the shadow and sends back key events. The URL stream handler factory is set for the
 * whole JVM and can only be installed once.
 */
package mineno.evobas.org.mineno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity must load; the interception tests append paths to it so requests stay
     * on the app's own host.
     */
    private static final String APP = "https://www.webapp.example/";

    @Test
    public void launcherStartsMainActivityOnTheWebApp() throws Exception {
        // The activity class comes from the package manager rather than being named, so the test
        // fails if the manifest's launcher entry points anywhere other than MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("mineno.evobas.org.mineno");
        Class<? extends Activity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launched, launch).setup().get();

        assertTrue(activity instanceof MainActivity);
        WebView web = activity.findViewById(R.id.miweb);
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        View progress = activity.findViewById(R.id.pload);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView records loads without running them, so the page callbacks are called
        // by hand to check that progress shows on start and hides on finish.
        client.onPageStarted(web, APP, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, APP);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void staticFilesAreDownloadedOnceAndServedFromTheCache() throws Exception {
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        // Port 0 lets the OS choose a free port, which is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counting per path is what lets the test prove that a repeated request for a cached
            // file never reached the server.
            hits.merge(path, 1, Integer::sum);
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/js/dropped.js")) {
                // Sends part of the body, then drops the connection.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, 4);
                exchange.getResponseBody().flush();
                // The client gets a chunked body cut off after four bytes, and the test expects
                // null rather than a partial or cached response.
                throw new IOException("connection dropped");
            }
            boolean found = path.equals("/js/app.js") || path.equals("/lib/app.js")
                    || path.equals("/css/site.css");
            // A length of -1 tells the server there is no body, so a 404 sends headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        // Sends https://www.webapp.example/... to the local server.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // Only scheme, host and port are rewritten; getFile keeps the path and
                        // query, so the server sees the original path, and other protocols keep
                        // their default handlers because the factory returns null for them.
                        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                    }
                });
        try {
            WebView web = Robolectric.buildActivity(MainActivity.class).setup().get()
                    .findViewById(R.id.miweb);
            WebViewClient client = shadowOf(web).getWebViewClient();

            assertServed(client.shouldInterceptRequest(web, APP + "js/app.js"),
                    "text/javascript", "body of /js/app.js");
            assertServed(client.shouldInterceptRequest(web, APP + "css/site.css"),
                    "text/css", "body of /css/site.css");
            // This repeats the first request, and the hit count of 1 checked next shows it came
            // from the cache.
            assertServed(client.shouldInterceptRequest(web, APP + "js/app.js"),
                    "text/javascript", "body of /js/app.js");
            assertEquals(1, (int) hits.get("/js/app.js"));
            // The same file name in another directory is fetched and served separately.
            assertServed(client.shouldInterceptRequest(web, APP + "lib/app.js"),
                    "text/javascript", "body of /lib/app.js");
            assertNull(client.shouldInterceptRequest(web, APP + "js/dropped.js"));

            // The root page, a URL with a query, another host and a 404 all come back null,
            // leaving the load to the WebView.
            assertNull(client.shouldInterceptRequest(web, APP));
            assertNull(client.shouldInterceptRequest(web, APP + "js/app.js?v=2"));
            assertNull(client.shouldInterceptRequest(web, "https://other.example/app.js"));
            assertNull(client.shouldInterceptRequest(web, APP + "img/missing.png"));
            // The missing file still reached the server exactly once before the null was returned.
            assertEquals(1, (int) hits.get("/img/missing.png"));
        } finally {
            // This stops the server even when an assertion fails; the stream handler factory stays
            // installed.
            server.stop(0);
        }
    }

    /**
     * Every intercepted response must be UTF-8 with status 200 and a wildcard CORS header, and its
     * stream must hold exactly the body the server sent.
     */
    private static void assertServed(WebResourceResponse response, String mimeType, String body)
            throws IOException {
        assertEquals(mimeType, response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals(200, response.getStatusCode());
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        try (InputStream in = response.getData()) {
            assertEquals(body, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void backStepsThroughHistoryAndQuickPressesExit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.miweb);
        // Faked history makes the first press go back instead of exiting.
        shadowOf(web).setCanGoBack(true);

        pressBack(activity);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        // The second press, sent right after the first, still goes back but also shows the exit
        // toast; a third press then finishes the activity.
        pressBack(activity);
        assertEquals(activity.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());

        // A fresh activity with no history finishes on the first press.
        MainActivity noHistory = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(noHistory);
        assertTrue(noHistory.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // Only a key-down event is sent, so these asserts hold only if the activity acts on
        // key-down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
