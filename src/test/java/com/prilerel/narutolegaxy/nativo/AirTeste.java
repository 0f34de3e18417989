package com.prilerel.narutolegaxy.nativo;

import android.app.Activity;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** AIR's part in the tests, each starting with no proxy: AIR's activity, then Extensao → createContext → getFunctions, as AIR calls them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AirTeste {
    protected Activity tela;
    protected FREContext ctx;

    @Before
    public void abrirAir() throws Exception {
        semProxy();
        System.setProperty("nativo.doh", "http://127.0.0.1:9");
        tela = Robolectric.buildActivity(AppEntry.class).setup().get();
        Extensao extensao = new Extensao();
        extensao.initialize();
        ctx = extensao.createContext("");
        ctx.setActivity(tela);
    }

    /** Calls a function by its ActionScript name; an Integer goes in as an int, anything else as a string. */
    protected String chamar(String funcao, Object... args) {
        FREObject[] a = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
        }
        FREObject r = ctx.getFunctions().get(funcao).call(ctx, a);
        return r == null ? null : r.toString();
    }

    /** Closes the running proxy and forgets it, as in a process that never started one. */
    static void semProxy() throws Exception {
        if (ProxyLocal.atual() != null) ProxyLocal.atual().fechar();
        Field f = ProxyLocal.class.getDeclaredField("instancia");
        f.setAccessible(true);
        f.set(null, null);
    }

    static HttpURLConnection pedir(String url, String metodo, String corpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(metodo);
        if (corpo != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(corpo.getBytes(StandardCharsets.UTF_8));
            }
        }
        c.getResponseCode();
        return c;
    }

    static String corpo(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toString(StandardCharsets.UTF_8);
    }
}
