// Stand-in for AIR's activity, the app's launcher: AIR draws the game into one SurfaceView.
package com.adobe.air;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class AppEntry extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(new SurfaceView(this));
    }
}
