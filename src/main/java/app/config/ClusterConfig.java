/*
 * Holds the loaded GTM and GTM-Proxy node tables and answers queries over them. ConfigLoader fills
 * the counts and arrays, and callers then read host and port lists or look up one node by id. The
 * two list methods sort gtmNodes in place by id, so the arrays they return share one order. Each
 * lookup scans the first count entries linearly and returns the first match, or null or -1 when
 * none matches.
 */
package app.config;

import java.util.Arrays;

public final class ClusterConfig {

  /**
   * Number of gtmNodes entries the loops read; ConfigLoader sets it to the array length.
   */
  public int gtmCount;
  public int proxyCount;
  /**
   * Reordered by id whenever gtmHosts or gtmPorts runs, so positions can change after loading.
   */
  public GtmNode gtmNodes[];
  public GtmNode proxyNodes[];

  public final String[] gtmHosts() {
    String hosts[] = new String[this.gtmCount];
    /* It should be sorted by gid before. */
    Arrays.sort(this.gtmNodes, new NodeIdComparator());
    for (int i = 0; i < this.gtmCount; i++) {
      hosts[i] = this.gtmNodes[i].host;
    }
    return hosts;
  }

  public final int[] gtmPorts() {
    int ports[] = new int[this.gtmCount];
    /* It should be sorted by gid before. */
    Arrays.sort(this.gtmNodes, new NodeIdComparator());
    for (int i = 0; i < this.gtmCount; i++) {
      ports[i] = this.gtmNodes[i].port;
    }
    return ports;
  }

  /*
   * Get GTM host by gtm_id
   */
  public final String gtmHostById(int gtmId) {
    for (int i = 0; i < this.gtmCount; i++) {
      GtmNode g = this.gtmNodes[i];
      if (g.gtmId == gtmId) {
        return g.host;
      }
    }
    // Null signals that no GTM node has this id.
    return null;
  }

  /*
   * Get GTM-Proxy host by gtm_id
   */
  public final String proxyHostById(int gtmId) {
    for (int i = 0; i < this.proxyCount; i++) {
      GtmNode g = this.proxyNodes[i];
      if (g.gtmId == gtmId) {
        return g.host;
      }
    }
    return null;
  }

  /*
   * Get GTM port by gtm_id
   */
  public final int gtmPortById(int gtmId) {
    for (int i = 0; i < this.gtmCount; i++) {
      GtmNode g = this.gtmNodes[i];
      if (g.gtmId == gtmId) {
        return g.port;
      }
    }
    // An unknown id gives -1, the same value GtmNode uses for a port never set.
    return -1;
  }

  /*
   * Get GTM port_ic by gtm_id
   */
  public final int gtmPortIcById(int gtmId) {
    for (int i = 0; i < this.gtmCount; i++) {
      GtmNode g = this.gtmNodes[i];
      if (g.gtmId == gtmId) {
        return g.portIc;
      }
    }
    return -1;
  }

  /*
   * Get GTM-Proxy port by gtm_id
   */
  public final int proxyPortById(int gtmId) {
    for (int i = 0; i < this.proxyCount; i++) {
      GtmNode g = this.proxyNodes[i];
      if (g.gtmId == gtmId) {
        return g.port;
      }
    }
    return -1;
  }

  /*
   * Get GTM-Proxy port_ic by gtm_id
   */
  public final int proxyPortIcById(int gtmId) {
    for (int i = 0; i < this.proxyCount; i++) {
      GtmNode g = this.proxyNodes[i];
      if (g.gtmId == gtmId) {
        return g.portIc;
      }
    }
    return -1;
  }
  
  /**
   * Reports presence only; with duplicate ids the scan stops at the first.
   */
  public final boolean hasGtmNode(int gtmId) {
    boolean retval = false;
    for (int i = 0; i < this.gtmCount; i++) {
      GtmNode g = this.gtmNodes[i];
      if (g.gtmId == gtmId) {
        retval = true;
        break;
      }
    }
    return retval;
  }

  public final boolean hasProxyNode(int gtmId) {
    boolean retval = false;
    for (int i = 0; i < this.proxyCount; i++) {
      GtmNode g = this.proxyNodes[i];
      if (g.gtmId == gtmId) {
        retval = true;
        break;
      }
    }
    return retval;
  }

  public final void printConfig() {
    GtmNode n;

    System.out.println("Configuration File:");
    System.out.println("\t[GTM]");
    System.out.println("\tgid\thost\t\tport\tport_ic");
    System.out.println("\t-----------------------------------------------");
    for (int i = 0; i < this.gtmCount; i++) {
      n = this.gtmNodes[i];
      System.out.print("\t" + n.gtmId);
      System.out.print("\t" + n.host);
      System.out.print("\t" + n.port);
      System.out.println("\t" + n.portIc);
    }

    // The proxy table prints gtmId under the pid column and has no port_ic column.
    System.out.println("\t[GTM_Proxy]");
    System.out.println("\tpid\thost\t\tport");
    System.out.println("\t----------------------------");
    for(int i = 0; i < this.proxyCount; i++) {
      n = this.proxyNodes[i];
      System.out.print("\t" + n.gtmId);
      System.out.print("\t" + n.host);
      System.out.println("\t" + n.port);
    }
    System.out.println("");
  }

}
