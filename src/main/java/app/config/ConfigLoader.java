/*
 * Reads the XML configuration file with a SAX parser into temporary node lists, then copies them
 * into the ClusterConfig given to the constructor. That config sits in a static field, so a
 * ConfigLoader must be built with the target config before the static loadConfig runs.
 */
package app.config;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ConfigLoader {

  /**
   * Shared by every instance; each constructor call that takes a config overwrites it.
   */
  static ClusterConfig config;

  public ConfigLoader() {
  }

  public static void printWarning() {
    System.err.println("Warning !!");
    System.err.println("\tThis is a trial piece for feasibility stady.");
    System.err.println("\t(1)This program works with Postgres-XC version 0.9.2 only.");
    System.err.println("\t(2)You can execute pgbench, and simple queries.");
    System.err.println("\nOk.\nI'm running...");
  }

  public ConfigLoader(ClusterConfig config) {
    this.config = config;
  }

  public static void loadConfig(String configFileName) {
    File file = new File(configFileName);
    // A missing file ends the process with status -1 before any parsing starts.
    if (file.exists() == false) {
      System.err.println("FATAL: Configuration File:" + configFileName + " not found.");
      System.exit(-1);
    }
    try {
      SAXParserFactory spfactory = SAXParserFactory.newInstance();
      SAXParser parser = spfactory.newSAXParser();
      NodeLists specs = new NodeLists();

      /*
       * Contents of configFileName are parsed into specs.
       */
      ConfigXmlHandler xmlhandler = new ConfigXmlHandler(specs, configFileName);
      // Parse errors, and NumberFormatException thrown from the handler, reach the catch below and
      // end the process; if config was never set, the null dereference after parsing does too.
      parser.parse(configFileName, xmlhandler);

      config.gtmCount = specs.gtmNodes.size();
      config.gtmNodes = new GtmNode[specs.gtmNodes.size()];
      for (int i = 0; i < specs.gtmNodes.size(); i++) {
        GtmNode n = (GtmNode) specs.gtmNodes.get(i);
        // Fresh nodes are built, so the config holds copies rather than the parser's objects.
        config.gtmNodes[i] = new GtmNode();
        config.gtmNodes[i].gtmId = n.gtmId;
        config.gtmNodes[i].host = n.host;
        config.gtmNodes[i].port = n.port;
        config.gtmNodes[i].portIc = n.portIc;
      }

      config.proxyCount = specs.proxyNodes.size();
      config.proxyNodes = new GtmNode[specs.proxyNodes.size()];
      for (int i = 0; i < specs.proxyNodes.size(); i++) {
        GtmNode n = (GtmNode) specs.proxyNodes.get(i);
        config.proxyNodes[i] = new GtmNode();
        config.proxyNodes[i].gtmId = n.gtmId;
        config.proxyNodes[i].host = n.host;
        config.proxyNodes[i].port = n.port;
      }

    } catch(Exception ex) {
      ex.printStackTrace();
      System.exit(-1);
    }
  }

}
