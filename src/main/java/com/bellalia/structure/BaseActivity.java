package com.bellalia.structure;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bellalia.appdata.AppManager;

/**
 * A screen of the app: onCreate calls init(0) and then render(savedInstanceState). A subclass
 * overrides init to set its layout through super.init(R.layout.x) and find its views, and render
 * to fill them. The screen tells AppManager when it comes to the front and when it leaves it.
 */
public class BaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(0);
        render(savedInstanceState);
    }

    /**
     * Sets the layout; 0 sets none (for screens that set theirs in their own onCreate).
     */
    protected void init(int layoutResourceId) {
        if (layoutResourceId != 0) {
            setContentView(layoutResourceId);
        }
    }

    protected void render(Bundle savedInstanceState) {
    }

    protected AppManager getAppManager() {
        return AppManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppManager.getInstance().resume(this);
    }

    @Override
    protected void onPause() {
        AppManager.getInstance().pause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
