/*
 * Decides how a host name is resolved while TLS stays tied to that name. ipPara tries the system
 * resolver first. If that fails, returns only non-public addresses, or forcar is set, it queries
 * two DNS-over-HTTPS JSON endpoints in turn, and it caches the outcome per host. Callers either
 * get a checked socket from abrirTls, or point an HttpURLConnection at the IP and call
 * prepararHttps. Either way the Host header, the SNI name and the certificate check all use the
 * real host. modo records the path taken by the latest fresh lookup.
 */
package com.prilerel.narutolegaxy.nativo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class DnsSeguro {
    /**
     * How long a cached IP answer lives: ten minutes. ipPara keeps a null answer for only 60
     * seconds.
     */
    private static final long VALIDADE_MS = 600000;
    // host -> {ip or null, expiry in ms}
    private static final Map<String, Object[]> CACHE = new HashMap<>();
    /**
     * Runs the blocking system lookups so that sistemaOk can stop waiting after a timeout. Threads
     * are created as concurrent lookups need them.
     */
    private static final ExecutorService EXEC = Executors.newCachedThreadPool();
    private static final Pattern IP = Pattern.compile("\"data\"\\s*:\\s*\"(\\d+\\.\\d+\\.\\d+\\.\\d+)\"");
    /**
     * Holds "sistema", a "doh:" label or "falhou". It is written by fresh lookups and readable
     * from any thread.
     */
    public static volatile String modo = "sistema";
    /**
     * When true, ipPara skips the system resolver and treats cached null answers as misses.
     */
    public static volatile boolean forcar = false;

    private DnsSeguro() {
    }

    // Keeps the original host name for TLS when the connection goes to a resolved IP.
    static final class ComNome extends SSLSocketFactory {
        /**
         * The factory that does the real work; every overload delegates to it.
         */
        private final SSLSocketFactory base;
        private final String host;

        ComNome(SSLSocketFactory base, String host) {
            this.base = base;
            this.host = host;
        }

        /**
         * The direct-connect overloads pass through unchanged. Only the layering overload below
         * swaps in the stored name.
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return this.base.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return this.base.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            return this.base.createSocket(address, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return this.base.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(Socket socket, String hostDaUrl, int port, boolean autoClose) throws IOException {
            // The name from the URL, which may be an IP, is replaced by the stored host, so the
            // TLS handshake names the real server. The result is wrapped in TlsFixo.
            return new TlsFixo((SSLSocket) this.base.createSocket(socket, this.host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.base.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.base.getSupportedCipherSuites();
        }
    }

    // Resolves via DNS over HTTPS; returns the first public IPv4 address in the answer.
    private static String doh(String url, String rotulo) {
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(url).openConnection();
            // Each endpoint gets five seconds to connect and five seconds for each read.
            conexao.setConnectTimeout(5000);
            conexao.setReadTimeout(5000);
            // Asks for the JSON form of the DNS answer, which is the form the IP pattern parses.
            conexao.setRequestProperty("Accept", "application/dns-json");
            if (conexao.getResponseCode() == 200) {
                InputStream entrada = conexao.getInputStream();
                ByteArrayOutputStream resposta = new ByteArrayOutputStream();
                byte[] pedaco = new byte[4096];
                while (true) {
                    int lidos = entrada.read(pedaco);
                    // Reading stops at end of stream or once 64 KiB are buffered. The size check
                    // runs before each write, so up to one more 4 KiB chunk can be kept.
                    if (lidos <= 0 || resposta.size() >= 65536) {
                        break;
                    }
                    resposta.write(pedaco, 0, lidos);
                }
                Matcher matcher = IP.matcher(resposta.toString("UTF-8"));
                while (matcher.find()) {
                    String ip = matcher.group(1);
                    // Answers starting with 0., 127., 10. or 192.168. are passed over and the next
                    // match is tried.
                    if (!ip.startsWith("0.") && !ip.startsWith("127.") && !ip.startsWith("10.") && !ip.startsWith("192.168.")) {
                        // modo changes only on success, so on failure ipPara sets it.
                        modo = rotulo;
                        return ip;
                    }
                }
            }
            return null;
        } catch (Throwable erro) {
            // Exceptions are logged and return null. A non-200 status also returns null, without a
            // log line.
            Log.w("NarutoRede", "doh " + rotulo + " falhou: " + erro);
            return null;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /**
     * Checks that the session's certificate belongs to host. It tries the platform's default
     * verifier first, then matches host directly against the DNS subject alternative names of the
     * leaf certificate. Any exception yields false.
     */
    static boolean confere(String host, SSLSession sessao) {
        try {
            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sessao)) {
                return true;
            }
        } catch (Throwable ignorado) {
        }
        try {
            Certificate[] certificados = sessao.getPeerCertificates();
            // Only the first certificate, the server's own, is examined.
            if (certificados.length != 0) {
                Certificate certificado = certificados[0];
                if (!(certificado instanceof X509Certificate)) {
                    return false;
                }
                Collection<List<?>> nomesAlternativos = ((X509Certificate) certificado).getSubjectAlternativeNames();
                if (nomesAlternativos == null) {
                    return false;
                }
                String nome = host.toLowerCase(Locale.ROOT);
                for (List<?> entrada : nomesAlternativos) {
                    // type 2 is a dNSName entry
                    if (entrada.size() >= 2 && Integer.valueOf(2).equals(entrada.get(0))) {
                        String dns = String.valueOf(entrada.get(1)).toLowerCase(Locale.ROOT);
                        if (dns.equals(nome)) {
                            return true;
                        }
                        // a wildcard only covers a single leftmost label
                        if (dns.startsWith("*.") && nome.endsWith(dns.substring(1)) && nome.indexOf('.') == (nome.length() - dns.length()) + 1) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        } catch (Throwable ignorado) {
            return false;
        }
    }

    /**
     * Sets the Host header. For HTTPS it also makes TLS use host for SNI and the name check while
     * the URL points at an IP. It takes effect only if called before the connection is made.
     */
    public static void prepararHttps(HttpURLConnection conexao, final String host) {
        conexao.setRequestProperty("Host", host);
        if (conexao instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conexao;
            https.setSSLSocketFactory(new ComNome((SSLSocketFactory) SSLSocketFactory.getDefault(), host));
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostDaUrl, SSLSession sessao) {
                    return DnsSeguro.confere(host, sessao);
                }
            });
        }
    }

    // True when the system resolver returns at least one public address within 5 seconds.
    private static boolean sistemaOk(final String host) {
        try {
            // The lookup runs on EXEC so the caller can give up after 5 seconds, but a timed-out
            // lookup keeps running on its pool thread. Timeouts, unknown hosts and interruptions
            // all end in false.
            InetAddress[] enderecos = EXEC.submit(new Callable<InetAddress[]>() {
                @Override
                public InetAddress[] call() throws Exception {
                    return InetAddress.getAllByName(host);
                }
            }).get(5L, TimeUnit.SECONDS);
            for (InetAddress endereco : enderecos) {
                // Wildcard, loopback, site-local and link-local addresses do not count as usable.
                if (!endereco.isAnyLocalAddress() && !endereco.isLoopbackAddress() && !endereco.isSiteLocalAddress() && !endereco.isLinkLocalAddress()) {
                    return true;
                }
            }
        } catch (Throwable ignorado) {
        }
        return false;
    }

    /**
     * Opens a TLS socket to host and completes the handshake, connecting through the IP from
     * ipPara when there is one. On that path a plain socket connects with a 12-second timeout, and
     * TLS is layered on it with host as the peer name so SNI carries the real name.
     */
    public static SSLSocket abrirTls(String host, int porta) throws IOException {
        String ip = ipPara(host);
        SSLSocketFactory fabrica = (SSLSocketFactory) SSLSocketFactory.getDefault();
        Socket socket;
        if (ip == null) {
            socket = fabrica.createSocket(host, porta);
        } else {
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(InetAddress.getByName(ip), porta), 12000);
            socket = fabrica.createSocket(plain, host, porta, true);
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        // The handshake must finish before the session's certificates are available to confere.
        sslSocket.startHandshake();
        // The name is checked on both paths; a mismatch closes the socket and throws.
        if (!confere(host, sslSocket.getSession())) {
            try {
                sslSocket.close();
            } catch (Exception e) {
            }
            throw new SSLPeerUnverifiedException("certificado não é de " + host);
        }
        return sslSocket;
    }

    // Returns an IP to use instead of the system resolver, or null to keep the host name.
    public static String ipPara(String host) {
        // Empty names, names starting with a digit (taken as IP literals) and localhost are never
        // resolved here.
        if (host == null || host.length() == 0 || Character.isDigit(host.charAt(0)) || "localhost".equals(host)) {
            return null;
        }
        synchronized (CACHE) {
            Object[] guardado = CACHE.get(host);
            // An unexpired entry is reused. Under forcar, a cached null counts as a miss, so
            // DNS-over-HTTPS is tried again.
            if (guardado != null && System.currentTimeMillis() < (Long) guardado[1] && (!forcar || guardado[0] != null)) {
                return (String) guardado[0];
            }
        }
        String ip = null;
        // A usable system answer leaves ip null, which tells callers to connect by name.
        if (!forcar && sistemaOk(host)) {
            modo = "sistema";
        } else {
            // nativo.doh, when set, replaces the scheme, host and port of both DoH URLs.
            String base = System.getProperty("nativo.doh");
            // With nativo.doh unset, the first query goes to path /dns-query on the first resolver
            // with name and type=A appended. The second, on path /resolve, runs only if the first
            // yields no usable address.
            ip = doh((base != null ? base : "https://1.1.1.1") + "/dns-query?name=" + host + "&type=A", "doh:1.1.1.1");
            if (ip == null) {
                ip = doh((base != null ? base : "https://8.8.8.8") + "/resolve?name=" + host + "&type=A", "doh:8.8.8.8");
            }
            if (ip == null) {
                modo = "falhou";
            }
        }
        Log.i("NarutoRede", "dns " + host + " -> " + (ip == null ? "sistema" : ip) + " modo=" + modo);
        synchronized (CACHE) {
            // Both outcomes are cached. An IP lasts 10 minutes, and a null, from the system path
            // or a total failure, lasts 60 seconds: a null stored at t=0 is reused until t=60,000
            // ms. Two threads that miss together may both resolve, and the later put wins.
            CACHE.put(host, new Object[]{ip, System.currentTimeMillis() + (ip == null ? 60000L : VALIDADE_MS)});
        }
        return ip;
    }
}
