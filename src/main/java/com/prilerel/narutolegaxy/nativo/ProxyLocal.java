package com.prilerel.narutolegaxy.nativo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyLocal {

    public static final int PORTA_PREFERIDA = 47231;

    /**
     * Captures the digits of the first "seq" key found in a state string; definirEstado uses it to
     * ignore stale states.
     */
    private static final Pattern SEQ = Pattern.compile("\"seq\"\\s*:\\s*(\\d+)");
    private static ProxyLocal instancia;

    public static synchronized ProxyLocal atual() {
        return instancia;
    }

    /**
     * versao becomes the agente field. A secret that is null or shorter than 16 characters is
     * rejected before any existing instance is touched.
     */
    public static synchronized ProxyLocal iniciar(String servidor, String versao, String segredo,
                                                  Ativos ativos, File pasta) throws Exception {
        if (segredo == null || segredo.length() < 16) {
            throw new IllegalArgumentException("segredo curto");
        }
        // Reuse needs an open socket and the same secret. Any other secret closes the old server
        // and builds a fresh one with new counters, log and queues.
        if (instancia != null && instancia.porta > 0 && !instancia.socket.isClosed()
                && instancia.segredo.equals(segredo)) {
            return instancia;
        }
        if (instancia != null) {
            instancia.fechar();
        }
        ProxyLocal novo = new ProxyLocal(servidor, versao, segredo, ativos, pasta);
        novo.abrir();
        instancia = novo;
        return novo;
    }

    private ServerSocket socket;
    /**
     * Stays -1 until abrir binds the socket, which is why iniciar's reuse check tests porta > 0.
     */
    private int porta = -1;

    final String servidor;
    final String agente;
    final String segredo;
    final Ativos ativos;
    final File pasta;
    final CookiesProxy cookies;
    final ExecutorService trabalhadores = Executors.newCachedThreadPool();
    private String estado = "{}";
    private final LinkedList<String> log = new LinkedList<String>();
    private final LinkedList<String> acoes = new LinkedList<String>();
    private String ultimoErro = "";
    private long ultimoErroEm = 0;
    private int pedidosOk = 0;
    private int pedidosErro = 0;
    /**
     * Starts at -1 so that a first state with "seq":0 is still accepted.
     */
    private long estadoSeq = -1;

    public ProxyLocal(String servidor, String agente, String segredo, Ativos ativos, File pasta) {
        while (servidor.endsWith("/")) {
            servidor = servidor.substring(0, servidor.length() - 1);
        }
        this.servidor = servidor;
        this.agente = agente;
        this.segredo = segredo;
        this.ativos = ativos;
        this.pasta = pasta;
        File cookies = null;
        if (pasta != null) {
            cookies = new File(pasta, "cookies_portal.txt");
        }
        this.cookies = new CookiesProxy(cookies);
    }

    /**
     * Reads until read returns 0 or -1. The size check runs after each chunk is written, so any
     * total above max throws: with max 65536, exactly 65536 bytes are returned and 65537 fail.
     */
    static byte[] lerTudo(InputStream entrada, int max) throws IOException {
        ByteArrayOutputStream dados = new ByteArrayOutputStream();
        byte[] pedaco = new byte[8192];
        int lidos;
        while ((lidos = entrada.read(pedaco)) > 0) {
            dados.write(pedaco, 0, lidos);
            if (dados.size() > max) {
                throw new IOException("grande demais");
            }
        }
        return dados.toByteArray();
    }

    void abrir() throws Exception {
        final InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket s;
        try {
            // If the preferred port cannot be bound, port 0 lets the system choose a free one.
            // porta then reports that port.
            s = new ServerSocket(PORTA_PREFERIDA, 50, local);
        } catch (Exception ocupada) {
            s = new ServerSocket(0, 50, local);
        }
        socket = s;
        porta = s.getLocalPort();
        Thread tarefa = new Thread(new ProxyAceitador(this, s), "n7-proxy");
        // As a daemon, the accepting thread does not keep the process alive.
        tarefa.setDaemon(true);
        tarefa.start();
        registrar("proxy local na porta " + porta + " -> " + servidor);
    }

    synchronized void acao(String json) {
        // Blank or null input is dropped. Only the newest 50 trimmed actions are kept, and the
        // oldest go first.
        if (json != null && json.trim().length() != 0) {
            acoes.add(json.trim());
            while (acoes.size() > 50) {
                acoes.removeFirst();
            }
        }
    }

    synchronized void definirEstado(String json) {
        if (json == null || json.length() == 0) {
            json = "{}";
        }
        // ignora estados com "seq" igual ou anterior ao último aplicado
        Matcher m = SEQ.matcher(json);
        // Example: after "seq":5, a state with "seq":5 or "seq":3 is ignored and "seq":7 is
        // applied. A state with no seq always replaces the current one and leaves estadoSeq
        // unchanged.
        if (m.find()) {
            long seq = Long.parseLong(m.group(1));
            if (seq <= estadoSeq) {
                return;
            }
            estadoSeq = seq;
        }
        estado = json;
    }

    synchronized void erroDeRede(String detalhe) {
        pedidosErro++;
        ultimoErro = detalhe;
        Log.w("NarutoRede", "erro de rede: " + detalhe + " (dns=" + DnsSeguro.modo + ")");
        ultimoErroEm = System.currentTimeMillis();
        registrar("[rede] " + detalhe);
    }

    synchronized String estado() {
        return estado;
    }

    public void fechar() {
        try {
            socket.close();
        } catch (Exception ignorar) {
        }
    }

    synchronized void gravarOpcoes(byte[] json) {
        // Payloads over 64 KiB are dropped silently, matching the limit that opcoes uses when
        // reading the file back.
        if (pasta == null || json == null || json.length > 64 * 1024) {
            return;
        }
        try {
            FileOutputStream saida = new FileOutputStream(new File(pasta, "opcoes_app.json"));
            try {
                saida.write(json);
            } finally {
                saida.close();
            }
        } catch (Exception e) {
            registrar("[opcoes] não gravou: " + e);
        }
    }

    synchronized String logTexto() {
        StringBuilder b = new StringBuilder();
        for (String linha : log) {
            b.append(linha).append('\n');
        }
        return b.toString();
    }

    synchronized String opcoes() {
        File f = null;
        if (pasta != null) {
            f = new File(pasta, "opcoes_app.json");
        }
        // With no folder or no file yet, an empty JSON object is returned. A read failure below
        // does the same.
        if (f == null || !f.isFile()) {
            return "{}";
        }
        try {
            InputStream entrada = new FileInputStream(f);
            try {
                return new String(lerTudo(entrada, 64 * 1024), "UTF-8");
            } finally {
                entrada.close();
            }
        } catch (Exception erro) {
            return "{}";
        }
    }

    synchronized void pedidoOk() {
        pedidosOk++;
    }

    public int porta() {
        return porta;
    }

    public synchronized String redeJson() {
        return "{\"servidor\":" + Json.texto(servidor)
                + ",\"porta\":" + porta
                + ",\"ok\":" + pedidosOk
                + ",\"erros\":" + pedidosErro
                + ",\"ultimo_erro\":" + Json.texto(ultimoErro)
                + ",\"ultimo_erro_ha_s\":" + (ultimoErroEm == 0
                    ? -1 : (System.currentTimeMillis() - ultimoErroEm) / 1000)
                + ",\"dns\":" + Json.texto(DnsSeguro.modo) + "}";
    }

    synchronized void registrar(String texto) {
        String linha = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + texto;
        // Each entry carries an HH:mm:ss prefix, is cut to 600 characters, and only the latest 300
        // entries are kept.
        log.add(linha.length() > 600 ? linha.substring(0, 600) : linha);
        while (log.size() > 300) {
            log.removeFirst();
        }
    }

    /**
     * Drains the queue, wrapping the stored strings as one JSON array without validating them, so
     * {"a":1} and {"b":2} become [{"a":1},{"b":2}]. A length above 1 means an element already
     * follows "[", so a comma is needed.
     */
    synchronized String tirarAcoes() {
        StringBuilder b = new StringBuilder("[");
        for (String a : acoes) {
            if (b.length() > 1) {
                b.append(',');
            }
            b.append(a);
        }
        acoes.clear();
        return b.append(']').toString();
    }
}
