/*
 * Reports whether this app may install packages. On Android 8+ it asks PackageManager for the
 * unknown-sources permission, and below that it is always true. An exception returns null, not
 * false.
 */
package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Android 8+ precisa de permissao explicita ("instalar apps nao reconhecidos").
 *
 * Android 7 pra tras: sempre true.
 */
public class FuncPodeInstalar implements FREFunction {

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        try {
            Activity act = ctx.getActivity();

            boolean pode = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pode = act.getPackageManager().canRequestPackageInstalls();
            }

            return FREObject.newObject(pode);
        } catch (Exception e) { return null; }
    }
}
