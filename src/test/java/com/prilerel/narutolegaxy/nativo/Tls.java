/*
 * Builds a single SSLContext the first time it is needed. keytool writes a self-signed RSA key
 * pair to a temporary PKCS12 file, and the context uses that key and trusts only its certificate.
 * Each call makes this context the JVM default and opens a server socket on a free loopback port.
 */
package com.prilerel.narutolegaxy.nativo;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for the tests: one certificate for localhost and servidor.test, made once with the JDK's keytool and
 * trusted by the default SSLContext, which DnsSeguro's sockets use.
 */
final class Tls {
    /**
     * Cached for the JVM's lifetime; the synchronized method guards its first creation.
     */
    private static SSLContext contexto;

    private Tls() {
    }

    static synchronized SSLServerSocket escutar() throws Exception {
        if (contexto == null) {
            File f = File.createTempFile("tls", ".p12");
            // createTempFile leaves an empty file, which keytool would try to open as a keystore;
            // deleting it keeps only the unique name.
            f.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", "senha123", "-alias", "teste",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=dns:localhost,dns:servidor.test").inheritIO().start();
            // keytool's output goes to this process's console; a non-zero exit stops here.
            if (p.waitFor() != 0) throw new IllegalStateException("keytool");
            KeyStore chaves = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(f)) {
                chaves.load(in, "senha123".toCharArray());
            }
            KeyStore confia = KeyStore.getInstance("PKCS12");
            // Loading with null makes an empty store, so the trust list holds only the test
            // certificate.
            confia.load(null, null);
            confia.setCertificateEntry("teste", chaves.getCertificate("teste"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(chaves, "senha123".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(confia);
            contexto = SSLContext.getInstance("TLS");
            contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        // Set on every call, not only at creation, so this is the default whenever a test opens a
        // server.
        SSLContext.setDefault(contexto);
        return (SSLServerSocket) contexto.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }
}
