/*
 * Registers this activity with GlobalVar and WinTools and starts MainActivity's main thread before
 * inflating activity_base, so those helpers already point at this activity when the layout is
 * built.
 */
package ag.tv.a24h.v3;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.tv.a24h.MainActivity;
import ag.tv.a24h.R;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

/**
 * Главное окно приложения
 */

public class BaseActivity extends AppCompatActivity {
  protected View draw;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GlobalVar.GlobalVars().setActivity(this);
    WinTools.setActivity(this);
    MainActivity.startMainThread();
    setContentView(R.layout.activity_base);
  }

}
