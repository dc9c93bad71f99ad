package app.gtm.mproxy;

import app.config.ServerOptions;

/**
 * mgtm_proxy's options: those of ServerOptions, and the cluster file (-f).
 */
public final class ProxyOptions extends ServerOptions {

  private String fileName;

  public ProxyOptions() {
    // -1 until -g gives the proxy id.
    nodeId = -1;
  }

  public final void setFileName(String arg) {
    fileName = arg;
  }

  /**
   * The cluster file, which mgtm_proxy loads.
   */
  public final String getFileName() {
    return fileName;
  }

  @Override
  public boolean isReady() {
    return portSet && directorySet && fileName != null && nodeId != -1;
  }

}
