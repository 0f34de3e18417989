package com.prilerel.narutolegaxy.nativo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Recebe o resultado da sessao do PackageInstaller aberta por FuncInstalar.
 * Se o sistema pede a confirmacao do usuario, abre a tela dela; o resto vai pro log.
 */
public class ResultadoInstalacao extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmar != null) {
                confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(confirmar);
            }
            return;
        }
        Log.i("Instalacao", "status " + status + ": "
            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
