package com.prilerel.narutolegaxy.nativo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Ponte do jogo: escuta em 127.0.0.1 e leva cada conexao do jogo ate o servidor do proxy por TLS
 * (DnsSeguro.abrirTls), mandando antes o codigo e uma quebra de linha.
 */
final class PonteJogo {
    private static ServerSocket socket;
    private static volatile int conexoes;
    private static volatile String ultimoErro = "";

    private PonteJogo() {
    }

    /** Fecha a ponte anterior e abre outra numa porta livre; devolve estado(). */
    static synchronized String iniciar(final String codigo, final ProxyLocal proxy) throws IOException {
        if (proxy == null) return "sem proxy";
        if (socket != null) fechar(socket);
        URL u = new URL(proxy.servidor);
        final String host = u.getHost();
        final int porta = u.getPort() > 0 ? u.getPort() : 443;
        final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        socket = s;
        conexoes = 0;
        ultimoErro = "";
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!s.isClosed()) {
                    try {
                        final Socket jogo = s.accept();
                        conexoes++;
                        proxy.trabalhadores.execute(new Runnable() {
                            public void run() { ligar(jogo, host, porta, codigo, proxy); }
                        });
                    } catch (Exception e) {
                        // socket fechado: a ponte acabou.
                    }
                }
            }
        }, "n7-ponte");
        t.setDaemon(true);
        t.start();
        return estado();
    }

    static synchronized String estado() {
        if (socket == null) return "{}";
        return "{\"porta\":" + socket.getLocalPort()
            + ",\"conexoes\":" + conexoes
            + ",\"ultimo_erro\":" + Json.texto(ultimoErro) + "}";
    }

    private static void ligar(final Socket jogo, String host, int porta, String codigo, ProxyLocal proxy) {
        final Socket tls;
        try {
            tls = DnsSeguro.abrirTls(host, porta);
            OutputStream o = tls.getOutputStream();
            o.write((codigo + "\n").getBytes("UTF-8"));
            o.flush();
        } catch (Exception e) {
            ultimoErro = e.getClass().getSimpleName() + ": " + e.getMessage();
            proxy.erroDeRede("ponte " + host + ":" + porta + ": " + ultimoErro);
            fechar(jogo);
            return;
        }
        proxy.trabalhadores.execute(new Runnable() {
            public void run() { copiar(tls, jogo); }
        });
        copiar(jogo, tls);
    }

    /** Copia bytes de um lado pro outro ate um deles fechar; entao fecha os dois. */
    private static void copiar(Socket de, Socket para) {
        try {
            InputStream in = de.getInputStream();
            OutputStream out = para.getOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // o outro lado fechou.
        } finally {
            fechar(de);
            fechar(para);
        }
    }

    private static void fechar(Closeable c) {
        try { c.close(); } catch (IOException e) { }
    }
}
