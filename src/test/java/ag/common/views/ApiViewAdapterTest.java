/*
 * Builds a horizontal RecyclerView of five keys, ids 10 to 14, bound through NumberHolders by an
 * ApiViewAdapter that starts with selectID 12 and button mode on. Each listener call is recorded
 * as "type:id". The tests fetch rows by item id and check focus, selection, selectID, the active
 * index and the listener calls that follow focus moves, clicks and blocked focus.
 */
package ag.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Selection and focus of a keypad row (the login screen's NumberHolders) in a real RecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class ApiViewAdapterTest {
    private final List<String> calls = new ArrayList<>();
    private RecyclerView list;
    private ApiViewAdapter<Simple> adapter;

    @Before
    public void show() {
        Simple[] keys = new Simple[5];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new Simple();
            // Ids start at 10 so an id never equals its position: id 12 sits at position 2, which
            // is why getActive() answers 2.
            keys[i].id = 10 + i;
            keys[i].name = String.valueOf(i);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // 12 becomes the initial selectID, and true is the button mode in which selection follows
        // focus; menuSelectionWaitsForClickOrUpdate turns it off through bIsButtons.
        adapter = new ApiViewAdapter<>(keys, (view, data, type) -> calls.add(type + ":" + data.getId()), NumberHolders.class, 12, true);
        list.setAdapter(adapter);
        // Setting the list as content attaches and lays it out, so rows exist and can take focus
        // once the looper idles.
        activity.setContentView(list);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(long id) {
        // Relies on the adapter reporting each key's id as its item id.
        return list.findViewHolderForItemId(id).itemView;
    }

    @Test
    public void selectedRowTakesFocusOnFirstBind() {
        assertTrue(row(12).isFocused());
        assertTrue(row(12).isSelected());
        assertFalse(row(10).isSelected());
        assertEquals(2, adapter.getActive());
        assertEquals(List.of("focus:12"), calls);
    }

    @Test
    public void buttonsSelectionFollowsFocus() {
        row(13).requestFocus();
        assertEquals(13, adapter.selectID);
        assertTrue(row(13).isSelected());
        assertFalse(row(12).isSelected());
        assertEquals(13, adapter.getFocusedObj().getId());
        // In button mode, selection already follows focus, and updateFocus answers false.
        assertFalse(adapter.updateFocus());
    }

    @Test
    public void menuSelectionWaitsForClickOrUpdate() {
        adapter.bIsButtons = false;
        row(14).requestFocus();
        // Focus moved to 14, but selectID and the selected row stay at 12 until updateFocus or a
        // click.
        assertEquals(12, adapter.selectID);
        assertTrue(row(12).isSelected());
        assertTrue(adapter.updateFocus());
        assertTrue(row(14).isSelected());
        assertFalse(row(12).isSelected());
        row(11).requestFocus();
        row(11).performClick();
        assertEquals(11, adapter.selectID);
        assertEquals("click:11", calls.get(calls.size() - 1));
    }

    @Test
    public void blockedFocusIsNotReported() {
        // bBlock is static, so the finally block resets it and keeps it from carrying over into
        // other tests.
        ApiViewAdapter.bBlock = true;
        try {
            row(10).requestFocus();
        } finally {
            ApiViewAdapter.bBlock = false;
        }
        assertEquals(12, adapter.selectID);
        // Only the initial focus call is recorded; the blocked move is not reported, yet
        // getFocusedObj still follows focus to id 10.
        assertEquals(List.of("focus:12"), calls);
        JObject focused = adapter.getFocusedObj();
        assertEquals(10, focused.getId());
    }
}
