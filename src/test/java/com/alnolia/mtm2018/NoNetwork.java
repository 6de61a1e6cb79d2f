/*
 * Makes connections that use the default ProxySelector fail, by pointing it at a local port
 * nothing listens on; close restores the saved selector.
 */
package com.alnolia.mtm2018;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;

/** While open, every connection goes through a closed port and fails, as with no network. */
class NoNetwork implements AutoCloseable {

    private final ProxySelector saved = ProxySelector.getDefault();

    NoNetwork() throws IOException {
        int port;
        // Port 0 picks a free port, and closing the socket at once leaves that port unbound, so
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", port)));
    }

    @Override
    public void close() {
        ProxySelector.setDefault(saved);
    }
}
