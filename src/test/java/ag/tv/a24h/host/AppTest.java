package ag.tv.a24h.host;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

/**
 * Base of the job tests: the app under Robolectric on a TV screen, against the replacement backend
 * (stubs/server) started on the port of the app's apiUrl resource, with fresh data for each test class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Remote.TV)
public abstract class AppTest {
    @BeforeClass
    public static void startServer() throws Exception {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), "UTF-8");
        Matcher apiUrl = Pattern.compile("name=\"apiUrl\">http://127\\.0\\.0\\.1:(\\d+)/").matcher(strings);
        if (!apiUrl.find()) throw new IllegalStateException("apiUrl doesn't point at 127.0.0.1");
        StubServer.start(Integer.parseInt(apiUrl.group(1)));
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }
}
