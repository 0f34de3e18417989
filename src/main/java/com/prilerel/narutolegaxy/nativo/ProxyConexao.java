/*
 * Serves one accepted local socket as a minimal HTTP/1.1 endpoint. run reads the request head and
 * body, requires the path to begin with the proxy's secret, then routes it: /menu/ paths are
 * answered from bundled assets, /__n7/ paths from state held by ProxyLocal, and everything else
 * goes through repassar. repassar calls buscar up to three times for GET and HEAD and turns a
 * final failure into a 502 JSON reply. The cookie jar, user agent and network error reports are
 * shared through proxy with every other connection, and each reply written here carries
 * Connection: close.
 */
package com.prilerel.narutolegaxy.nativo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Atende uma conexão local: ativos do menu, rotas /__n7/ ou repasse pro servidor. */
public class ProxyConexao implements Runnable {

    /**
     * Shared proxy state (secret, server base, cookies, assets, log) that every handler here reads
     * or updates.
     */
    private final ProxyLocal proxy;
    /**
     * Accepted client socket; run closes it in its finally block, so each connection serves a
     * single request.
     */
    private final Socket socket;

    public ProxyConexao(ProxyLocal proxy, Socket socket) {
        this.proxy = proxy;
        this.socket = socket;
    }

    /**
     * Parses one request from the socket, then dispatches it; any exception ends the connection
     * silently after a flush.
     */
    @Override
    public void run() {
        OutputStream saida = null;
        try {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), 16384);
            saida = new BufferedOutputStream(socket.getOutputStream(), 32768);

            // A null head, from an early close or a head over 64 KB, ends the connection with no
            // reply at all.
            String cabeca = lerCabeca(in);
            if (cabeca == null) return;
            // The head was decoded as ISO-8859-1, one char per byte; e.g. "GET /abc/menu/
            // HTTP/1.1" splits into method, path and version.
            String[] linhas = cabeca.split("\r\n");
            String[] pedido = linhas[0].split(" ");
            if (pedido.length < 2) return;
            String metodo = pedido[0].toUpperCase(Locale.ROOT);
            String caminho = pedido[1];
            // Names are trimmed and lowercased so lookups like content-length ignore client
            // casing; a repeated header keeps its last value, and lines without a colon after the
            // first char are dropped.
            Map<String, String> ch = new LinkedHashMap<String, String>();
            for (int i = 1; i < linhas.length; i++) {
                int c = linhas[i].indexOf(':');
                if (c > 0) ch.put(linhas[i].substring(0, c).trim().toLowerCase(Locale.ROOT), linhas[i].substring(c + 1).trim());
            }

            byte[] corpoReq = null;
            String contentLength = ch.get("content-length");
            if (contentLength != null) {
                // A non-numeric length makes parseInt throw and a negative one fails in lerN's
                // allocation; the outer catch then closes without replying.
                int tam = Integer.parseInt(contentLength.trim());
                // Bodies over 8 MB are refused with 413 before any of their bytes are read.
                if (tam > 8 * 1024 * 1024) {
                    responder(saida, 413, "text/plain", "grande demais".getBytes("UTF-8"));
                    return;
                }
                // With no Content-Length header corpoReq stays null, which the handlers treat as
                // no body.
                corpoReq = lerN(in, tam);
            }

            // alguns clientes mandam a URL completa do servidor no GET.
            // aceita e reduz pro caminho.
            if (caminho.startsWith("http://") || caminho.startsWith("https://")) {
                int barra = caminho.indexOf('/', caminho.indexOf("//") + 2);
                caminho = barra < 0 ? "/" : caminho.substring(barra);
            }

            // Every path must begin with the secret between slashes; anything else gets an empty
            // 403 and reaches no handler.
            String pref = "/" + proxy.segredo + "/";
            if (!caminho.startsWith(pref)) {
                responder(saida, 403, "text/plain", new byte[0]);
                return;
            }
            // E.g. secret "abc" and path "/abc/menu/x": pref has length 5, so substring(4) gives
            // "/menu/x".
            String alvo = caminho.substring(pref.length() - 1); // mantém a barra inicial
            // Routing looks only at the part before '?', while repassar still receives the query
            // inside alvo.
            String alvoSemQuery = alvo.indexOf('?') >= 0 ? alvo.substring(0, alvo.indexOf('?')) : alvo;

            if (alvoSemQuery.startsWith("/menu/")) {
                servirAtivo(saida, metodo, alvoSemQuery);
            } else if (alvoSemQuery.startsWith("/__n7/")) {
                local(saida, metodo, alvoSemQuery, corpoReq);
            } else {
                repassar(saida, metodo, alvo, ch, corpoReq);
            }
        } catch (Exception e) {
            // falha na conexão local: só fecha.
        } finally {
            // Flushing here pushes out whatever the buffered stream holds even when a handler
            // threw midway.
            try { if (saida != null) saida.flush(); } catch (Exception e) {}
            try { socket.close(); } catch (Exception e) {}
        }
    }

    /**
     * A declared length above this is streamed instead of buffered; MAX_CORPO caps buffered
     * bodies, including those of unknown length.
     */
    private static final long LIMITE_INTEIRO = 4 * 1024 * 1024; // até isso: junta tudo na memória
    private static final int MAX_CORPO = 64 * 1024 * 1024;
    /** Tentativas de conexão pra pedidos repetíveis (GET/HEAD). */
    private static final int TENTATIVAS = 3;

    /**
     * Request headers copied from the client to the server when present; all others are dropped
     * and User-Agent is replaced by proxy.agente.
     */
    private static final String[] SOBE = {
        "accept", "content-type", "x-naruto-launcher", "if-none-match",
        "if-modified-since", "range", "accept-language"
    };
    /**
     * Response headers passed back to the client; location is rewritten in buscar so it stays
     * under the secret prefix.
     */
    private static final String[] DESCE = {
        "content-type", "etag", "last-modified", "cache-control",
        "content-disposition", "content-range", "accept-ranges", "expires", "location"
    };

    /**
     * Buffered server reply: status, reason phrase, the filtered header block already in CRLF
     * form, and the body, null when the reply has none.
     */
    private static final class Resposta {
        int codigo;
        String msg;
        String cabecalhos;
        byte[] corpo;
    }

    /**
     * Faz a requisição ao servidor. Lança exceção se a rede cair no meio.
     * Corpo até LIMITE_INTEIRO (ou de tamanho desconhecido) volta na Resposta;
     * corpo maior é repassado direto ao cliente e o retorno é null.
     * Desafios da Cloudflare e HTTP 5xx contam como erro de rede.
     */
    private Resposta buscar(String metodo, String caminho, Map<String, String> ch, byte[] corpoReq,
                            OutputStream cliente) throws IOException {
        // caminho starts with a slash and may hold the query, so it is appended to the configured
        // base as is.
        String alvo = proxy.servidor + caminho;
        HttpURLConnection u = null;
        try {
        // resolve o host pelo DnsSeguro; com IP, conecta nele e mantém o nome pro HTTPS.
        URL urlOriginal = new URL(alvo);
        // When DnsSeguro returns an address the URL is rebuilt on that IP with the same protocol,
        // port and file, and prepararHttps gets the original host name.
        String ip = DnsSeguro.ipPara(urlOriginal.getHost());
        URL urlConexao = (ip == null) ? urlOriginal
            : new URL(urlOriginal.getProtocol(), ip, urlOriginal.getPort(), urlOriginal.getFile());
        u = (HttpURLConnection) urlConexao.openConnection();
        if (ip != null) DnsSeguro.prepararHttps(u, urlOriginal.getHost());
        // Redirects are not followed, so the Location header reaches the rewrite below and then
        // the client.
        u.setInstanceFollowRedirects(false);
        u.setUseCaches(false);
        u.setConnectTimeout(12000);
        u.setReadTimeout(30000);
        u.setRequestMethod(metodo);
        u.setRequestProperty("User-Agent", proxy.agente);
        for (String k : SOBE) {
            String v = ch.get(k);
            if (v != null) u.setRequestProperty(k, v);
        }
        // cookies guardados pelo proxy seguem em todo pedido.
        String ck = proxy.cookies.cabecalho();
        // An empty jar adds no Cookie header.
        if (ck.length() > 0) u.setRequestProperty("Cookie", ck);
        // Only POST and PUT send a body; one sent with another method is not forwarded.
        // Fixed-length mode sends it with its exact Content-Length.
        if (corpoReq != null && ("POST".equals(metodo) || "PUT".equals(metodo))) {
            u.setDoOutput(true);
            u.setFixedLengthStreamingMode(corpoReq.length);
            OutputStream o = u.getOutputStream();
            o.write(corpoReq);
            o.close();
        }

        // getResponseCode performs the exchange; a network failure throws here and reaches the
        // outer catch, which disconnects and rethrows.
        int codigo = u.getResponseCode();

        // desafio da Cloudflare: header cf-mitigated, ou 403 do servidor
        // cloudflare que não é JSON. os cookies da resposta são guardados.
        String desafio = null;
        String nomeServidor = null;
        // Every Set-Cookie value is stored before the outcome is judged, so cookies from challenge
        // and error replies are kept too; the null key is the status line.
        for (Map.Entry<String, List<String>> e : u.getHeaderFields().entrySet()) {
            if (e.getKey() == null) continue;
            String nm = e.getKey().toLowerCase(Locale.ROOT);
            if (nm.equals("set-cookie")) {
                for (String ckv : e.getValue()) proxy.cookies.guardar(ckv);
            }
            if (nm.equals("cf-mitigated")) desafio = e.getValue().get(0);
            if (nm.equals("server")) nomeServidor = e.getValue().get(0);
        }
        // A challenge is a cf-mitigated header, or a 403 whose Server header reads cloudflare with
        // a non-JSON type; it and any 5xx are reported as network errors, yet the reply itself is
        // still returned to the client.
        if (desafio != null || (codigo == 403 && "cloudflare".equalsIgnoreCase(nomeServidor) && !ehJson(u))) {
            proxy.erroDeRede("HTTP " + codigo + " da Cloudflare (desafio"
                + (desafio != null ? ": " + desafio : "") + ") em " + caminho);
        } else if (codigo >= 500) {
            proxy.erroDeRede("HTTP " + codigo + " do servidor em " + caminho);
        } else {
            // Every other status, 4xx included, counts as a successful request.
            proxy.pedidoOk();
        }
        InputStream fluxo;
        try {
            // Error statuses expose their body through getErrorStream; if getInputStream throws
            // anyway the error stream is tried, and a null stream later means an empty body.
            fluxo = (codigo >= 400) ? u.getErrorStream() : u.getInputStream();
        } catch (IOException e) {
            fluxo = u.getErrorStream();
        }

        Resposta r = new Resposta();
        r.codigo = codigo;
        r.msg = u.getResponseMessage();

        StringBuilder cab = new StringBuilder();
        for (String k : DESCE) {
            String v = u.getHeaderField(k);
            if (v != null) {
                // E.g. a Location of the server base plus "/x" becomes "/x" and then
                // "/<secret>/x"; a URL on another host passes unchanged.
                if (k.equals("location")) {
                    // redirect do servidor: mantém a navegação dentro do proxy.
                    if (v.startsWith(proxy.servidor)) v = v.substring(proxy.servidor.length());
                    if (v.startsWith("/")) v = "/" + proxy.segredo + v;
                }
                // CR/LF vindo da rede: filtra (injeção de cabeçalho).
                cab.append(k).append(": ").append(v.replace("\r", "").replace("\n", "")).append("\r\n");
            }
        }
        r.cabecalhos = cab.toString();

        long tamanho = u.getContentLength(); // -1 se não for conhecido
        // corpo comprimido nunca entra em streaming: o tamanho declarado não
        // vale pro corpo já descomprimido, então fica desconhecido.
        String ce = u.getContentEncoding();
        // E.g. gzip with Content-Length 5000000 becomes unknown, so it is buffered below instead
        // of streamed.
        if (ce != null && !"identity".equalsIgnoreCase(ce)) tamanho = -1;
        // HEAD, 204, 304 and a missing stream count as bodiless; r.corpo stays null and the client
        // gets Content-Length 0.
        boolean vazio = "HEAD".equals(metodo) || codigo == 204 || codigo == 304 || fluxo == null;

        // Only a declared length above 4 MB takes this path, so unknown lengths are always
        // buffered and checked against MAX_CORPO.
        if (!vazio && tamanho > LIMITE_INTEIRO) {
            // corpo grande → repassa em pedaços, direto pra conexão local.
            cliente.write((
                "HTTP/1.1 " + codigo + " " + (r.msg != null ? r.msg : "") + "\r\n" +
                r.cabecalhos + "Content-Length: " + tamanho + "\r\nConnection: close\r\n\r\n"
            ).getBytes("UTF-8"));
            // Once this header is written the reply can no longer become a 502, so a failure while
            // copying only gets logged and the client sees a short body.
            try {
                byte[] b = new byte[32768];
                int n;
                while ((n = fluxo.read(b)) > 0) cliente.write(b, 0, n);
                fluxo.close();
                // null tells repassar the client is already answered, so it neither retries nor
                // writes anything more.
                return null; // já respondido
            } catch (IOException ue) {
                // queda no meio do corpo: só registra, o cabeçalho já foi enviado
                proxy.erroDeRede(ue.getClass().getSimpleName() + ": " + ue.getMessage() + " em " + caminho + " (aos pedaços)");
            }
            try { u.disconnect(); } catch (Exception ignorado) {}
            return null;
        }

        if (!vazio) {
            // Initial capacity is the declared length when it fits MAX_CORPO, else 64 KB; e.g.
            // 1200 declared bytes start at 1200.
            ByteArrayOutputStream bs = new ByteArrayOutputStream(tamanho > 0 && tamanho <= MAX_CORPO ? (int) tamanho : 65536);
            byte[] b = new byte[32768];
            int n;
            while ((n = fluxo.read(b)) > 0) {
                bs.write(b, 0, n);
                // Checked after each chunk, so at most one 32 KB read past 64 MB is held before
                // the throw.
                if (bs.size() > MAX_CORPO) throw new IOException("resposta maior que 64 MB");
            }
            // Compared only when the length is known; compressed bodies were set to -1 above, so
            // their decoded size is never checked.
            if (tamanho >= 0 && bs.size() != tamanho) {
                // recebeu menos do que o Content-Length prometeu: corpo
                // truncado. Lança → o chamador tenta de novo ou devolve HTTP 502.
                throw new IOException("corpo incompleto: " + bs.size() + " de " + tamanho + " bytes");
            }
            r.corpo = bs.toByteArray();
        }
        if (fluxo != null) fluxo.close();
        return r;
        } catch (Throwable falha) {
            // Any failure, including the IOExceptions thrown above, drops the connection before
            // rethrowing, so a retry in repassar starts on a fresh one.
            if (u != null) try { u.disconnect(); } catch (Exception ignorado) {}
            throw falha;
        }
    }

    /**
     * Any Content-Type containing "json" matches, e.g. application/problem+json.
     */
    private static boolean ehJson(HttpURLConnection u) {
        String ct = u.getContentType();
        return ct != null && ct.indexOf("json") >= 0;
    }

    /**
     * Lê a cabeça HTTP byte a byte até achar \r\n\r\n e devolve sem esse
     * terminador. Devolve null se a conexão fechar antes ou se a cabeça
     * passar de 64 KB.
     */
    private static String lerCabeca(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int janela = 0;
        // janela com os últimos 4 bytes lidos, pra achar o fim da cabeça.
        while (true) {
            int b = in.read();
            if (b < 0) return null;
            os.write(b);
            if (os.size() > 65536) return null; // cabeça grande demais: descarta
            // Each byte shifts into the low end of an int, so janela always holds the last four
            // bytes read; CR LF CR LF gives 0x0D0A0D0A.
            janela = (janela << 8) | (b & 0xFF);
            if (janela == 0x0D0A0D0A) {
                // ISO-8859-1 maps each byte to one char, so cutting 4 chars removes exactly the
                // terminator.
                String s = os.toString("ISO-8859-1");
                return s.substring(0, s.length() - 4);
            }
        }
    }

    /**
     * Reads exactly tam bytes, looping because read may return fewer; tam 0 returns an empty array
     * at once, and an early end of stream throws.
     */
    private static byte[] lerN(InputStream in, int tam) throws IOException {
        byte[] o = new byte[tam];
        int leu = 0;
        while (leu < tam) {
            int n = in.read(o, leu, tam - leu);
            if (n < 0) throw new IOException("corpo incompleto");
            leu += n;
        }
        return o;
    }

    /** Rotas /__n7/ atendidas pelo próprio proxy, sem sair pra rede. */
    private void local(OutputStream o, String metodo, String alvo, byte[] corpoReq) throws IOException {
        // Only POST and PUT write; each route still answers with its current value afterwards, so
        // a GET simply reads it.
        boolean grava = "POST".equals(metodo) || "PUT".equals(metodo);
        if (alvo.equals("/__n7/estado")) {
            // A write with no body stores "{}".
            if (grava) proxy.definirEstado(corpoReq == null ? "{}" : new String(corpoReq, "UTF-8"));
            responder(o, 200, "application/json; charset=utf-8", proxy.estado().getBytes("UTF-8"));
        } else if (alvo.equals("/__n7/opcoes")) {
            // corpoReq is handed over as is, and may be null.
            if (grava) proxy.gravarOpcoes(corpoReq);
            responder(o, 200, "application/json; charset=utf-8", proxy.opcoes().getBytes("UTF-8"));
        } else if (alvo.equals("/__n7/log")) {
            if (grava && corpoReq != null) {
                // Each non-blank line of the body becomes a separate log entry.
                for (String linha : new String(corpoReq, "UTF-8").split("\n")) {
                    if (linha.trim().length() > 0) proxy.registrar(linha);
                }
            }
            responder(o, 200, "text/plain; charset=utf-8", proxy.logTexto().getBytes("UTF-8"));
        } else if (alvo.equals("/__n7/acao")) {
            if (grava && corpoReq != null) proxy.acao(new String(corpoReq, "UTF-8"));
            responder(o, 200, "application/json; charset=utf-8", "{\"ok\":true}".getBytes("UTF-8"));
        } else if (alvo.equals("/__n7/acoes")) {
            // Answered for any method, with no body read.
            responder(o, 200, "application/json; charset=utf-8", proxy.tirarAcoes().getBytes("UTF-8"));
        } else if (alvo.equals("/__n7/rede")) {
            responder(o, 200, "application/json; charset=utf-8", proxy.redeJson().getBytes("UTF-8"));
        } else if (alvo.equals("/__n7/sair")) {
            // The jar lives in proxy, so clearing it affects every later request from every
            // connection.
            proxy.cookies.limpar();
            responder(o, 200, "application/json; charset=utf-8", "{\"ok\":true}".getBytes("UTF-8"));
        } else {
            responder(o, 404, "text/plain", new byte[0]);
        }
    }

    private void repassar(OutputStream cliente, String metodo, String caminho,
                          Map<String, String> ch, byte[] corpoReq) throws IOException {
        // só GET/HEAD repetem.
        IOException ultima = null;
        // Only GET and HEAD are retried, so a POST or PUT reaches the server through one call to
        // buscar.
        boolean repetivel = "GET".equals(metodo) || "HEAD".equals(metodo);
        int tentativas = repetivel ? TENTATIVAS : 1;
        for (int t = 1; t <= tentativas; t++) {
            try {
                // cliente is passed so buscar can stream a large body straight to it.
                Resposta r = buscar(metodo, caminho, ch, corpoReq, cliente);
                if (r == null) return; // corpo grande: já respondido em pedaços
                if (t > 1) proxy.registrar("[rede] ok na tentativa " + t + " em " + caminho);
                byte[] corpo = r.corpo;
                cliente.write((
                    "HTTP/1.1 " + r.codigo + " " + (r.msg == null ? "" : r.msg) + "\r\n" +
                    r.cabecalhos +
                    "Content-Length: " + (corpo == null ? 0 : corpo.length) + "\r\n" +
                    "Connection: close\r\n\r\n"
                ).getBytes("UTF-8"));
                if (corpo != null) cliente.write(corpo);
                return;
            } catch (IOException e) {
                ultima = e;
                // o erro exato vai pro relatório de rede.
                String det = e.getClass().getSimpleName() + ": " + e.getMessage();
                proxy.erroDeRede(det + " em " + caminho + (repetivel ? " (tentativa " + t + ")" : ""));
                // The pause grows with the attempt: 250 ms after the first failure, 500 ms after
                // the second; an interrupt stops retrying and goes straight to the 502.
                if (t < TENTATIVAS) {
                    // recuo curto entre tentativas
                    try { Thread.sleep(250L * t); } catch (InterruptedException ie) { break; }
                }
            }
        }
        // Reached when every attempt threw or a pause was interrupted; detalhe carries the last
        // exception's class and message, both escaped by Json.texto.
        responder(cliente, 502, "application/json; charset=utf-8",
            ("{\"ok\":false,\"erro\":\"Sem conexão com o servidor. Confira a internet e tente de novo.\","
                + "\"detalhe\":" + Json.texto(ultima != null ? ultima.getClass().getSimpleName() + ": " + ultima.getMessage() : "")
                + ",\"url\":" + Json.texto(caminho) + "}").getBytes("UTF-8"));
    }

    private static void responder(OutputStream o, int codigo, String tipo, byte[] corpo) throws IOException {
        // Only 200, 404 and 502 get their standard phrases; every other code, 403 and 413
        // included, gets "Erro".
        String msg = codigo == 200 ? "OK" : codigo == 404 ? "Not Found" : codigo == 502 ? "Bad Gateway" : "Erro";
        o.write((
            "HTTP/1.1 " + codigo + " " + msg + "\r\n" +
            "Content-Type: " + tipo + "\r\n" +
            "Content-Length: " + corpo.length + "\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n"
        ).getBytes("UTF-8"));
        o.write(corpo);
    }

    /** Devolve um ativo local do menu — nunca sai pra rede. */
    private void servirAtivo(OutputStream o, String metodo, String alvo) throws IOException {
        // alvo começa com /menu/
        String rel = alvo.substring(1);
        // A directory path maps to its index.html, e.g. "/menu/" becomes "menu/index.html".
        if (rel.endsWith("/")) rel += "index.html";
        // ".." is rejected both before and after URL decoding, so an encoded "%2e%2e" is caught as
        // well.
        if (rel.indexOf("..") >= 0) {
            responder(o, 403, "text/plain", new byte[0]);
            return;
        }
        // URLDecoder also turns '+' into a space, so asset names are looked up in decoded form.
        String nome = URLDecoder.decode(rel, "UTF-8");
        if (nome.indexOf("..") >= 0) {
            responder(o, 403, "text/plain", new byte[0]);
            return;
        }
        byte[] corpo;
        try {
            InputStream is = proxy.ativos.abrir(nome);
            // At most 16 MB is read, and the stream is closed whether reading succeeds or not.
            try { corpo = ProxyLocal.lerTudo(is, 16 * 1024 * 1024); } finally { is.close(); }
        } catch (IOException e) {
            // Any IOException from opening or reading answers 404, naming the undecoded path.
            responder(o, 404, "text/plain", ("não achei " + rel).getBytes("UTF-8"));
            return;
        }
        // This reply uses no-cache, unlike the no-store set by responder.
        o.write((
            "HTTP/1.1 200 OK\r\n" +
            "Content-Type: " + tipoPorNome(rel) + "\r\n" +
            "Content-Length: " + corpo.length + "\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Connection: close\r\n\r\n"
        ).getBytes("UTF-8"));
        // HEAD gets the real Content-Length but no body.
        if (!"HEAD".equals(metodo)) o.write(corpo);
    }

    /**
     * The type comes from the extension, matched case-insensitively; unknown extensions fall back
     * to application/octet-stream.
     */
    private static String tipoPorNome(String n) {
        n = n.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".js"))   return "application/javascript; charset=utf-8";
        if (n.endsWith(".css"))  return "text/css; charset=utf-8";
        if (n.endsWith(".png"))  return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".svg"))  return "image/svg+xml";
        if (n.endsWith(".ttf"))  return "font/ttf";
        if (n.endsWith(".woff2")) return "font/woff2";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

}
