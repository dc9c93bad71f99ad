/*
 * Serves one client socket per thread. The constructor starts the thread, and run answers the
 * startup packet, then loops reading packets, passing each to the shared CommandProcessor and
 * writing back any reply it built. An 'X' packet, end of stream or a read error ends the loop, and
 * the finally block releases the session for cid and closes the socket on every path. The
 * processor and verbosity fields are static, so the most recently created receiver sets them for
 * all.
 */
package app.control;

import app.io.ByteCodec;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class GtmReceiverThread extends Thread {

  private static CommandProcessor processor;
  private Socket socket = null;
  private int cid;
  private boolean isProxy;
  private int receiverId;
  private static int verbosity;

  /**
   * start() is called here, so run may begin before the caller gets the object back.
   */
  public GtmReceiverThread(Socket socket, CommandProcessor processor, int verbosity, int receiverId) {
    this.socket = socket;
    this.processor = processor;
    this.cid = -1;
    this.receiverId = receiverId;
    this.verbosity = verbosity;
    start();
  }

  /**
   * Reads a big-endian length at offset 1, a little-endian client id at offset 5 and a proxy flag
   * at offset 9, then replies with an 'R' message whose length field is 4. It returns true in
   * every case.
   */
  private boolean handleStartup(DataOutputStream out, byte buffer[], int readResult) {
    int msgLength;
    msgLength = ByteCodec.readIntBigEndian(buffer, 1);
    this.cid = ByteCodec.readIntLittleEndian(buffer, 5);
    this.isProxy = buffer[9] != 0;
    // Checked only when assertions are enabled; the length excludes the leading type byte.
    assert(msgLength + 1 == readResult);
    byte startupResponse[] = {'R', 0, 0, 0, 4};
    try {
      out.write(startupResponse, 0, startupResponse.length);
      out.flush();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return true;
  }

  @Override
  public void run() {
    int readResult;
    byte buffer[] = new byte[2048];
    byte writerBuffer[] = new byte[2048];
    ByteBuffer bbuffer;
    ByteBuffer writerBbuffer;
    bbuffer = ByteBuffer.wrap(buffer);
    writerBbuffer = ByteBuffer.wrap(writerBuffer);

    DataInputStream in = null;
    DataOutputStream out = null;
    if(verbosity >= 0) {
      System.out.println("GTM_Receiver["+receiverId+"] added.");
    }

    try {
      out = new DataOutputStream(socket.getOutputStream());
      in = new DataInputStream(socket.getInputStream());
      // The first read is taken to be the whole startup packet.
      readResult = in.read(buffer);
      int processResult;
      handleStartup(out, buffer, readResult);
      while(true) {
        bbuffer.clear();
        writerBbuffer.clear();
        try {
          readResult = in.read(buffer);
          if( readResult < 0) {
            break;
          }
        } catch (IOException ioex) {
          if(verbosity > 0) {
            System.err.println("GTM_Receiver("+receiverId+"): read < 0");
          }
          processor.releaseSession(this.cid, -1);
          break;
        }
        if (readResult == 0)
          continue;
        if (buffer[0] == 'X') {
          // GTM termination
          processor.releaseSession(this.cid, -1);
          break;
        } else {
          // Each read is passed on whole. The processor writes its reply into writerBbuffer, which
          // is sent only when the result is positive and the buffer position is non-zero.
          processResult = processor.processCommands(bbuffer, readResult, writerBbuffer, this.cid, this.isProxy);
          if(0 < processResult) {
            if(writerBbuffer.position() != 0) {
              try {
                out.write(writerBbuffer.array(), 0, writerBbuffer.position());
                out.flush();
              } catch (IOException ioex) {
                ioex.printStackTrace();
              }
            }
          }
        }
      }
      if(3 <= verbosity) {
        System.err.println("GTM_Receiver("+receiverId+"): while loop exit");
      }
      in.close();
      out.close();
      socket.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      processor.releaseSession(cid, -1);
      if(verbosity > 0) {
        System.err.println("GTM_Receiver("+receiverId+"): exception");
      }
      try {
        socket.close();
      } catch (Exception closeEx) {
        closeEx.printStackTrace();
      }
    } finally {
      // Runs on every exit, so the session is released even after the earlier release calls on 'X'
      // or in the catch.
      processor.releaseSession(cid, -1);
      if(verbosity >= 0) {
        System.err.println("GTM_Receiver("+receiverId+") removed.");
      }
      try {
        socket.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

}
