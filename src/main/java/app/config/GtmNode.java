/*
 * Plain record for a GTM or proxy node; -1 in the id or port fields marks a value never set.
 */
package app.config;

public final class GtmNode {

  public int gtmId;
  public String host;
  public int port;
  public int portIc;
  public int state;
  public boolean active;


  public GtmNode() {
    gtmId = -1;
    port = -1;
    portIc = -1;
  }

}
