/*
 * Turns SAX events from the config file into GtmNode entries in a NodeLists. A gtm or proxy start
 * tag opens a new node and sets the section. A child tag inside that section sets parseState, and
 * the next non-empty text fills one field of the current node and resets parseState to NULL. Parse
 * errors print the file name and line and exit the process.
 */
package app.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class ConfigXmlHandler extends DefaultHandler {

  /**
   * NULL means no field is waiting for text, so any text that arrives then is dropped.
   */
  private static final int NULL = 0;
  private static final int GTM = 1;
  private static final int PROXY = 2;

  /**
   * Field codes for parseState; the GTM and proxy codes are tested only inside their own section's
   * switch.
   */
  private static final int GID = 1;
  private static final int HOST = 2;
  private static final int PORT = 3;
  private static final int PORT_IC = 4;
  private static final int PID = 6;
  private static final int PROXY_HOST = 7;
  private static final int PROXY_PORT = 8;

  /**
   * All state is static, so a second handler replaces the file name, target lists and parse
   * position of the first.
   */
  private static String fileName;
  private static NodeLists config;
  private static GtmNode currentNode;
  private static int section;
  private static int parseState;

  public ConfigXmlHandler(NodeLists config, String fileName) {
    this.config = config;
    this.fileName = fileName;
  }

  @Override
  public final void startDocument() {
  }

  @Override
  public final void endDocument() {
  }

  @Override
  public final void startElement(String namespaceURI, String localName,
      String qname, Attributes attr) {

    // gtm and proxy match in any section, so each such tag starts a new node; child tags count
    // only after one of them has set the section.
    if (qname.equals("gtm")) {
      section = GTM;
      currentNode = new GtmNode();
      // The node is added before its fields arrive; characters fills it in through currentNode.
      config.gtmNodes.add(currentNode);

    } else if (section == GTM && qname.equals("gid")) {
      parseState = GID;

    } else if (section == GTM && qname.equals("host")) {
      parseState = HOST;

    } else if (section == GTM && qname.equals("port")) {
      parseState = PORT;

    } else if (section == GTM && qname.equals("port_ic")) {
      parseState = PORT_IC;

    } else if (qname.equals("proxy")) {
      section = PROXY;
      currentNode = new GtmNode();
      config.proxyNodes.add(currentNode);

    } else if (section == PROXY && qname.equals("pid")) {
      parseState = PID;

    } else if (section == PROXY && qname.equals("host")) {
      parseState = PROXY_HOST;

    } else if (section == PROXY && qname.equals("port")) {
      parseState = PROXY_PORT;

    }
  }

  @Override
  public final void endElement(String namespaceURI, String localName,
      String qname) {
  }

  @Override
  public final void characters(char[] buf, int start, int length) {
    // Only the first text chunk after a field tag is used, because each case resets parseState to
    // NULL.
    if (length > 0) {
      if (section == GTM) {
        switch(parseState) {
        case GID:
          // Integer.parseInt throws NumberFormatException on non-numeric text, which stops the
          // parse and reaches the loader's catch.
          currentNode.gtmId = Integer.parseInt(new String(buf, start, length));
          parseState = NULL;
          break;

        case HOST:
          currentNode.host = new String(buf, start, length);
          parseState = NULL;
          break;

        case PORT:
          currentNode.port = Integer.parseInt(new String(buf, start, length));
          parseState = NULL;
          break;

        case PORT_IC:
          currentNode.portIc = Integer.parseInt(new String(buf, start, length));
          parseState = NULL;
          break;
        }

      } else if (section == PROXY) {
        switch(parseState) {
        case PID:
          // A proxy's pid is stored in gtmId, the field ClusterConfig's proxy lookups match
          // against.
          currentNode.gtmId = Integer.parseInt(new String(buf, start, length));
          parseState = NULL;
          break;

        case PROXY_HOST:
          currentNode.host = new String(buf, start, length);
          parseState = NULL;
          break;

        case PROXY_PORT:
          currentNode.port = Integer.parseInt(new String(buf, start, length));
          parseState = NULL;
          break;

        }
      }
    }
  }

  @Override
  public final void warning(SAXParseException exception) {
  }

  @Override
  public final void error(SAXParseException exception) {
    // Recoverable errors are handled the same as fatal ones: report, then exit with -1.
    System.err.println("Error: "+fileName+" line"+exception.getLineNumber());
    System.exit(-1);
  }

  @Override
  public final void fatalError(SAXParseException exception) {
    System.err.println("FATAL: "+fileName+" line"+exception.getLineNumber());
    System.exit(-1);
  }

}
