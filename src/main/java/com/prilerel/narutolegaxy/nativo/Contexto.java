/*
 * Supplies the AIR native-extension context. getFunctions maps each name the ActionScript side can
 * call to a Func handler object, and builds a fresh map and fresh handlers on every call. dispose
 * has nothing to release.
 */
package com.prilerel.narutolegaxy.nativo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class Contexto extends FREContext {
    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // The keys are the exact strings the ActionScript side passes when it calls a function, so
        // a name missing here cannot be invoked.
        HashMap<String, FREFunction> hashMap = new HashMap<>();
        hashMap.put("podeInstalar", new FuncPodeInstalar());
        hashMap.put("abrirPermissao", new FuncAbrirPermissao());
        hashMap.put("instalar", new FuncInstalar());
        hashMap.put("iniciarProxy", new FuncIniciarProxy());
        hashMap.put("rede", new FuncRede());
        hashMap.put("resolucao", new FuncResolucao());
        hashMap.put("desempenho", new FuncDesempenho());
        hashMap.put("reiniciar", new FuncReiniciar());
        hashMap.put("ponteJogo", new FuncPonteJogo());
        hashMap.put("primeiroPlano", new FuncPrimeiroPlano());
        hashMap.put("memoria", new FuncMemoria());
        return hashMap;
    }
}
