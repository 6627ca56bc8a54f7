/*
 * Robolectric tests of host switching. HostSwitchManager probes the current host, moves
 * Constant.API_RELEASE along a chain of hosts when needed, and reports to a listener once it has
 * settled; AppManager's config cache is checked here too. Tests point the global host at a local
 * MockWebServer and read listener reports from a blocking queue, waiting up to ten seconds.
 * Because the host is a static field, tearDown restores it and clears the default proxy selector,
 * so no test leaks state into the next one.
 */
package com.talmemex.effective.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.JsonObject;
import com.talmemex.corrosion.Constant;
import com.talmemex.corrosion.listener.OnNetCallBackListener;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostSwitchManagerTest {

    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Every onSuccess value is queued, so poll can wait for the asynchronous report.
     */
    private final OnNetCallBackListener listener = results::add;

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        Constant.API_RELEASE = "http://api-one.example";
        ProxySelector.setDefault(null);
    }

    private String useServer() {
        // server.url makes sure the server is running on a local port, and its root URL ends in a
        // slash, as Retrofit base URLs require.
        Constant.API_RELEASE = server.url("/").toString();
        return Constant.API_RELEASE;
    }

    @Test
    public void answeringHostStaysAndConfigReloads() throws Exception {
        // Two answers are queued: one for the host check and one for the config reload that a
        // working host triggers.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        String host = useServer();
        HostSwitchManager.getInstance().requestHost(listener);
        assertEquals(true, results.poll(10, SECONDS));
        assertEquals(host, Constant.API_RELEASE);
        // The first request must be the host check, a plain GET of url/check.
        assertEquals("GET /url/check HTTP/1.1", server.takeRequest(10, SECONDS).getRequestLine());
        assertEquals("/config", server.takeRequest(10, SECONDS).getPath());
    }

    @Test
    public void failingHostSettlesOnThird() throws Exception {
        // Only a 500 is queued, so the check fails, and the test expects the chain to end on the
        // third host.
        server.enqueue(new MockResponse().setResponseCode(500));
        useServer();
        HostSwitchManager.getInstance().requestHost(listener);
        assertEquals(true, results.poll(10, SECONDS));
        assertEquals("http://api-three.example", Constant.API_RELEASE);
    }

    @Test
    public void firstHostTriesSecondBeforeThird() throws Exception {
        // Records the host of every connection attempt; the list is copy-on-write because OkHttp
        // calls select from its own threads.
        List<String> asked = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri.getHost());
                // NO_PROXY keeps connections direct, so recording hosts does not change where
                // requests go.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        Constant.API_RELEASE = "http://api-one.example";
        HostSwitchManager.getInstance().requestHost(listener);
        assertEquals(true, results.poll(10, SECONDS));
        assertEquals("http://api-three.example", Constant.API_RELEASE);
        // distinct followed by limit 2 keeps the first two hosts asked and ignores retries of the
        // same host.
        assertEquals(List.of("api-one.example", "api-two.example"), asked.stream().distinct().limit(2).collect(Collectors.toList()));
    }

    @Test
    public void configIsKeptFromAnswerAndThroughFailures() throws Exception {
        JsonObject config = new JsonObject();
        // A nanoTime value keeps this config from matching any earlier cached one, because the
        // AppManager singleton's cache outlives each test.
        config.addProperty("v", System.nanoTime());
        // After this one answer, setFailFast makes every further request get a 500, so later
        // getConfigBean calls all fail.
        server.enqueue(new MockResponse().setBody(config.toString()));
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setResponseCode(500));
        useServer();
        AppManager manager = AppManager.getInstance();
        // The first call returns before its own request is answered, so it cannot yet hold this
        // config.
        assertNotEquals(config, manager.getConfigBean());
        // Waits for that request to reach the server before polling.
        server.takeRequest(10, SECONDS);
        JsonObject kept = null;
        // Polls every 50 ms for up to ten seconds; each call also sends another request, and those
        // now fail.
        for (long end = System.currentTimeMillis() + 10000; !config.equals(kept) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            kept = manager.getConfigBean();
        }
        assertEquals(config, kept);
        // Five more failing refreshes must leave the kept config unchanged.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            assertEquals(config, manager.getConfigBean());
        }
    }
}
