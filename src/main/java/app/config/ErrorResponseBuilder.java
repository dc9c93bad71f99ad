/*
 * Holds at most one pending error message and writes it into a ByteBuffer as an 'E' message.
 * setPayload is ignored while a message is pending, and writeTo writes it once and clears the
 * flag.
 */
package app.config;

import java.nio.ByteBuffer;

public final class ErrorResponseBuilder {

  private boolean pending;
  private int errorLevel;
  private int payloadLength;
  private byte[] payload;
  private byte[] errorTag = {0x45, 0x52, 0x52, 0x4F, 0x52};
  private byte[] fatalTag = {0x46, 0x41, 0x54, 0x41, 0x4C};

  public ErrorResponseBuilder() {
    pending = false;
    payloadLength = 0;
    payload = new byte[256];
  }

  public final void setPayload(int errorLevel, String message) {
    if(pending == false) {
      pending = true;
      this.errorLevel = errorLevel;
      payload = message.getBytes();
      payloadLength = payload.length;
    }
  }

  public final boolean writeTo(ByteBuffer output) {
    if( pending == true) {
      output.put((byte)'E');
      // The length counts itself and everything after the 'E': 4 + 1 for 'S' + 5 tag + 1 null + 1
      // for 'M' + payload + 2 nulls, which is 14 plus the payload. A 10-byte message gives 24.
      output.putInt(12+this.payloadLength+2);
      output.put((byte)'S');
      switch(errorLevel) {
      case -1:
        output.put(fatalTag, 0, 5);
        break;
      case 1:
        output.put(errorTag, 0, 5);
        break;
      }
      output.put((byte)0);
      output.put((byte)'M');
      output.put(payload, 0, payloadLength);
      output.put((byte)0);
      output.put((byte)0);
      pending = false;

      return true;
    }
    return false;
  }
}
