/*
 * Starts the local proxy from three string arguments, the activity's assets and its files
 * directory, then returns the proxy's port, or -1 when anything throws.
 */
package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class FuncIniciarProxy implements FREFunction {

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        try {
            Activity act = ctx.getActivity();
            // Fewer than three arguments throws ArrayIndexOutOfBoundsException here, and the catch
            // turns it into -1.
            ProxyLocal p = ProxyLocal.iniciar(args[0].getAsString(), args[1].getAsString(), args[2].getAsString(),
                new AtivosAndroid(act.getAssets()), act.getFilesDir());
            // Devolve a porta do proxy local; -1 se falhou.
            return FREObject.newObject(p.porta());
        } catch (Exception e) {
            try { return FREObject.newObject(-1); } catch (Exception ignore) { return null; }
        }
    }
}
