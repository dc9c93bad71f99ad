/*
 * Carries one queued request: the worker id and socket it came from, plus either a flag and int
 * value or a copy of the message body.
 */
package app.gtm.proxy;

import java.net.Socket;

public final class Message {
    public int workerId;
    public int batchIndex;
    public int length;
    public int value;
    public byte[] payload;
    public Socket socket;
    public boolean flag;

    public Message(int workerId, Socket socket, int type, boolean flag, int value) {
        this.workerId = workerId;
        this.socket = socket;
        this.batchIndex = 0;
        this.flag = flag;
        this.value = value;
    }

    /**
     * The length counts its own 4-byte field, so the body is length - 4 bytes starting after the
     * 5-byte header; with length 12 the payload is data[5..12], 8 bytes. A length under 4, or one
     * running past the array, throws before anything is allocated.
     */
    public Message(int workerId, Socket socket, int type, int length, byte[] data) {
        this.workerId = workerId;
        this.socket = socket;
        this.batchIndex = 0;
        this.length = length;
        // Copies the message body that follows the 1-byte type and 4-byte length header
        if (length < 4 || length - 4 > data.length - 5) {
            throw new IndexOutOfBoundsException("message length " + length + " does not match received data of " + data.length + " bytes");
        }
        this.payload = new byte[length - 4];
        System.arraycopy(data, 5, this.payload, 0, length - 4);
    }
}
