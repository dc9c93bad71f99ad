/*
 * Server options extended with the GTM host and port; isReady holds only once the port, the
 * directory, the GTM host and the GTM port have each been set explicitly, since the defaults don't
 * count.
 */
package app.gtm.proxy;

import app.config.ServerOptions;

public final class ServerConfig extends ServerOptions {
    /**
     * These are static, so every ServerConfig shares one host and port, and each constructor call
     * resets them to localhost:5555.
     */
    public static int gtmPort;
    public static String gtmHost;
    private boolean gtmPortSet;
    private boolean gtmHostSet;

    public ServerConfig() {
        this.gtmPort = 5555;
        this.gtmHost = "localhost";
        this.gtmPortSet = false;
        this.gtmHostSet = false;
    }

    public final void setGtmHost(String host) {
        this.gtmHost = host;
        this.gtmHostSet = true;
    }

    /**
     * A non-numeric value throws NumberFormatException before the flag is set.
     */
    public final void setGtmPort(String port) {
        this.gtmPort = Integer.parseInt(port);
        this.gtmPortSet = true;
    }

    @Override
    public final boolean isReady() {
        return (this.portSet) && (this.gtmHostSet) && (this.gtmPortSet) && (this.directorySet);
    }
}
