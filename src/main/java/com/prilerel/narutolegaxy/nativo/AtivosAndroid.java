/*
 * Implements Ativos by handing each name to an Android AssetManager, so names are paths relative
 * to the app's assets folder.
 */
package com.prilerel.narutolegaxy.nativo;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AtivosAndroid implements Ativos {
    private final AssetManager am;

    public AtivosAndroid(AssetManager assetManager) {
        this.am = assetManager;
    }

    @Override
    public InputStream abrir(String nome) throws IOException {
        return this.am.open(nome);
    }
}
