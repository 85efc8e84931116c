package com.torrazo.edeveloper.jms;

import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Helper class: read bytes from messages with no size limitation, in chunks.
 */
public class BytesReader {
    static final int CHUNK_SIZE = 1024;

    public static byte[] readBytes(BytesMessage msg) {
        int totalBytesRead = 0;
        Vector byteArrays = new Vector();

        // Reading stops at the first chunk shorter than CHUNK_SIZE. At end of body readBytes
        // returns -1, so a body ending exactly on a chunk boundary costs one extra read.
        int justRead = -1;
        // A JMSException ends reading; the bytes gathered so far are still returned.
        try {
            do {
                byte[] bytes = new byte[CHUNK_SIZE];
                justRead = msg.readBytes(bytes);
                if (justRead > 0) {
                    // Save current Chunk of Bytes
                    byteArrays.addElement(bytes);
                    totalBytesRead += justRead;
                }
            } while (justRead == CHUNK_SIZE);
        }
        catch (JMSException e) {
        }

        // All bytes read, now Construct a result byte array
        byte[] result = new byte[totalBytesRead];
        for (int i = 0; i < byteArrays.size(); i++) {
            byte[] bytes = (byte[]) byteArrays.elementAt(i);
            // We may have read 0 bytes last time, dont copy them.
            int bytesToRead = (i == byteArrays.size() - 1 && justRead > 0)
                    ? justRead
                    : CHUNK_SIZE;
            System.arraycopy(bytes, 0, result, i * CHUNK_SIZE, bytesToRead);
        }
        return result;
    }
}
