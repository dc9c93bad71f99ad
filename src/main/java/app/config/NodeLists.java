/*
 * Growable lists that ConfigXmlHandler fills during parsing and ConfigLoader then copies into
 * arrays.
 */
package app.config;

import java.util.ArrayList;

final class NodeLists {

  public ArrayList gtmNodes;
  public ArrayList proxyNodes;


  public NodeLists() {
    gtmNodes = new ArrayList();
    proxyNodes = new ArrayList();
  }

}
