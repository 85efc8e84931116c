package com.torrazo.edeveloper.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Random;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.jupiter.api.Test;

class BytesReaderTest {

    @Test
    void readBytesReturnsTheWholeBodyWhateverItsSize() throws Exception {
        Random random = new Random(7);
        // empty, shorter than one chunk, exactly two chunks, several chunks and a part
        for (int size : new int[] {0, 100, 2048, 5000}) {
            byte[] body = new byte[size];
            random.nextBytes(body);
            ActiveMQBytesMessage message = new ActiveMQBytesMessage();
            message.writeBytes(body);
            message.reset();
            assertArrayEquals(body, BytesReader.readBytes(message), "size " + size);
        }
    }
}
