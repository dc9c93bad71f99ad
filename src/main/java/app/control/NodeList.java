/*
 * Holds one raw ArrayList of nodes, created empty, whose element type the code leaves open.
 */
package app.control;

import java.util.ArrayList;

final class NodeList {

  public ArrayList nodes;

  public NodeList() {
    nodes = new ArrayList();
  }

}
