package app.gtm.proxy;

import app.config.ServerOptions;

public final class ServerConfig extends ServerOptions {
    public static int port2;
    public static String host2;
    private boolean portSet2;
    private boolean hostSet2;

    public ServerConfig() {
        this.port2 = 5555;
        this.host2 = "localhost";
        this.portSet2 = false;
        this.hostSet2 = false;
    }

    public final void setHost2(String host) {
        this.host2 = host;
        this.hostSet2 = true;
    }

    public final void setPort2(String port) {
        this.port2 = Integer.parseInt(port);
        this.portSet2 = true;
    }

    @Override
    public final boolean isReady() {
        return (this.portSet) && (this.hostSet2) && (this.portSet2) && (this.directorySet);
    }
}
