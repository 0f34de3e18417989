// Stand-in for AIR, the host that loads this extension. Under Robolectric (the Android host) it opens AIR's
// activity, loads Extensao as AIR does, and calls the functions named on standard input, one a line
// ("function arg..."; a whole number goes in as an int), printing what each returns. Started by stubs/air.sh.
package com.adobe.air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.prilerel.narutolegaxy.nativo.Extensao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostAir {

    @Test
    public void rodar() throws Exception {
        // DnsSeguro's DoH look-ups go to this machine.
        System.setProperty("nativo.doh", System.getProperty("nativo.doh", "http://127.0.0.1:8053"));
        Activity tela = Robolectric.buildActivity(AppEntry.class).setup().get();
        FREExtension extensao = new Extensao();
        extensao.initialize();
        FREContext ctx = extensao.createContext("");
        ctx.setActivity(tela);
        Map<String, FREFunction> funcoes = ctx.getFunctions();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = entrada.readLine()) != null; ) {
            String[] partes = linha.trim().split("\\s+");
            FREFunction f = funcoes.get(partes[0]);
            if (f == null) {
                System.out.println("funções: " + funcoes.keySet());
                continue;
            }
            FREObject[] args = new FREObject[partes.length - 1];
            for (int i = 1; i < partes.length; i++) {
                args[i - 1] = partes[i].matches("-?\\d{1,9}")
                    ? FREObject.newObject(Integer.parseInt(partes[i])) : FREObject.newObject(partes[i]);
            }
            System.out.println(f.call(ctx, args));
            papelDoAndroid();
        }
        extensao.dispose();
    }

    /** Android's part: delivers what is queued, creates started services (onStartCommand) and activities. */
    private static void papelDoAndroid() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (i.getComponent() != null) {
                Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
                    .create().startCommand(0, 1);
            }
        }
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                    .create();
            }
        }
    }
}
