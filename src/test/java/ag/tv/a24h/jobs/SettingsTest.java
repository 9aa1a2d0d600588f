package ag.tv.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.R;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.tv.a24h.host.AppTest;
import ag.tv.a24h.host.Remote;
import stubs.server.StubServer;

/** Each page of the settings (Settings2Activity) opens from its menu row and does its work. */
public class SettingsTest extends AppTest {
    private final Remote remote = new Remote();

    @Before
    public void signIn() throws Exception {
        StubServer.start(StubServer.port()); // fresh data for each job (and sign-in codes within their limit)
        Viewer.signIn(remote);
        // as Login2Activity's start and auth end: the network, the device of the token and the user
        Device.device = Auth.currentToken.device;
        AtomicBoolean loaded = new AtomicBoolean();
        Users.network(new Users.NetworkLoad() {
            @Override
            public void onLoad(Users.Network network) {
                Users.network = network;
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        loaded.set(true);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        throw new AssertionError("users/self: " + code);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError("network: " + code);
            }
        });
        Viewer.until(remote, loaded::get, 5000);
        remote.open(new Intent(RuntimeEnvironment.getApplication(), Settings2Activity.class));
        assertTrue(remote.waitFor("Основные", 3000));
    }

    /** A load of the app's data still running when a job ends would block the next job's (DataMain is static, as in one process). */
    @After
    public void loadsEnd() throws Exception {
        Viewer.until(remote, () -> !DataMain.isLoading(), 10000);
    }

    /** OK on the menu row below the first (DOWN pressed row times): the page of that row. */
    private void page(int row) throws Exception {
        for (int i = 0; i < row; i++) remote.press("DOWN");
        remote.press("OK");
        remote.settle(1500);
    }

    /** D-pad DOWN until the view of the id has the focus. */
    private void downTo(int id) throws Exception {
        for (int i = 0; i < 10 && remote.current().getCurrentFocus() != remote.current().findViewById(id); i++) remote.press("DOWN");
        assertEquals(remote.current().findViewById(id), remote.current().getCurrentFocus());
    }

    @Test
    public void generalOptionsCycleAndAreKept() throws Exception {
        page(0);
        remote.press("DOWN", "DOWN", "DOWN");
        assertTrue(remote.texts().contains("Растянуть на экран 16:9"));
        remote.press("OK");
        assertTrue(remote.texts().contains("Формат 4:3"));
        remote.press("DOWN");
        assertTrue(remote.texts().contains("3 ч"));
        remote.press("OK");
        assertTrue(remote.texts().contains("4 ч"));
        remote.press("BACK", "OK");
        assertTrue(remote.waitFor("Таймер бездействия", 3000));
        remote.press("DOWN", "DOWN", "DOWN", "DOWN");
        assertTrue(remote.texts().contains("4 ч"));
    }

    /** Night has no agreement: its page subscribes; the balance is short, so the saved card is charged and, once paid, the packet is on. */
    @Test
    public void aPacketIsSubscribedOnceItsChargeIsPaid() throws Exception {
        page(1);
        assertTrue(remote.waitFor("Basic", 3000));
        remote.press("DOWN", "DOWN", "OK");
        assertTrue(remote.waitFor("Пакет «Night»", 3000));
        remote.press("OK");
        assertTrue(remote.waitFor("Подключить пакет «Night» за 149/месяц? Оплата с аккаунта demo.", 3000));
        remote.press("OK");
        assertTrue(remote.waitFor("Пополнение баланса", 5000));
        assertTrue(StubServer.markPaid(StubServer.lastTransaction()));
        Viewer.until(remote, () -> DataMain.instance().getSubscription(3) != null, 15000);
        assertTrue(remote.waitFor("Подключено", 3000));
    }

    /** The linked card and a payment request to the phone both start a payment that waits, unpaid; a declined one says so. */
    @Test
    public void paymentsWaitUnpaid() throws Exception {
        page(2);
        assertTrue(remote.waitFor("Карта: 4276 0000 0000 0001", 3000));
        remote.press("OK", "text 100");
        downTo(R.id.btnNext);
        remote.press("OK");
        remote.settle(2000);
        assertTrue(remote.current().findViewById(R.id.loader).isShown());
        assertTrue(Viewer.call("GET", "users/self/transactions/" + StubServer.lastTransaction(), Auth.currentToken.access_token, null)
                .contains("\"status\":\"in_progress\""));
        // leaving the waiting payment closes the payment pages down to the menu (hide_dialog)
        remote.press("BACK", "OK", "DOWN", "DOWN", "OK", "text 100");
        downTo(R.id.btnNext);
        remote.press("OK");
        downTo(R.id.btnNext);
        remote.press("OK");
        assertTrue(remote.waitFor("Счёт №" + StubServer.lastTransaction() + " на 100.0 отправлен на номер +7 (555) 010-20-00", 5000));
        assertTrue(StubServer.markFailed(StubServer.lastTransaction()));
        assertTrue(remote.waitFor("Не удалось провести оплату", 7000));
    }

    @Test
    public void anUnknownPromoCodeFailsAndAValidOneActivates() throws Exception {
        page(3);
        remote.press("text NOSUCHKEY");
        downTo(R.id.btnNext);
        remote.press("OK");
        assertTrue(remote.waitFor("Promo key not found", 3000));
        remote.press("BACK", "BACK", "OK", "text FREEMONTH");
        downTo(R.id.btnNext);
        remote.press("OK");
        assertTrue(remote.waitFor("Промокод активирован", 3000));
        assertTrue(Viewer.call("GET", "users/self/subscriptions", Auth.currentToken.access_token, null).contains("\"packet_id\":2"));
    }

    /** The PIN is changed once the current one is given (a wrong one is refused); 18+ content is locked for a set time. */
    @Test
    public void parentalCodeAndAgeRestrictions() throws Exception {
        page(4);
        remote.press("DOWN", "OK");
        assertTrue(remote.waitFor("Сменить ПИН-код", 3000));
        remote.press("OK", "DOWN", "OK");
        assertTrue(remote.waitFor("Введите текущий ПИН-код", 3000));
        remote.press("0", "0", "0", "0", "OK");
        assertTrue(remote.waitFor("Неверный ПИН-код", 2000));
        remote.press("UP", "1", "2", "3", "4", "OK");
        assertTrue(remote.waitFor("Введите новый ПИН-код", 3000));
        remote.press("4", "3", "2", "1", "OK");
        remote.settle(1000);
        assertTrue(Viewer.call("GET", "users/self", Auth.currentToken.access_token, null).contains("\"parental_code\":\"4321\""));
        remote.press("DOWN", "DOWN", "OK", "DOWN", "OK");
        assertTrue(GlobalVar.GlobalVars().getPrefBoolean("ageAccess", false));
        assertTrue(remote.texts().contains("30 минут"));
    }

    /** Agreement, terms and privacy each show their own text; the update check offers the newer build, whose failed download is told. */
    @Test
    public void supportShowsItsTextsAndTheUpdate() throws Exception {
        page(5);
        assertTrue(String.join("|", remote.texts()).contains("Версия: 1.000"));
        for (String doc : new String[]{"agreement", "terms", "privacy"}) {
            remote.press("OK");
            assertTrue(remote.waitFor("24h TV (stub) " + doc + ":", 3000));
            remote.press("BACK", "DOWN");
        }
        StubServer.offerUpdate(true);
        remote.press("OK");
        assertTrue(remote.waitFor("Доступна новая версия приложения: 1001", 5000));
        remote.press("LEFT", "OK"); // the offer's Обновить (its left button) opens the update screen
        assertTrue(remote.waitFor("1.0.1", 5000));
        int port = StubServer.port();
        StubServer.stop();
        try {
            remote.press("OK");
            assertTrue(remote.waitFor("Не удалось обновить приложение", 5000));
        } finally {
            StubServer.start(port);
        }
    }

    @Test
    public void exitSignsTheDeviceOut() throws Exception {
        String token = Auth.currentToken.access_token;
        page(6);
        remote.press("OK");
        remote.settle(1500);
        assertEquals("", GlobalVar.GlobalVars().getPrefStr("device_id_24h"));
        assertTrue(Viewer.call("GET", "users/self/devices", token, null).contains("invalid_token"));
    }
}
