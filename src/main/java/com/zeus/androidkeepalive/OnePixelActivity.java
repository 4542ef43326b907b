/*
 * Shrinks its own window to a single pixel in the top-left corner, then registers itself with
 * OnePixelManager so that manager can finish it when the screen comes back on.
 */
package com.zeus.androidkeepalive;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class OnePixelActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //1像素窗口，放在左上角
        Window window = getWindow();
        // Gravity pins the window to the corner, so the x and y offsets of 0 below count from the
        // top-left.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);

        // The manager keeps only a weak reference, so registering does not keep a finished
        // activity in memory.
        OnePixelManager.getInstance().setOnePixelActivity(this);
    }
}
