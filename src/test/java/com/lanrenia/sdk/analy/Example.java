/*
 * Sends every GlobalAgent report once with sample values, as an embedding app would, and echoes
 * the SDK's log to stdout so the outcome can be read by hand. It asserts nothing; it only waits
 * for the replies to be logged.
 */
package com.lanrenia.sdk.analy;

import com.lanrenia.sdk.analy.api.AnalyAgent;
import com.lanrenia.sdk.analy.data.Config;
import com.lanrenia.sdk.analy.data.source.remote.GlobalAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What an app embedding the SDK does: every report once, against the server at analy.url.global. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void reportEverything() throws Exception {
        AnalyAgent.AnalyConfig config = new AnalyAgent.AnalyConfig();
        config.mCxt = RuntimeEnvironment.getApplication();
        config.mAppID = "1001";
        config.mChannelID = "demo";
        config.mTGkey = "demo-key";
        // Debug logging is switched on before any report, so each reply's debug line is recorded.
        // The next line routes Robolectric's captured log to System.out.
        Config.DEBUG = true;
        ShadowLog.stream = System.out;

        GlobalAgent agent = GlobalAgent.getInstance();
        agent.device(config, "dev-42", "imei-42", "mac-42", "android-42", "pixel");
        agent.register(config, "dev-42", "alice", "Alice", "1", "eu", "2000-01-01");
        agent.rgtByTourist(config, "dev-42", "guest-42", "Guest", "0");
        agent.login(config, "dev-42", "alice", "Alice", "1", "eu");
        agent.active(config, "dev-42", "alice", "Alice", "open", "eu");
        agent.roleInfo(config, "alice", "Alice", "s1", "role-7", "Knight", "12", "3", "2");
        // The timestamp keeps the order id different on every run.
        agent.payment(config, "dev-42", "alice", "Alice", "order-" + System.currentTimeMillis(), "gems100", "0.99",
                "USD", "role-7", "s1", "demo");
        agent.versionInfo(config, "uuid-42", 310, "3.1.0", "dev-42");
        agent.logout(config, "dev-42", "alice", "Alice", "eu");

        // Reports return at once and reply on their own threads. This polls up to 100 times at 100
        // ms, about ten seconds, for nine log lines, one per report sent, and ends quietly if
        // fewer arrive.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(Config.IDENTIFY).size() < 9; i++) {
            Thread.sleep(100);
        }
    }
}
