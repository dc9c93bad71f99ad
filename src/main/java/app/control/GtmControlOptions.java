/*
 * Adds the GTM transaction id to the server options and keeps state in the data directory.
 * writeOptionsFile records the given flags in gtm.opts, and readGxid and writeGxid load and store
 * gtm.control. That file holds a 4-byte little-endian gxid followed by whatever XidStreamHandler
 * writes and reads, so the two methods must keep the same layout. Every path is built on the
 * static directory, so setDirectory must run first; if it has not, the path begins with null/.
 */
package app.control;

import app.config.ServerOptions;
import app.io.ByteCodec;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GtmControlOptions extends ServerOptions {

  protected int gxid;
  public boolean gxidSet;
  private String controlFileName;

  public GtmControlOptions() {
    controlFileName = "gtm.control";
    gxid = 1;
    gxidSet = false;
  }

  public final void setGxid(String arg) {
    gxid = Integer.parseInt(arg);
    gxidSet = true;
  }

  public final void writeOptionsFile() {
    String optionsFileName = "gtm.opts";
    // Any old file is deleted and recreated, so only options set in this run remain.
    File file = new File(directory + "/" + optionsFileName);
    if (file.exists() == true) {
      if( file.delete() == false){
        System.out.println("Error:" + optionsFileName + " can not delete");
        System.exit(-1);
      }
    }

    try {
      if (file.createNewFile() == false) {
        System.err.println("Error:" + optionsFileName + " can not create");
        System.exit(-1);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    try {
      PrintWriter pwfile = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      if (directorySet == true) {
        // Each set option becomes a quoted flag and value on one line; for example, directory
        // /data and port 6666 give "-D" "/data" "-p" "6666" with a trailing space.
        pwfile.print("\"-D\" \"" + directory + "\" ");
      }
      if (logDirectorySet == true) {
        pwfile.print("\"-l\" \"" + logDirectory + "\" ");
      }
      if (portSet == true) {
        pwfile.print("\"-p\" \"" + port + "\" ");
      }
      if (hostSet == true) {
        pwfile.print("\"-h\" \"" + host + "\" ");
      }
      if (gxidSet == true) {
        pwfile.print("\"-x\" \"" + gxid + "\" ");
      }
      pwfile.println("");
      pwfile.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public int readGxid(XidStreamHandler sequences) {
    int retval;
    File file;

    retval = gxid;
    file = new File(directory + "/" + controlFileName);
    if (file.exists() == false) {
      // Without a control file, the gxid from setGxid or the default 1 is returned and sequences
      // is left untouched.
      return retval;
    }
    try (FileInputStream fistream = new FileInputStream(file)) {
      byte buffer[] = new byte[4];
      ByteBuffer bbuffer = ByteBuffer.wrap(buffer);
      if (fistream.read(buffer, 0, 4) != 4) {
        System.err.println("Error: can not read gxid from gtm.control");
        System.exit(-1);
      }
      bbuffer.order(ByteOrder.LITTLE_ENDIAN);
      // Bytes 0x0A 0x00 0x00 0x00 read as 10; afterwards the order is set back to big-endian.
      retval = bbuffer.getInt();
      bbuffer.order(ByteOrder.BIG_ENDIAN);
      // The stream is now just past the gxid, so the handler reads the rest of the file.
      sequences.readFrom(fistream);
    } catch (IOException ex) {
      ex.printStackTrace();
      System.err.println("Error: can not read gtm.control");
      System.exit(-1);
    }
    return retval;
  }

  public void writeGxid(int gxid, XidStreamHandler sequences) {
    File file;

    file = new File(directory + "/" + controlFileName);
    try (FileOutputStream fostream = new FileOutputStream(file)) {

      // Only the first 4 bytes of this scratch array are written.
      byte newGxidArray[] = new byte[128];
      ByteCodec.writeIntLittleEndian(newGxidArray, gxid, 0);
      fostream.write(newGxidArray, 0, 4);
      fostream.flush();
      XidStreamHandler.writeTo(fostream);
      fostream.flush();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

}
