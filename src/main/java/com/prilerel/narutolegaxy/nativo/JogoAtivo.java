/*
 * Foreground service that shows a persistent, low-importance notification while the game runs.
 * Each start builds the notification, creating its channel on Android 8+, and calls
 * startForeground, declaring the special-use type on Android 14+. If that fails, the error goes
 * into FuncPrimeiroPlano.ultimoErro and the service stops itself. Removing the app's task also
 * stops it.
 */
package com.prilerel.narutolegaxy.nativo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Servico de primeiro plano enquanto o jogo esta aberto.
 *
 * Notificacao persistente de baixa importancia + START_NOT_STICKY (o sistema
 * nao recria o servico sozinho).
 */
public class JogoAtivo extends Service {

    /**
     * Channel id; the channel is created only when getNotificationChannel finds none, then reused.
     */
    static final String CANAL = "jogo_ativo";
    /**
     * Notification id for startForeground, so repeated starts update the same notification.
     */
    static final int ID = 7101;

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification n = aviso();
            // Android 14+ expects a foreground service type with startForeground; special-use is
            // the one given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID, n);
            }
        } catch (Throwable t) {
            FuncPrimeiroPlano.ultimoErro = String.valueOf(t);
            // Stopping avoids a started service that never went foreground, which Android 8+
            // treats as an error after startForegroundService.
            stopSelf();
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // tarefa removida -> encerra o servico
        stopSelf();
    }

    private Notification aviso() {
        android.content.pm.PackageManager pm = getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        if (launch != null) {
            // Tapping the notification reopens the launcher activity. Without a launch intent the
            // notification has no tap action.
            pi = PendingIntent.getActivity(this, 7102, launch,
                    PendingIntent.FLAG_IMMUTABLE
                  | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CANAL) == null) {
                NotificationChannel ch = new NotificationChannel(CANAL,
                        "Jogo aberto", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CANAL);
        } else {
            b = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_LOW);
        }

        // The app's own icon serves as the small icon.
        b.setSmallIcon(getApplicationInfo().icon)
         .setContentTitle("Arena Ninja em execução")
         .setContentText("O jogo continua aberto em segundo plano.")
         .setOngoing(true)
         .setShowWhen(false);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }
}
