/*
 * AIR extension entry point: each createContext call returns a new Contexto whatever the id, and
 * there is no setup or teardown.
 */
package com.prilerel.narutolegaxy.nativo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extensao implements FREExtension {
    @Override
    public void dispose() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String id) {
        return new Contexto();
    }
}
