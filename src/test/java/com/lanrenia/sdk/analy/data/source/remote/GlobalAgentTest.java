/*
 * Checks GlobalAgent's reports end to end against an in-process HTTP server. The server listens on
 * the port of Config.getUrlGlobal(), records every request URI and answers JSON whose code is
 * replyCode. Reports are sent on background threads, so every check polls through waitFor until
 * the expected request, saved preference or log line appears. signed() parses a recorded query and
 * recomputes its MD5 sign with KEY. saved() reads the query the agent is expected to keep under an
 * endpoint URL after a failed send.
 */
package com.lanrenia.sdk.analy.data.source.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.util.Log;

import com.lanrenia.sdk.analy.api.AnalyAgent;
import com.lanrenia.sdk.analy.data.Config;
import com.lanrenia.sdk.analy.util.SPUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/** Every report through GlobalAgent, against a server on this machine that records what it gets. */
@RunWith(RobolectricTestRunner.class)
public class GlobalAgentTest {

    /**
     * Used both as config.mTGkey and as the secret signed() appends, so the two always match.
     */
    private static final String KEY = "test-key";
    /**
     * The server thread adds to this list and the test thread scans it; both do so while
     * synchronized on the list.
     */
    private final List<URI> received = new ArrayList<>();
    /**
     * volatile because the server's handler thread reads it while the test changes it between
     * sends.
     */
    private volatile int replyCode = 200;
    private HttpServer server;
    private AnalyAgent.AnalyConfig config;
    private Context context;
    private final GlobalAgent agent = GlobalAgent.getInstance();

    @Before
    public void setUp() throws Exception {
        Config.DEBUG = true;
        context = RuntimeEnvironment.getApplication();
        config = new AnalyAgent.AnalyConfig();
        config.mCxt = context;
        config.mAppID = "app1";
        config.mChannelID = "ch1";
        config.mTGkey = KEY;
        // Every report is expected to carry this stored click id. signed() asserts click_id=click7
        // and leaves it out of the signed set.
        SPUtil.save(context, Config.SPKEY_CLICK_ID, "click7");
        startServer();
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges, which frees the port for the
        // next test's server.
        server.stop(0);
    }

    private void startServer() throws Exception {
        // Binding to the configured port makes the agent's endpoint URLs reach this server; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(Config.getUrlGlobal()).getPort()), 0);
        server.createContext("/", exchange -> {
            synchronized (received) {
                received.add(exchange.getRequestURI());
            }
            // The body echoes replyCode; for example, -103 answers
            // {"code":-103,"message":"m-103"}.
            byte[] body = ("{\"code\":" + replyCode + ",\"message\":\"m" + replyCode + "\"}").getBytes(StandardCharsets.UTF_8);
            // Only 500 changes the HTTP status. Every other code, even a negative one, arrives as
            // HTTP 200, so AsynHttpHelper passes it on as a response, and only 500 becomes an
            // IOException failure.
            exchange.sendResponseHeaders(replyCode == 500 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static <T> T waitFor(Callable<T> found) throws Exception {
        // Up to 250 polls at 20 ms, about five seconds, before failing.
        for (int i = 0; i < 250; i++) {
            T value = found.call();
            // null and FALSE both mean "not yet", so a callable may return either a found object
            // or a boolean condition.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The request to the endpoint with the given query, or the first to it when query is null. */
    private URI request(String endpoint, String query) throws Exception {
        // Only the path is compared, so the scheme, host and port of endpoint do not matter.
        String path = new URL(endpoint).getPath();
        return waitFor(() -> {
            synchronized (received) {
                for (URI uri : received) {
                    // The "?" is prepended so the query compares equal to the form of saved
                    // queries, which map2get starts with "?".
                    if (uri.getPath().equals(path) && (query == null || query.equals("?" + uri.getRawQuery()))) {
                        return uri;
                    }
                }
            }
            // Returning null keeps waitFor polling.
            return null;
        });
    }

    private boolean logged(int type, String text) {
        return ShadowLog.getLogsForTag(Config.IDENTIFY).stream().anyMatch(item -> item.type == type && item.msg.equals(text));
    }

    private String saved(String endpoint) {
        // The default "" makes an absent entry read as empty, so isEmpty() means nothing is saved.
        return (String) SPUtil.get(context, endpoint, "");
    }

    /** The query sent to endpoint, after checking that its sign covers all but click_id and unsigned. */
    private Map<String, String> signed(String endpoint, String... unsigned) throws Exception {
        Map<String, String> query = new LinkedHashMap<>();
        // Uses the first request to the endpoint. Values stay in their sent, encoded form, which
        // is why role is checked as Hero+One.
        for (String pair : request(endpoint, null).getRawQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // A sorted copy means removals do not touch the returned query and the remaining keys
        // iterate in Util.getSign's order.
        Map<String, String> covered = new TreeMap<>(query);
        // remove returns the value it removed, so this both checks the click id and keeps it out
        // of the hash.
        assertEquals("click7", covered.remove("click_id"));
        for (String key : unsigned) {
            // Fails with the key as its message if an expected unsigned parameter was not sent.
            assertNotNull(key, covered.remove(key));
        }
        // The sign cannot cover itself, so it is removed before the text is built.
        String sign = covered.remove("sign");
        StringBuilder text = new StringBuilder();
        // Joins the remaining pairs with "&" and no leading "?". For example, {gid=app1, uid=acc1}
        // gives "gid=app1&uid=acc1", and KEY is appended on the next line.
        covered.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append("=").append(v));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((text + KEY).getBytes(StandardCharsets.UTF_8));
        // %032x on a positive BigInteger pads to 32 lowercase hex digits, the same form as Util's
        // per-byte %02x.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
        // Returns the full query, unsigned keys included, so callers can check those fields too.
        return query;
    }

    private static void assertFields(Map<String, String> query, String... fields) {
        for (String field : fields) {
            // The limit of 2 keeps any further "=" inside the expected value.
            String[] kv = field.split("=", 2);
            // The field name is the failure message; comparison is against the raw sent value.
            assertEquals(kv[0], kv[1], query.get(kv[0]));
        }
    }

    /** Saves a failed query under REGISTER, runs the report and waits for its replay. */
    private void assertReplays(Runnable report) throws Exception {
        // The agent is expected to resend queries saved under any endpoint when another report is
        // sent. This entry is never signed and is only checked to be resent word for word.
        SPUtil.save(context, GlobalAPI.REGISTER, "?replay=1");
        report.run();
        request(GlobalAPI.REGISTER, "?replay=1");
    }

    @Test
    public void deviceReportsThenResendsQuerySavedOnRefusedConnection() throws Exception {
        // With the server stopped the connection is refused, so register fails at the transport
        // level, which is expected to save its query.
        server.stop(0);
        agent.register(config, "dev1", "acc1", "nick", "1", "z1", "b1");
        // Keeps the saved query so the later resend can be matched against it exactly.
        String query = waitFor(() -> saved(GlobalAPI.REGISTER).isEmpty() ? null : saved(GlobalAPI.REGISTER));
        // Restarts on the same port, so the agent's URLs reach the new server.
        startServer();
        agent.device(config, "dev1", "imei1", "mac1", "android1", "brand");
        assertFields(signed(GlobalAPI.DEVICE), "gid=app1", "channel=ch1", "device=dev1", "os=android",
                "imei=imei1", "mac=mac1", "androidid=android1");
        // The replay must carry the saved query unchanged.
        request(GlobalAPI.REGISTER, query);
        // Its entry is expected to be removed once the resend succeeds.
        waitFor(() -> saved(GlobalAPI.REGISTER).isEmpty());
    }

    @Test
    public void register() throws Exception {
        agent.register(config, "dev1", "acc1", "nick", "1", "z1", "b1");
        // mAppID is expected as gid and mChannelID as channel.
        assertFields(signed(GlobalAPI.REGISTER), "gid=app1", "uid=acc1", "username=nick", "reg_type=1", "area=z1",
                "device=dev1", "channel=ch1", "os=android");
    }

    @Test
    public void rgtByTourist() throws Exception {
        agent.rgtByTourist(config, "dev1", "acc1", "nick", "1");
        // Expects login_type=2 whatever value is passed as the last argument.
        assertFields(signed(GlobalAPI.RGT_TOURIST), "uid=acc1", "username=nick", "login_type=2", "device=dev1");
    }

    @Test
    public void login() throws Exception {
        agent.login(config, "dev1", "acc1", "nick", "3", "z1");
        // Here login_type is expected to carry the fourth argument as given.
        assertFields(signed(GlobalAPI.LOGIN), "gid=app1", "uid=acc1", "login_type=3", "device=dev1", "os=android");
    }

    @Test
    public void logoutThenReplays() throws Exception {
        assertReplays(() -> agent.logout(config, "dev1", "acc1", "nick", "z1"));
        assertFields(signed(GlobalAPI.LOGOUT), "gid=app1", "channel=ch1", "uid=acc1", "username=nick", "device=dev1");
    }

    @Test
    public void paymentLeavesSidUnsignedThenReplays() throws Exception {
        assertReplays(() -> agent.payment(config, "dev1", "acc1", "nick", "order9", "sku1", "6.00", "USD", "r1", "s2", "c"));
        // sid is sent but kept out of the sign; paymoney is checked as the text "6.00".
        assertFields(signed(GlobalAPI.PAYMENT, "sid"), "orderid=order9", "paymoney=6.00", "product_id=sku1",
                "currency_code=USD", "cp_role_id=r1", "sid=s2");
    }

    @Test
    public void roleInfoEncodesRoleLeavesItUnsignedThenReplays() throws Exception {
        assertReplays(() -> agent.roleInfo(config, "acc1", "nick", "z1", "r1", "Hero One", "30", "a", "5"));
        // role is expected form-encoded, with the space becoming "+", and role and vip_level are
        // both left out of the sign.
        assertFields(signed(GlobalAPI.ROLE_INFO, "role", "vip_level"), "sid=z1", "cp_role_id=r1", "level=30",
                "role=Hero+One", "vip_level=5");
    }

    @Test
    public void versionInfo() throws Exception {
        agent.versionInfo(config, "uuid1", 7, "1.7", "code");
        // The cpssdk values are not passed in; the test expects the agent to supply them.
        assertFields(signed(GlobalAPI.VERSION_INFO), "device_uuid=uuid1", "sdk_vercode=7", "sdk_vername=1.7",
                "cpssdk_vercode=2201", "cpssdk_vername=2.2.1");
    }

    @Test
    public void active() throws Exception {
        agent.active(config, "dev1", "acc1", "nick", "open", "z1");
        // This report names the device field device_id rather than device.
        assertFields(signed(GlobalAPI.ACTIVE), "uid=acc1", "active_type=open", "device_id=dev1", "os=android");
    }

    @Test
    public void replyIsLoggedByCodeAndOnlyTransportFailureSaves() throws Exception {
        // Each row is a reply code, the expected log level and the expected message. For 200 the
        // message is the URL plus " collection success", for -103 only the message, for -101 the
        // URL and message joined by a comma, and for 500 (HTTP 500, an IOException) the URL alone.
        Object[][] cases = {{200, Log.DEBUG, GlobalAPI.LOGIN + " collection success"}, {-103, Log.DEBUG, "m-103"},
                {-101, Log.WARN, GlobalAPI.LOGIN + ",m-101"}, {500, Log.ERROR, GlobalAPI.LOGIN}};
        for (Object[] c : cases) {
            replyCode = (int) c[0];
            agent.login(config, "dev1", "acc1", "nick", "1", "z1");
            // Waiting for each log line before the next send keeps the replies in order, since
            // every send runs on its own thread.
            waitFor(() -> logged((int) c[1], (String) c[2]));
        }
        // Only the HTTP 500 case, a transport failure, is expected to leave a saved query.
        waitFor(() -> saved(GlobalAPI.LOGIN).isEmpty() ? null : saved(GlobalAPI.LOGIN));
        // One request per case shows that the saved query was not resent within this test.
        assertEquals(4, received.size());
        // The saved value is "?" plus the failed request's raw query, the exact string that a
        // replay sends.
        assertEquals("?" + received.get(3).getRawQuery(), saved(GlobalAPI.LOGIN));
    }

    @Test
    public void remedyDataResendsSavedQueriesAndRemovesOnlyAfter200() throws Exception {
        String[] endpoints = {GlobalAPI.REGISTER, GlobalAPI.PAYMENT, GlobalAPI.ROLE_INFO};
        for (String endpoint : endpoints) {
            // Each endpoint gets the same placeholder query; only its verbatim resend is checked.
            SPUtil.save(context, endpoint, "?sign=s&time=1");
        }
        replyCode = -103;
        agent.remedyData(config);
        // A replay answered with any code other than 200 is expected to log one warning, three
        // here, and keep its entry.
        waitFor(() -> ShadowLog.getLogsForTag(Config.IDENTIFY).stream().filter(item -> item.type == Log.WARN).count() == 3);
        replyCode = 200;
        for (String endpoint : endpoints) {
            assertEquals("?sign=s&time=1", saved(endpoint));
        }
        // Second pass: with 200 replies, every entry should be resent and then removed.
        agent.remedyData(config);
        for (String endpoint : endpoints) {
            waitFor(() -> saved(endpoint).isEmpty());
            request(endpoint, "?sign=s&time=1");
        }
        // Three refused resends plus three accepted ones, so nothing else was sent.
        assertEquals(6, received.size());
    }
}
