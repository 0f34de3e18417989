package com.prilerel.narutolegaxy.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** The JDK's TLS on both sides: Conscrypt, which Robolectric installs, tells no server the name (SNI) asked for. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DnsSeguroTest {
    private HttpServer doh;
    private final AtomicInteger pedidos = new AtomicInteger();

    /** A DoH stand-in on 127.0.0.1: the first service answers only skipped ranges for "privado.test". */
    @Before
    public void abrirDoh() throws Exception {
        doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        doh.createContext("/", t -> {
            pedidos.incrementAndGet();
            String nome = t.getRequestURI().getQuery();
            boolean primeiro = t.getRequestURI().getPath().equals("/dns-query");
            String json = nome.contains("privado") && primeiro
                ? "{\"Answer\":[{\"data\":\"10.0.0.1\"}]}"
                : "{\"Answer\":[{\"data\":\"127.0.0.5\"},{\"data\":\"10.1.1.1\"},{\"data\":\"192.168.0.1\"},"
                    + "{\"data\":\"0.1.2.3\"},{\"data\":\"93.184.216.34\"},{\"data\":\"8.8.4.4\"}]}";
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(200, b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        doh.start();
        System.setProperty("nativo.doh", "http://127.0.0.1:" + doh.getAddress().getPort());
        DnsSeguro.forcar = true;
    }

    @After
    public void fecharDoh() {
        DnsSeguro.forcar = false;
        doh.stop(0);
    }

    @Test
    public void ipParaPulaFaixasLocais_defineModo_eGuarda() {
        assertNull(DnsSeguro.ipPara("localhost"));
        assertNull(DnsSeguro.ipPara("127.0.0.1"));
        assertEquals(0, pedidos.get());
        assertEquals("93.184.216.34", DnsSeguro.ipPara("jogo.test"));
        assertEquals("doh:1.1.1.1", DnsSeguro.modo);
        assertEquals("93.184.216.34", DnsSeguro.ipPara("jogo.test"));
        assertEquals(1, pedidos.get());
        assertEquals("93.184.216.34", DnsSeguro.ipPara("privado.test"));
        assertEquals("doh:8.8.8.8", DnsSeguro.modo);
    }

    private static CompletableFuture<String> atender(SSLServerSocket tls) {
        return CompletableFuture.supplyAsync(() -> {
            try (SSLSocket s = (SSLSocket) tls.accept()) {
                s.startHandshake();
                List<?> nomes = ((ExtendedSSLSession) s.getSession()).getRequestedServerNames();
                byte[] b = new byte[4096];
                s.getInputStream().read(b);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"
                    .getBytes(StandardCharsets.UTF_8));
                return nomes.isEmpty() ? "" : ((SNIHostName) nomes.get(0)).getAsciiName();
            } catch (Exception e) {
                return e.toString();
            }
        });
    }

    @Test
    public void prepararHttpsConfereONomeDoCertificado() throws Exception {
        SSLServerSocket tls = Tls.escutar();
        CompletableFuture<String> sni = atender(tls);
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + tls.getLocalPort() + "/").openConnection();
        DnsSeguro.prepararHttps(c, "servidor.test");
        assertEquals(200, c.getResponseCode());
        assertEquals("servidor.test", sni.get());

        atender(tls);
        HttpURLConnection outro = (HttpURLConnection) new URL("https://127.0.0.1:" + tls.getLocalPort() + "/").openConnection();
        DnsSeguro.prepararHttps(outro, "outro.test");
        assertThrows(IOException.class, outro::getResponseCode);
        tls.close();
    }
}
