/*
 * A restart handoff. The caller passes its pid in the "pid" extra, and this activity kills that
 * process if it is not its own. It then relaunches the launcher activity in a cleared new task and
 * ends its own process.
 */
package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Restarts the app: kills the old process, launches the main activity again and exits.
public class Fenix extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing extra gives -1, which skips the kill. Its own pid is skipped too, so the
        // relaunch still happens.
        int pid = getIntent().getIntExtra("pid", -1);
        if (pid > 0 && pid != android.os.Process.myPid()) {
            android.os.Process.killProcess(pid);
        }
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntentForPackage);
        }
        finish();
        // finish alone would leave this process running; exit(0) ends it right after the relaunch
        // is requested.
        Runtime.getRuntime().exit(0);
    }
}
