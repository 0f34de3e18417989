/*
 * Declares one operation: opening a named resource as a byte stream.
 */
package com.prilerel.narutolegaxy.nativo;

import java.io.IOException;
import java.io.InputStream;

public interface Ativos {
    InputStream abrir(String nome) throws IOException;
}
