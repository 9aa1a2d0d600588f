package ag.tv.a24h.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Search and the subscriptions page of the leanback main screen, opened by their deep links (the screen has no other way in). */
public class LeanbackSearchTest extends LeanbackSession {
    @Test
    public void wordTypedOnTheKeyboardFindsAndOpensAContent() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        view("search/0");
        assertTrue(remote.waitFor("Введите название", 3000));
        // the English layout: its switch key is at the end of the Russian one's first column
        remote.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "RIGHT", "OK");
        // "E", then "c" (shift only for the first letter)
        remote.press("UP", "UP", "UP", "UP", "OK", "DOWN", "DOWN", "OK");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Ec|", 3000) && remote.waitFor("Mountain Echo", 3000));
        // down past the keyboard's last row to the results; OK on the found title opens its card
        remote.press("DOWN", "DOWN", "DOWN", "OK");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Climbers caught by a winter storm.", 3000));
    }

    @Test
    public void settingsListTheSubscriptionsThenThePackets() throws Exception {
        assertTrue(remote.waitFor("Live now", 5000));
        view("settings/0");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Базовая подписка", 3000));
        assertTrue(String.join("|", remote.texts()), remote.texts().contains("Basic • Night"));
        remote.press("DOWN", "wait 1000");
        assertTrue(String.join("|", remote.texts()), remote.waitFor("Premium 299 ₽ в месяц", 3000));
    }
}
