package com.prilerel.narutolegaxy.nativo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extensao implements FREExtension {
    @Override // com.adobe.fre.FREExtension
    public void dispose() {
    }

    @Override // com.adobe.fre.FREExtension
    public void initialize() {
    }

    /**
     * Every context id gets a new Contexto with the same function set; the id is ignored.
     */
    @Override // com.adobe.fre.FREExtension
    public FREContext createContext(String str) {
        return new Contexto();
    }
}
