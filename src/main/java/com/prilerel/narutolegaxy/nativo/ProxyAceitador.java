package com.prilerel.narutolegaxy.nativo;

import java.net.ServerSocket;

/** Aceita as conexões do proxy local até o socket fechar; cada uma roda numa ProxyConexao. */
public class ProxyAceitador implements Runnable {

    private final ProxyLocal proxy;
    private final ServerSocket socket;

    public ProxyAceitador(ProxyLocal proxy, ServerSocket socket) {
        this.proxy = proxy;
        this.socket = socket;
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                proxy.trabalhadores.execute(new ProxyConexao(proxy, socket.accept()));
            } catch (Exception e) {
                // socket fechado por fechar(): o laço termina.
            }
        }
    }
}
