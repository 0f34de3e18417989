/*
 * Installs an APK file as an update of this same package through a PackageInstaller session. The
 * file is streamed into the session, synced, then committed with a broadcast PendingIntent aimed
 * at ResultadoInstalacao. "ok" only means the commit was handed over, and the install outcome
 * arrives later through that broadcast. Any failure abandons the session and reaches the caller as
 * "erro: " plus the message.
 */
package com.prilerel.narutolegaxy.nativo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Instala o proprio app via PackageInstaller (sessao).
 *
 * Retorna "ok" se a sessao foi montada e enviada (commit).
 * Retorna "erro: ..." se algo falhou.
 */
public class FuncInstalar implements FREFunction {

    static String instalar(Context act, File apk) throws Exception {
        PackageInstaller pi = act.getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Pins the session to this app's package name, so an APK with a different package name
        // fails to install.
        p.setAppPackageName(act.getPackageName());

        // On Android 12+ it asks to skip the user confirmation, and the system decides whether to
        // honor that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            p.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        int sid = pi.createSession(p);
        PackageInstaller.Session s = pi.openSession(sid);

        try {
            InputStream in = new FileInputStream(apk);
            OutputStream out = null;
            try {
                // Offset 0 and the full file length are declared up front, because the whole APK
                // goes in as one entry.
                out = s.openWrite("app.apk", 0, apk.length());
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                s.fsync(out);
            } finally {
                if (out != null) out.close();
                in.close();
            }

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ requires an explicit mutability flag, and a mutable intent lets the
                // installer add its status extras.
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            Intent ri = new Intent(act, ResultadoInstalacao.class);
            // Using sid as the request code keeps each session's PendingIntent distinct under
            // FLAG_UPDATE_CURRENT.
            PendingIntent retorno =
                PendingIntent.getBroadcast(act, sid, ri, flags);

            s.commit(retorno.getIntentSender());
            return "ok";

        } catch (Exception e) {
            // sessao nao enviada: descarta o que ja foi gravado
            s.abandon();
            throw e;
        } finally {
            s.close();
        }
    }

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        String res;
        try {
            File apk = new File(args[0].getAsString());
            res = instalar(ctx.getActivity(), apk);
        } catch (Exception e) {
            // A null message yields "erro: null".
            res = "erro: " + e.getMessage();
        }
        try { return FREObject.newObject(res); } catch (Exception e) { return null; }
    }
}
