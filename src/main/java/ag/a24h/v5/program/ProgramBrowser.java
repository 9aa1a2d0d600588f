/*
 * Archive screen that handles only the showProduct event, opening ProgramActivity with the event
 * id passed as an int program_id under request code 100.
 */
package ag.a24h.v5.program;

import ag.a24h.v4.archive.ArchiveFragment;

import android.content.Intent;

public class ProgramBrowser extends ArchiveFragment {

    @Override
    protected void onEvent(String event, long id, Intent obj){
            switch (event) {
                case "showProduct":
                    Intent activity = new Intent(getContext(), ProgramActivity.class);
                    activity.putExtra("program_id", (int) id);
                    startActivityForResult(activity, 100);
                    break;
            }
    }

}
