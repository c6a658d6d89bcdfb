/*
 * Runs the HTTP layer against the local stub server in two ways. HttpParse's request methods are
 * called directly, and their returned text and isRequestUrl flag are checked. HttpHandler is
 * started as a looper thread, and its queued requests are answered through listeners. Each
 * listener appends a tagged line to one shared list, and next() takes the oldest line, so the
 * order of queueHttp calls must match the order of the assertions.
 */
package com.galtatia.acservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * HttpParse and HttpHandler against the stub server: GET below code 14, POST from 14, and the
 * listener each reply reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * API key of the verified stub account. It is sent with the requests and must never appear in
     * any log line.
     */
    private static final String KEY = "TCHSOMCHAI000001";

    /**
     * Listener lines in arrival order. The tag on each line shows in one assertion which listener
     * fired and with what.
     */
    private final List<String> mHeard = new ArrayList<>();
    private HttpHandler mHttpHandler;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Resetting before every test restores the stub data, so changes made by one test do not
        // carry into the next.
        StubServer.reset();
        mHttpHandler = new HttpHandler(new Handler(Looper.getMainLooper()));
        // The listeners are all set before start(), so they are in place when the first queued
        // request is answered.
        mHttpHandler.setEmptyHandlerListener(isRequestUrl -> mHeard.add("empty " + isRequestUrl));
        mHttpHandler.setMainHandlerListener((response, isRequestUrl) -> mHeard.add("main " + response));
        mHttpHandler.setMailboxListener((response, isRequestUrl) -> mHeard.add("mailbox " + response));
        mHttpHandler.setHistoryListener((response, isRequestUrl) -> mHeard.add("history " + response));
        // Only this line carries both the count and the flag, because the tests tell a bad reply
        // (-1 true) from an unreachable host (-1 false) by the flag.
        mHttpHandler.setNewMailHandlerListener((count, isRequestUrl) -> mHeard.add("newMail " + count + " " + isRequestUrl));
        mHttpHandler.setFindAreaListener((response, isRequestUrl) -> mHeard.add("find " + response));
        mHttpHandler.start();
        mHttpHandler.getLooper();
    }

    @After
    public void tearDown() {
        // Ends this test's handler thread; setUp builds a new one for the next test.
        mHttpHandler.quit();
    }

    /**
     * Waits until some listener has written a line, then removes and returns the oldest one. Each
     * queued request is followed by exactly one call.
     */
    private String next() {
        Eventually.until("a listener", () -> !mHeard.isEmpty());
        return mHeard.remove(0);
    }

    @Test
    public void parseGetsWithQueryAndPostsForm() throws Exception {
        HttpParse httpParse = new HttpParse();
        LinkedHashMap<String, String> login = new LinkedHashMap<>();
        login.put("username", "somchai");
        login.put("password", "Cool1234");
        // The login map goes out on GET, and the reply is the API key followed by the success
        // text. The password must not show up in any log line.
        assertEquals(KEY + "Login Success", httpParse.htmlRequest(login, "https://server.example:4599/LoginService.php", "GET"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, String.valueOf(item.msg).contains("Cool1234"));
        // The server was reached, so the flag is true.
        assertTrue(httpParse.isRequestUrl);

        LinkedHashMap<String, String> find = new LinkedHashMap<>();
        find.put("api_key", KEY);
        find.put("country", "LAOS");
        // postRequest sends the map as a form body. The reply must list only customers of the
        // country that was asked for.
        String laos = httpParse.postRequest(find, "https://service-host.example:4599/FindCountryCustomer.php", "POST");
        assertTrue(laos, laos.contains("Lao Plaza") && !laos.contains("Siam Hotel"));

        // With an empty body, a known page answered on PUT gives an empty string. An unknown page
        // gives "Something Went Wrong", and the flag stays true because the server did answer.
        assertEquals("", httpParse.updateRequest("", "https://api.example:4599/CountryList.php", "PUT"));
        assertEquals("Something Went Wrong", httpParse.updateRequest("", "https://api.example:4599/Nothing.php", "GET"));
        assertTrue(httpParse.isRequestUrl);
        // The same known page with an empty map on GET returns "Socket Closed" and clears
        // isRequestUrl.
        assertEquals("Socket Closed", httpParse.htmlRequest(new LinkedHashMap<>(), "https://api.example:4599/CountryList.php", "GET"));
        assertFalse(httpParse.isRequestUrl);
    }

    @Test
    public void handlerRoutesRepliesByCode() {
        // Code 0 for a customer whose reply is empty reaches the empty listener with true, and the
        // key must not be logged.
        mHttpHandler.queueHttp("https://api.example:4599/", "UpdateDataDevice.php?api_key=" + KEY + "&api_customer=CUSRIVERCAFE0002", 0);
        assertEquals("empty true", next());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, String.valueOf(item.msg).contains(KEY));
        mHttpHandler.queueHttp("https://api.example:4599/", "UpdateDataDevice.php?api_key=" + KEY + "&api_customer=CUSSIAMHOTEL0001", 0);
        // The same code for a customer with data goes to the main listener, and its line holds the
        // device id.
        assertTrue(next().contains("ESP8266-0A1B2C"));

        // Code 2 routes to the mailbox listener. A key with no mail falls back to the empty
        // listener.
        mHttpHandler.queueHttp("https://mailserver.example:4599/", "Mailbox.php?api_key=" + KEY, 2);
        assertTrue(next().startsWith("mailbox ["));
        mHttpHandler.queueHttp("https://mailserver.example:4599/", "Mailbox.php?api_key=CUSLAOPLAZA00003", 2);
        assertEquals("empty true", next());

        // Code 9 is history. An id without history reaches the empty listener, and a known id
        // reaches the history listener.
        mHttpHandler.queueHttp("https://api.example:4599/", "History.php?api_key=CUSSIAMHOTEL0001&id=ESP8266-3D4E5F", 9);
        assertEquals("empty true", next());
        mHttpHandler.queueHttp("https://api.example:4599/", "History.php?api_key=CUSSIAMHOTEL0001&id=ESP8266-0A1B2C", 9);
        assertTrue(next().startsWith("history ["));

        // Code 1 reports a count: 2 unseen mails here, -1 with true for a page the server does not
        // know, and -1 with false for a host that cannot be reached.
        mHttpHandler.queueHttp("https://mailserver.example:4599/", "NewInbox.php?api_key=" + KEY + "&language=English", 1);
        assertEquals("newMail 2 true", next());
        mHttpHandler.queueHttp("https://mailserver.example:4599/", "Nothing.php", 1);
        assertEquals("newMail -1 true", next());
        mHttpHandler.queueHttp("https://unreachable.example:4599/", "NewInbox.php", 1);
        assertEquals("newMail -1 false", next());

        // Code 14 is a POST, so the full page URL comes first and the form body second, whereas
        // the GET codes give the base URL and the page with its query apart.
        mHttpHandler.queueHttp("https://service-host.example:4599/FindProvinceCustomer.php",
                "api_key=" + KEY + "&country=THAILAND&province=PHUKET", 14);
        String phuket = next();
        assertTrue(phuket, phuket.startsWith("find [") && phuket.contains("Beach Spa") && !phuket.contains("Siam Hotel"));
    }
}
