/*
 * Holds a socket, a 256-byte buffer with its used length, and a counter, all starting empty.
 */
package app.gtm.proxy;

import java.net.Socket;

final class Channel {
    int count;
    Socket socket;
    byte[] buffer;
    int length;

    public Channel(ProxyThreadInfo info) {
        this.count = 0;
        this.socket = null;
        this.buffer = new byte[256];

        this.length = 0;
    }
}
