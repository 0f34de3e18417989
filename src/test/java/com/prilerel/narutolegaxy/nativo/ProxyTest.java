package com.prilerel.narutolegaxy.nativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class ProxyTest extends AirTeste {
    private static final String SEGREDO = "segredo-de-teste-16";
    /**
     * Stopped after each test so that its port and threads do not outlive the test.
     */
    private HttpServer servidor;

    @After
    public void parar() {
        if (servidor != null) servidor.stop(0);
    }

    /**
     * "iniciarProxy" returns the port as text ("-1" when it refuses). The base URL puts the secret
     * as the first path segment.
     */
    private String base(String servidorUrl) {
        int porta = Integer.parseInt(chamar("iniciarProxy", servidorUrl, "1.0", SEGREDO));
        assertTrue(porta > 0);
        return "http://127.0.0.1:" + porta + "/" + SEGREDO;
    }

    private static void responder(HttpExchange t, int codigo, byte[] corpo) throws java.io.IOException {
        // For HttpServer, a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        t.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) t.getResponseBody().write(corpo);
        t.close();
    }

    /** 5 MB, past the size that the proxy holds in memory before it streams. */
    private static byte[] grande() {
        byte[] b = new byte[5 * 1024 * 1024];
        // The bytes cycle 0 to 255, so a chunk that is dropped or shifted changes the content and
        // fails the array comparison.
        for (int i = 0; i < b.length; i++) b[i] = (byte) i;
        return b;
    }

    /** A game server on 127.0.0.1: /entrar sets a cookie and redirects, /eco echoes what reached it, /grande is 5 MB. */
    private String servidor() throws Exception {
        // Port 0 picks a free port; the URL is read afterwards so that "/entrar" can redirect with
        // an absolute address on the server.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String url = "http://127.0.0.1:" + servidor.getAddress().getPort();
        servidor.createContext("/entrar", t -> {
            t.getResponseHeaders().add("Set-Cookie", "sessao=abc; Max-Age=3600");
            // The Location is absolute and points at the game server; the proxy is expected to
            // turn it into "/SEGREDO/painel".
            t.getResponseHeaders().add("Location", url + "/painel");
            responder(t, 302, new byte[0]);
        });
        // Joins the four headers with "|"; a header that is missing prints as "null".
        servidor.createContext("/eco", t -> responder(t, 200, (t.getRequestHeaders().getFirst("Cookie") + "|"
            + t.getRequestHeaders().getFirst("X-Outro") + "|" + t.getRequestHeaders().getFirst("Accept")
            + "|" + t.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8)));
        servidor.createContext("/grande", t -> responder(t, 200, grande()));
        servidor.start();
        return url;
    }

    @Test
    public void iniciaResponde_eRecusaSegredoCurto() throws Exception {
        String base = base("http://127.0.0.1:1/");
        JSONObject rede = new JSONObject(corpo(pedir(base + "/__n7/rede", "GET", null)));
        assertEquals("http://127.0.0.1:1", rede.getString("servidor"));
        assertEquals(base, "http://127.0.0.1:" + rede.getInt("porta") + "/" + SEGREDO);
        assertEquals("-1", chamar("iniciarProxy", "http://127.0.0.1:1", "1.0", "curto"));
    }

    @Test
    public void menuServido_pontoPonto403_faltando404() throws Exception {
        String base = base("http://127.0.0.1:1");
        HttpURLConnection c = pedir(base + "/menu/index.html", "GET", null);
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        assertTrue(corpo(c).contains("<html>"));
        assertEquals(200, pedir(base + "/menu/", "GET", null).getResponseCode());
        // Both the literal ".." and its percent-encoded form are refused with 403; a file that
        // does not exist gives 404.
        assertEquals(403, pedir(base + "/menu/../x", "GET", null).getResponseCode());
        assertEquals(403, pedir(base + "/menu/%2e%2e/x", "GET", null).getResponseCode());
        assertEquals(404, pedir(base + "/menu/nada.png", "GET", null).getResponseCode());
    }

    @Test
    public void rotasLocais() throws Exception {
        String base = base("http://127.0.0.1:1");
        // "estado" keeps the object with the higher "seq": posting seq 3 after seq 5 changes
        // nothing and returns the stored object.
        assertEquals("{\"seq\":5,\"a\":1}", corpo(pedir(base + "/__n7/estado", "POST", "{\"seq\":5,\"a\":1}")));
        assertEquals("{\"seq\":5,\"a\":1}", corpo(pedir(base + "/__n7/estado", "POST", "{\"seq\":3,\"a\":2}")));
        assertEquals("{\"seq\":5,\"a\":1}", corpo(pedir(base + "/__n7/estado", "GET", null)));

        corpo(pedir(base + "/__n7/acao", "POST", "{\"x\":1}"));
        corpo(pedir(base + "/__n7/acao", "POST", " {\"y\":2}\n"));
        // Actions come back in order with surrounding whitespace trimmed. Reading them empties the
        // queue, so the second GET gives "[]".
        assertEquals("[{\"x\":1},{\"y\":2}]", corpo(pedir(base + "/__n7/acoes", "GET", null)));
        assertEquals("[]", corpo(pedir(base + "/__n7/acoes", "GET", null)));

        assertTrue(corpo(pedir(base + "/__n7/log", "POST", "linha do menu\n\n")).contains(" linha do menu\n"));
        assertEquals(404, pedir(base + "/__n7/nada", "GET", null).getResponseCode());

        // The options survive a restart under a different secret.
        assertEquals("{\"som\":0}", corpo(pedir(base + "/__n7/opcoes", "POST", "{\"som\":0}")));
        int porta = Integer.parseInt(chamar("iniciarProxy", "http://127.0.0.1:1", "1.0", "outro-segredo-de-16"));
        assertEquals("{\"som\":0}", corpo(pedir("http://127.0.0.1:" + porta + "/outro-segredo-de-16/__n7/opcoes", "GET", null)));
    }

    @Test
    public void repassa_guardaCookie_reescreveLocation_filtraCabecalhos() throws Exception {
        String url = servidor();
        String base = base(url);
        HttpURLConnection c = pedir(base + "/entrar", "GET", null);
        assertEquals(302, c.getResponseCode());
        assertEquals("/" + SEGREDO + "/painel", c.getHeaderField("Location"));

        // A raw connection is used so that extra headers can be set. The expected result shows
        // several things: the client's Cookie is replaced by the stored "sessao=abc", X-Outro is
        // dropped, Accept passes through, and User-Agent becomes the "1.0" given to
        // "iniciarProxy".
        c = (HttpURLConnection) new java.net.URL(base + "/eco").openConnection();
        c.setRequestProperty("X-Outro", "1");
        c.setRequestProperty("Accept", "a/b");
        c.setRequestProperty("Cookie", "do=cliente");
        assertEquals("sessao=abc|null|a/b|1.0", corpo(c));

        assertEquals("{\"ok\":true}", corpo(pedir(base + "/__n7/sair", "GET", null)));
        // After "sair", no cookie is sent. The first 10 characters cover only Cookie and X-Outro,
        // because Accept is whatever the client sends by default.
        assertEquals("null|null|", corpo(pedir(base + "/eco", "GET", null)).substring(0, 10));
        // Three forwarded requests succeeded: "/entrar" and "/eco" twice.
        assertEquals(3, new JSONObject(chamar("rede")).getInt("ok"));
    }

    @Test
    public void corpoGrandeVemEmPedacos() throws Exception {
        String base = base(servidor());
        HttpURLConnection c = pedir(base + "/grande", "GET", null);
        // The full Content-Length still arrives even though the body is streamed.
        assertEquals(5 * 1024 * 1024, c.getContentLengthLong());
        assertArrayEquals(grande(), c.getInputStream().readAllBytes());
    }

    @Test
    public void servidorForaDaResposta502_eContaNaRede() throws Exception {
        ServerSocket livre = new ServerSocket(0);
        int fechada = livre.getLocalPort();
        livre.close();
        String base = base("http://127.0.0.1:" + fechada);
        // The quotes in the query check that the 502 JSON escapes them and reports the path with
        // its query in "url".
        HttpURLConnection c = pedir(base + "/x?a=\"1\"", "GET", null);
        assertEquals(502, c.getResponseCode());
        JSONObject erro = new JSONObject(corpo(c));
        assertEquals(false, erro.getBoolean("ok"));
        assertEquals("/x?a=\"1\"", erro.getString("url"));
        assertTrue(erro.getString("detalhe").startsWith("ConnectException"));
        JSONObject rede = new JSONObject(chamar("rede"));
        // One request makes three failed attempts, and each attempt counts in "erros".
        assertEquals(3, rede.getInt("erros"));
        assertTrue(rede.getString("ultimo_erro").contains("(tentativa 3)"));
    }

    @Test
    public void foraDoSegredo403() throws Exception {
        String base = base("http://127.0.0.1:1");
        // Strips the secret but keeps the slash before it.
        String semSegredo = base.substring(0, base.length() - SEGREDO.length());
        assertEquals(403, pedir(semSegredo + "menu/index.html", "GET", null).getResponseCode());
        // A first segment that is not the secret gets 403, even for "/__n7/" routes.
        assertEquals(403, pedir(semSegredo + "outro/__n7/rede", "GET", null).getResponseCode());
    }

    @Test
    public void redeSemProxy() {
        // While no proxy is running, "rede" gives an empty object.
        assertEquals("{}", chamar("rede"));
    }
}
