/*
 * Restarts the game in one of two ways. First it opens the Fenix activity in a new task with this
 * process's pid and returns right away. If starting Fenix throws, it schedules the launcher intent
 * 500 ms ahead with AlarmManager, finishes every activity and ends the process with
 * System.exit(0). That fallback never reaches its return, so the caller sees only "ok fenix", a
 * reason string or "erro".
 */
package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Reinicia o jogo: abre a Fenix passando o pid atual. Se isso falhar, agenda a
 * reabertura do app pelo AlarmManager e encerra o processo atual.
 */
public class FuncReiniciar implements FREFunction {

    /**
     * Request code for the relaunch PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one
     * made with this code.
     */
    private static final int COD_RELANCAR = 7001;

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        try {
            final Activity act = ctx.getActivity();
            if (act == null || act.isFinishing()) {
                return FREObject.newObject("sem tela");
            }

            try {
                Intent iFenix = new Intent(act, Fenix.class);
                iFenix.putExtra("pid", android.os.Process.myPid());
                iFenix.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(iFenix);
                return FREObject.newObject("ok fenix");
            } catch (Throwable t) { /* fenix falhou -> caminho antigo */ }

            Intent launch = act.getPackageManager()
                .getLaunchIntentForPackage(act.getPackageName());
            if (launch == null) {
                return FREObject.newObject("sem intent de abertura");
            }
            // NEW_TASK with CLEAR_TASK starts the app in a fresh task rather than on top of the
            // one being closed.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent sup = PendingIntent.getActivity(act, COD_RELANCAR, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
            // The alarm uses time since boot and does not wake the device. It fires 500 ms from
            // now, after this process has exited.
            long quando = SystemClock.elapsedRealtime() + 500;
            am.set(AlarmManager.ELAPSED_REALTIME, quando, sup);

            act.finishAffinity();
            System.exit(0);

            return FREObject.newObject("ok");
        } catch (Throwable e) {
            // captura tudo e devolve o erro como texto
            try { return FREObject.newObject("erro " + e); }
            catch (Throwable t) { return null; }
        }
    }
}
