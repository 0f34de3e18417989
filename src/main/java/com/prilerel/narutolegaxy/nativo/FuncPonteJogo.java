package com.prilerel.narutolegaxy.nativo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Ponte com o jogo (PonteJogo).
 *
 *   call()       -> estado atual da ponte
 *   call(codigo) -> inicia a ponte com o codigo e o proxy local atual
 */
public class FuncPonteJogo implements FREFunction {

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        String out;
        try {
            String codigo = (args.length > 0 && args[0] != null) ? args[0].getAsString() : "";
            if (codigo.length() == 0) {
                out = PonteJogo.estado();
            } else {
                out = PonteJogo.iniciar(codigo, ProxyLocal.atual());
            }
        } catch (Throwable t) {
            out = "erro " + t;
        }
        try { return FREObject.newObject(out); } catch (Throwable t) { return null; }
    }
}
