package ag.tv.a24h.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The host of the start command (start.sh): Robolectric boots the app the way Android does (the Application
 * from the manifest first, then the manifest's launcher activity) and a Remote plays the TV's remote from
 * standard input, one key a line; after each the current activity, the focused view and the texts on screen
 * are printed. It is not a test (surefire doesn't pick it up): start.sh runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Remote.TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteHost {
    @Test
    public void run() throws Exception {
        Remote remote = new Remote().launch();
        remote.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            remote.press(line);
            remote.print();
        }
    }
}
