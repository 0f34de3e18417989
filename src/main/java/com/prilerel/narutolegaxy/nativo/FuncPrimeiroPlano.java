/*
 * Starts or stops the JogoAtivo foreground service on request, and for any other action returns
 * the last error the service stored. "ok" only confirms the request was sent. A failure inside the
 * service shows up later, on a call with some other action.
 */
package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/** ANE: liga/desliga o servico de primeiro plano (JogoAtivo).
 *  call("ligar") -> inicia; call("desligar") -> para; outro -> ultimo erro do servico. */
public class FuncPrimeiroPlano implements FREFunction {
    /**
     * Set by JogoAtivo when it cannot go foreground. Nothing here clears it, so it keeps the most
     * recent failure.
     */
    static volatile String ultimoErro = "";
    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        try {
            String acao = "";
            if (args.length > 0 && args[0] != null) acao = args[0].getAsString();
            Activity a = ctx.getActivity();
            Intent i = new Intent(a, JogoAtivo.class);
            if ("ligar".equals(acao)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8+ requires startForegroundService for a background-started service,
                    // which must then call startForeground promptly.
                    a.startForegroundService(i);
                } else {
                    a.startService(i);
                }
                return FREObject.newObject("ok");
            }
            if ("desligar".equals(acao)) {
                a.stopService(i);
                return FREObject.newObject("ok");
            }
            return FREObject.newObject(ultimoErro);
        } catch (Throwable t) {
            try { return FREObject.newObject("erro " + t); } catch (Throwable x) { return null; }
        }
    }
}
