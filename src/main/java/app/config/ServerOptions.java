/*
 * Collects server command-line settings and records which were given, so isReady can check that
 * the required port and data directory are present. host and the two directory paths are static,
 * so all instances share them and every constructor resets them. The directory setters check the
 * file system and exit the process with -1 on failure.
 */
package app.config;

import java.io.File;
import java.io.IOException;

public class ServerOptions {

  public int port;
  public int nodeId;
  public int logLevel;
  protected static String host;
  protected static String directory;
  protected static String logDirectory;
  public boolean portSet;
  public boolean hostSet;
  public boolean directorySet;
  public boolean logDirectorySet;

  public ServerOptions(){
    port = -1;
    nodeId = 0;
    host = null;
    directory = null;
    logDirectory = null;

    portSet = false;
    hostSet = false;
    directorySet = false;
    logDirectorySet = false;
  }

  public boolean isReady() {
    // Host and log path are optional; only port and directory are required.
    if(portSet == true && directorySet == true) {
      return true;
    } else {
      return false;
    }
  }

  public final void setHost(String arg) {
    host = arg;
    hostSet = true;
  }

  public final void setPort(String arg) {
    // Non-numeric input throws NumberFormatException before portSet changes.
    port = Integer.parseInt(arg);
    portSet = true;
  }

  public final void setNodeId(String arg) {
    nodeId = Integer.parseInt(arg);
  }

  public final void setVerbose(String arg) {
    logLevel = Integer.parseInt(arg);
  }

  public final void setDirectory(String value) {
    File file;

    file = new File(value);
    if( file.isDirectory() == false) {
      System.err.println("Error:" + value + " is not directory");
      System.exit(-1);

    }
    try {
      // Stored in canonical form; if that fails, the trace is printed, directory keeps its earlier
      // value, and directorySet is still set.
      directory = file.getCanonicalPath();
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    directorySet = true;
  }

  /**
   * Expects a file path: a directory is rejected, a missing file is created, and the file must
   * then be writable.
   */
  public final void setLogDirectory(String arg) {
    File file;

    file = new File(arg);
    if (file.isDirectory() == true) {
      System.err.println("Error:" + arg + " is directory");
      System.exit(-1);

    } else if ( file.exists() == false) {
      try {
        if (file.createNewFile() == false) {
          System.err.println("Error:" + arg + " can not create");
          System.exit(-1);
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    if ( file.canWrite() == true) {
      try {
        logDirectory = file.getCanonicalPath();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      logDirectorySet = true;
    } else {
      System.out.println("Error:" + arg + " can not write");
      System.exit(-1);
    }
  }

}
