// Stand-in for AIR's FREObject (AIR's Java API, which no registry serves): the members this extension uses.
// A value of the wrong type fails as AIR's type mismatch does, with an exception.
package com.adobe.fre;

public class FREObject {
    private final Object valor;

    private FREObject(Object valor) {
        this.valor = valor;
    }

    public static FREObject newObject(String valor) {
        return new FREObject(valor);
    }

    public static FREObject newObject(int valor) {
        return new FREObject(valor);
    }

    public static FREObject newObject(boolean valor) {
        return new FREObject(valor);
    }

    public String getAsString() {
        return (String) valor;
    }

    public int getAsInt() {
        return (Integer) valor;
    }

    @Override
    public String toString() {
        return String.valueOf(valor);
    }
}
