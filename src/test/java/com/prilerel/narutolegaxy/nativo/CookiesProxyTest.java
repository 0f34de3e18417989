package com.prilerel.narutolegaxy.nativo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CookiesProxyTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void maxAgeZeroApaga_eArquivoSobreviveANovoPote() throws Exception {
        File f = new File(pasta.getRoot(), "cookies.txt");
        CookiesProxy pote = new CookiesProxy(f);
        pote.guardar("a=1; Max-Age=3600");
        pote.guardar("b=2");
        pote.guardar("c=3");
        pote.guardar("c=x; Max-Age=0");
        assertEquals("a=1; b=2", pote.cabecalho());
        assertEquals("a=1; b=2", new CookiesProxy(f).cabecalho());
        pote.limpar();
        assertEquals("", new CookiesProxy(f).cabecalho());
    }

    @Test
    public void vencidoSai_naLeituraENoCabecalho() throws Exception {
        File f = new File(pasta.getRoot(), "cookies.txt");
        long agora = System.currentTimeMillis();
        Files.write(f.toPath(), ("velho\t1\t" + (agora - 1000) + "\nlogo\t2\t" + (agora + 300)
            + "\nsessao\t3\t-1\nmeio\n").getBytes(StandardCharsets.UTF_8));
        CookiesProxy pote = new CookiesProxy(f);
        assertEquals("logo=2; sessao=3", pote.cabecalho());
        Thread.sleep(400);
        assertEquals("sessao=3", pote.cabecalho());
    }

    @Test
    public void validadeIlegivelEsvaziaOPote() throws Exception {
        File f = new File(pasta.getRoot(), "cookies.txt");
        Files.write(f.toPath(), "a\t1\t-1\nb\t2\tnunca\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("", new CookiesProxy(f).cabecalho());
    }
}
