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
     * Ten minutes for a resolved IP; a null result, meaning use the system resolver, is cached for
     * only 60 seconds.
     */
    private static final long VALIDADE_MS = 600000;
    // host -> {ip or null, expiry in ms}
    private static final Map<String, Object[]> CACHE = new HashMap<>();
    private static final ExecutorService EXEC = Executors.newCachedThreadPool();
    /**
     * Captures dotted IPv4 strings from the "data" fields of a DNS JSON answer; octet values are
     * not range-checked.
     */
    private static final Pattern IP = Pattern.compile("\"data\"\\s*:\\s*\"(\\d+\\.\\d+\\.\\d+\\.\\d+)\"");
    public static volatile String modo = "sistema";
    /**
     * When true, the system resolver is skipped and cached null entries are not reused.
     */
    public static volatile boolean forcar = false;

    private DnsSeguro() {
    }

    // Keeps the original host name for TLS when the connection goes to a resolved IP.
    static final class ComNome extends SSLSocketFactory {
        private final SSLSocketFactory base;
        private final String host;

        ComNome(SSLSocketFactory sSLSocketFactory, String str) {
            this.base = sSLSocketFactory;
            this.host = str;
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public Socket createSocket(String str, int i) throws IOException {
            return this.base.createSocket(str, i);
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public Socket createSocket(String str, int i, InetAddress inetAddress, int i2) throws IOException {
            return this.base.createSocket(str, i, inetAddress, i2);
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
            return this.base.createSocket(inetAddress, i);
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
            return this.base.createSocket(inetAddress, i, inetAddress2, i2);
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public Socket createSocket(Socket socket, String str, int i, boolean z) throws IOException {
            // The host name passed in is replaced by the stored one, so TLS sees the real name
            // while the socket underneath was connected to an IP. All other overloads pass through
            // unchanged.
            return new TlsFixo((SSLSocket) this.base.createSocket(socket, this.host, i, z));
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public String[] getDefaultCipherSuites() {
            return this.base.getDefaultCipherSuites();
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public String[] getSupportedCipherSuites() {
            return this.base.getSupportedCipherSuites();
        }
    }

    // Resolves via DNS over HTTPS; returns the first public IPv4 address in the answer.
    private static String doh(String str, String str2) {
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestProperty("Accept", "application/dns-json");
            if (httpURLConnection.getResponseCode() == 200) {
                InputStream inputStream = httpURLConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[4096];
                while (true) {
                    int read = inputStream.read(bArr);
                    // Stops at end of stream or once 64 KiB is buffered, so a longer answer is cut
                    // off and may yield no match.
                    if (read <= 0 || byteArrayOutputStream.size() >= 65536) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, read);
                }
                Matcher matcher = IP.matcher(byteArrayOutputStream.toString("UTF-8"));
                while (matcher.find()) {
                    String group = matcher.group(1);
                    // Answers in 0/8, 127/8, 10/8 and 192.168/16 are skipped, and only these
                    // prefixes are, so the loop moves on to the next record.
                    if (!group.startsWith("0.") && !group.startsWith("127.") && !group.startsWith("10.") && !group.startsWith("192.168.")) {
                        // modo changes only when an address is accepted.
                        modo = str2;
                        return group;
                    }
                }
            }
            return null;
        } catch (Throwable th) {
            Log.w("NarutoRede", "doh " + str2 + " falhou: " + th);
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Accepts the session if the platform verifier accepts the host; otherwise it needs a DNS name
     * in the leaf certificate's subject alternative names to match. Any exception counts as no
     * match.
     */
    static boolean confere(String str, SSLSession sSLSession) {
        try {
            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession)) {
                return true;
            }
        } catch (Throwable th) {
        }
        try {
            Certificate[] peerCertificates = sSLSession.getPeerCertificates();
            if (peerCertificates.length != 0) {
                Certificate certificate = peerCertificates[0];
                if (!(certificate instanceof X509Certificate)) {
                    return false;
                }
                Collection<List<?>> subjectAlternativeNames = ((X509Certificate) certificate).getSubjectAlternativeNames();
                if (subjectAlternativeNames == null) {
                    return false;
                }
                String lowerCase = str.toLowerCase(Locale.ROOT);
                for (List<?> list : subjectAlternativeNames) {
                    // type 2 is a dNSName entry
                    if (list.size() >= 2 && Integer.valueOf(2).equals(list.get(0))) {
                        String lowerCase2 = String.valueOf(list.get(1)).toLowerCase(Locale.ROOT);
                        if (lowerCase2.equals(lowerCase)) {
                            return true;
                        }
                        // a wildcard only covers a single leftmost label
                        if (lowerCase2.startsWith("*.") && lowerCase.endsWith(lowerCase2.substring(1)) && lowerCase.indexOf(46) == (lowerCase.length() - lowerCase2.length()) + 1) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        } catch (Throwable th2) {
            return false;
        }
    }

    /**
     * For a URL that uses an IP from ipPara, sends the original host in the Host header and makes
     * TLS use and verify that name. Call before connecting.
     */
    public static void prepararHttps(HttpURLConnection httpURLConnection, final String str) {
        httpURLConnection.setRequestProperty("Host", str);
        if (httpURLConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpURLConnection;
            httpsURLConnection.setSSLSocketFactory(new ComNome((SSLSocketFactory) SSLSocketFactory.getDefault(), str));
            httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override // javax.net.ssl.HostnameVerifier
                public boolean verify(String str2, SSLSession sSLSession) {
                    return DnsSeguro.confere(str, sSLSession);
                }
            });
        }
    }

    // True when the system resolver returns at least one public address within 5 seconds.
    private static boolean sistemaOk(final String str) {
        try {
            // The lookup runs on the pool so the wait can be abandoned after 5 seconds; the lookup
            // thread keeps running until the resolver returns.
            InetAddress[] inetAddressArr = (InetAddress[]) EXEC.submit(new Callable<InetAddress[]>() {
                @Override // java.util.concurrent.Callable
                public InetAddress[] call() throws Exception {
                    return InetAddress.getAllByName(str);
                }
            }).get(5L, TimeUnit.SECONDS);
            for (InetAddress inetAddress : inetAddressArr) {
                if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && !inetAddress.isSiteLocalAddress() && !inetAddress.isLinkLocalAddress()) {
                    return true;
                }
            }
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Opens a TLS socket to host:port, connecting to the ipPara address when there is one. The
     * handshake is complete before return.
     */
    public static SSLSocket abrirTls(String str, int i) throws IOException {
        String str2 = ipPara(str);
        SSLSocketFactory sSLSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        Socket socket;
        if (str2 == null) {
            socket = sSLSocketFactory.createSocket(str, i);
        } else {
            Socket plain = new Socket();
            // The 12-second connect timeout applies only on the IP path.
            plain.connect(new InetSocketAddress(InetAddress.getByName(str2), i), 12000);
            // The host name is passed here so SNI and certificate checks use the name, not the IP.
            socket = sSLSocketFactory.createSocket(plain, str, i, true);
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        sslSocket.startHandshake();
        // The name is checked on both paths; a mismatch closes the socket and throws.
        if (!confere(str, sslSocket.getSession())) {
            try {
                sslSocket.close();
            } catch (Exception e) {
            }
            throw new SSLPeerUnverifiedException("certificado não é de " + str);
        }
        return sslSocket;
    }

    // Returns an IP to use instead of the system resolver, or null to keep the host name.
    public static String ipPara(String str) {
        // Null, empty, localhost and names starting with a digit, which are taken as literal IPs,
        // are left to the system resolver.
        if (str == null || str.length() == 0 || Character.isDigit(str.charAt(0)) || "localhost".equals(str)) {
            return null;
        }
        synchronized (CACHE) {
            Object[] objArr2 = (Object[]) CACHE.get(str);
            // A fresh entry is reused, except that a cached null is ignored in forced mode and the
            // lookup is repeated.
            if (objArr2 != null && System.currentTimeMillis() < ((Long) objArr2[1]).longValue() && (!forcar || objArr2[0] != null)) {
                return (String) objArr2[0];
            }
        }
        // The lock is not held during the lookup, so concurrent callers for the same host may each
        // resolve it; the last put wins.
        String str2 = null;
        if (!forcar && sistemaOk(str)) {
            modo = "sistema";
        } else {
            // nativo.doh, when set, replaces the scheme, host and port of both DoH URLs.
            String base = System.getProperty("nativo.doh");
            str2 = doh((base != null ? base : "https://1.1.1.1") + "/dns-query?name=" + str + "&type=A", "doh:1.1.1.1");
            if (str2 == null) {
                str2 = doh((base != null ? base : "https://8.8.8.8") + "/resolve?name=" + str + "&type=A", "doh:8.8.8.8");
            }
            if (str2 == null) {
                modo = "falhou";
            }
        }
        Log.i("NarutoRede", "dns " + str + " -> " + (str2 == null ? "sistema" : str2) + " modo=" + modo);
        synchronized (CACHE) {
            // Example: a DoH result at time T is valid until T + 600,000 ms, and a null result
            // until T + 60,000 ms.
            CACHE.put(str, new Object[]{str2, Long.valueOf(System.currentTimeMillis() + (str2 == null ? 60000L : VALIDADE_MS))});
        }
        return str2;
    }
}
