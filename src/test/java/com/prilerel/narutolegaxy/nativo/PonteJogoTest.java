/*
 * Tests the bridge that links a local game socket to a TLS server. After "iniciarProxy" sets the
 * server, calling "ponteJogo" with a code returns JSON holding a local "porta". A socket opened on
 * that port is relayed to the server, which first reads the code as one line and then the game's
 * own bytes. Calling "ponteJogo" with no arguments returns status JSON ("conexoes",
 * "ultimo_erro"). Tls.escutar runs before "iniciarProxy", so the bridge's TLS trusts the test
 * certificate.
 */
package com.prilerel.narutolegaxy.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLServerSocket;

public class PonteJogoTest extends AirTeste {
    /**
     * Long enough for "iniciarProxy" to accept; ProxyTest shows that a short secret gets "-1".
     */
    private static final String SEGREDO = "segredo-da-ponte-16";

    /**
     * Each call wraps a new buffering reader, so it is called once per socket; a second reader
     * would miss bytes the first had already buffered.
     */
    private static BufferedReader linhas(Socket s) throws Exception {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    public void semProxyNaoAbre() {
        // With no "iniciarProxy" before it, the call returns this plain text, not JSON.
        assertEquals("sem proxy", chamar("ponteJogo", "ABC"));
    }

    @Test
    public void levaOCodigoEOsBytesAoServidorTls() throws Exception {
        SSLServerSocket tls = Tls.escutar();
        // The server runs on another thread because accept blocks until the bridge connects. It
        // returns the exception text instead of throwing, so a failure shows up in the assert on
        // "recebido".
        CompletableFuture<String> recebido = CompletableFuture.supplyAsync(() -> {
            try (Socket s = tls.accept()) {
                BufferedReader in = linhas(s);
                // The first line is the code passed to "ponteJogo" and the second is what the game
                // wrote, which gives "ABC|do jogo".
                String lido = in.readLine() + "|" + in.readLine();
                s.getOutputStream().write("resposta\n".getBytes(StandardCharsets.UTF_8));
                return lido;
            } catch (Exception e) {
                return e.toString();
            }
        });
        // "localhost" is one of the certificate's SAN names, so hostname checking passes here.
        chamar("iniciarProxy", "https://localhost:" + tls.getLocalPort(), "1.0", SEGREDO);
        int porta = new JSONObject(chamar("ponteJogo", "ABC")).getInt("porta");
        try (Socket jogo = new Socket("127.0.0.1", porta)) {
            OutputStream o = jogo.getOutputStream();
            o.write("do jogo\n".getBytes(StandardCharsets.UTF_8));
            // The server's reply comes back to the game through the bridge.
            assertEquals("resposta", linhas(jogo).readLine());
        }
        assertEquals("ABC|do jogo", recebido.get());
        tls.close();
        assertEquals(1, new JSONObject(chamar("ponteJogo")).getInt("conexoes"));
    }

    @Test
    public void certificadoDeOutroNomeNaoLiga() throws Exception {
        SSLServerSocket tls = Tls.escutar();
        CompletableFuture.runAsync(() -> {
            try (Socket s = tls.accept()) {
                // Blocks until the bridge drops the handshake.
                s.getInputStream().read();
            } catch (Exception e) {
                // the bridge closed it
            }
        });
        chamar("iniciarProxy", "https://127.0.0.1:" + tls.getLocalPort(), "1.0", SEGREDO);
        int porta = new JSONObject(chamar("ponteJogo", "ABC")).getInt("porta");
        try (Socket jogo = new Socket("127.0.0.1", porta)) {
            // The bridge closes the game socket, so the first read returns end of stream.
            assertEquals(-1, jogo.getInputStream().read());
        }
        String erro = new JSONObject(chamar("ponteJogo")).getString("ultimo_erro");
        assertTrue(erro, erro.startsWith("SSLPeerUnverifiedException"));
        tls.close();
    }

    @Test
    public void servidorForaFicaEmUltimoErro() throws Exception {
        // Binding port 0 and closing it again leaves a port that nothing listens on, so connecting
        // to it is refused.
        ServerSocket livre = new ServerSocket(0);
        int fechada = livre.getLocalPort();
        livre.close();
        chamar("iniciarProxy", "https://localhost:" + fechada, "1.0", SEGREDO);
        int porta = new JSONObject(chamar("ponteJogo", "ABC")).getInt("porta");
        try (Socket jogo = new Socket("127.0.0.1", porta)) {
            assertEquals(-1, jogo.getInputStream().read());
        }
        String erro = new JSONObject(chamar("ponteJogo")).getString("ultimo_erro");
        assertTrue(erro, erro.startsWith("ConnectException"));
        // The same failure also shows in "rede"'s "ultimo_erro".
        assertTrue(new JSONObject(chamar("rede")).getString("ultimo_erro").contains(erro));
    }
}
