package com.torrazo.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.testsupport.TestSupport;

import stubs.requester.RequesterStandIn;

class MgrequestTest {

    @Test
    void callsAProgramAndReadsItsReturnValueAndOutput() throws Exception {
        Mgrequest request = new Mgrequest("App", "Prog");
        request.addArgument("first");
        request.addArgument(Integer.valueOf(42));
        assertTrue(request.execute());
        // The string argument comes back as the return value, typed as Unicode.
        assertEquals("first", request.getReturnValue());
        assertEquals(Mgrequest.RQ_ATTR_UNICODE, request.getReturnValueType());
        // The last argument, 42, comes back as the output.
        assertEquals(42, request.getOutput());
        request.endExecute();
    }

    @Test
    void everyArgumentTypeComesBackWithItsTypeAndValue() throws Exception {
        // This value is larger than Long.MAX_VALUE, and is expected back as the unsigned 8-byte
        // type.
        BigInteger big = new BigInteger("18446744073709551615");
        ArrayList<String> object = new ArrayList<>(List.of("x"));
        Object[] arguments = {Boolean.TRUE, Byte.valueOf((byte) 7), Short.valueOf((short) -3), Integer.valueOf(100000),
            Long.valueOf(5_000_000_000L), Character.valueOf('c'), Float.valueOf(1.5f), Double.valueOf(2.25), big,
            "text", new StringBuffer("buffer"), new byte[] {1, 2}, object, null};
        // Byte, Short and Integer come back as int; Long and BigInteger as decimal strings;
        // Character as a one-character string; Float as double; StringBuffer as its text. Index 12
        // is checked separately, and null stays null.
        Object[] expected = {Boolean.TRUE, 7, -3, 100000, "5000000000", "c", 1.5d, 2.25d, "18446744073709551615",
            "text", "buffer", new byte[] {1, 2}, null, null};
        byte[] types = {Mgrequest.RQ_ATTR_LOGICAL, Mgrequest.RQ_ATTR_NUMERIC, Mgrequest.RQ_ATTR_NUMERIC,
            Mgrequest.RQ_ATTR_NUMERIC, Mgrequest.RQ_ATTR_NUMERIC_LONG_8BYTES, Mgrequest.RQ_ATTR_ALPHA,
            Mgrequest.RQ_ATTR_NUMERIC_FLOAT, Mgrequest.RQ_ATTR_NUMERIC_DOUBLE, Mgrequest.RQ_ATTR_NUMERIC_ULONG_8BYTES,
            Mgrequest.RQ_ATTR_UNICODE, Mgrequest.RQ_ATTR_UNICODE, Mgrequest.RQ_ATTR_BINARY, Mgrequest.RQ_ATTR_BINARY,
            Mgrequest.RQ_ATTR_NULL};
        Mgrequest request = new Mgrequest("App", "Prog");
        for (Object argument : arguments) {
            request.addArgument(argument);
        }
        request.execute();
        for (int i = 0; i < arguments.length; i++) {
            assertEquals(types[i], request.getModifiedArgumentsType(i), "type of argument " + i);
            Object value = request.getModifiedArgument(i);
            // Index 12 is the ArrayList, which comes back as Java-serialised bytes; it is read
            // back and compared with the original list.
            if (i == 12) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) value))) {
                    assertEquals(object, in.readObject());
                }
            } else if (expected[i] instanceof byte[]) {
                assertArrayEquals((byte[]) expected[i], (byte[]) value);
            } else {
                assertEquals(expected[i], value, "argument " + i);
            }
        }
        // The output is the last argument, here null.
        assertNull(request.getOutput());
        request.endExecute();
    }

    @Test
    void attachmentsHeadersAndTheRemoteAddressTravelAsVariables() throws Exception {
        Mgrequest request = new Mgrequest("App", "Prog");
        request.addHeaders("<EDEV_SOAP_HEADERS/>");
        request.addAttachment(new byte[] {1});
        // Setting the remote address between two attachments must not disturb their order.
        request.setRemoteAddr("127.0.0.1");
        request.addAttachment(new byte[] {2, 2});
        request.execute();
        assertEquals("<EDEV_SOAP_HEADERS/>", request.getHeaders());
        assertArrayEquals(new byte[] {1}, request.getNextAttachment());
        assertArrayEquals(new byte[] {2, 2}, request.getNextAttachment());
        // getNextAttachment hands the attachments back in the order they were added, then null
        // once they run out.
        assertNull(request.getNextAttachment());
        request.endExecute();

        Mgrequest bare = new Mgrequest("App", "Prog");
        bare.execute();
        // Without addHeaders, getHeaders is null rather than an empty string.
        assertNull(bare.getHeaders());
        bare.endExecute();
    }

    @Test
    void aRequestBuiltFromAStringTakesItsOptions() throws Exception {
        // Option names match in any case and may start with '-' or '/'; the arguments are split on
        // commas.
        Mgrequest request = new Mgrequest("-AppName=App /prgname=Prog -ARGUMENTS=a,b,c");
        request.execute();
        assertEquals("a", request.getReturnValue());
        assertEquals("c", request.getOutput());
        assertEquals("b", request.getModifiedArgument(1));
        request.endExecute();
    }

    @Test
    void failuresGiveTheirCodesText() throws Exception {
        // An empty application name passes the constructor and fails only in execute, with code
        // -103, which setDetailed adds to the message.
        Mgrequest noApplication = new Mgrequest("", "Prog");
        Mgexception notFound = assertThrows(Mgexception.class, noApplication::execute);
        assertEquals("Application not found", notFound.getMessage());
        notFound.setDetailed(true);
        assertEquals("Application not found (error code -103)", notFound.getMessage());
        noApplication.endExecute();

        Mgrequest noProgram = new Mgrequest("-AppName=App");
        assertEquals("Program name is required", assertThrows(Mgexception.class, noProgram::execute).getMessage());
        noProgram.endExecute();

        // A null application or program name is refused by the constructor itself.
        assertEquals("Application name is required",
                assertThrows(Mgexception.class, () -> new Mgrequest(null, "Prog")).getMessage());
        assertEquals("Program name is required",
                assertThrows(Mgexception.class, () -> new Mgrequest("App", null)).getMessage());
    }

    @Test
    void settingsAreIgnoredWhileARequestIsOpenAndEndAllRequestsCleansUp() throws Exception {
        Mgrequest request = new Mgrequest("App", "Prog");
        request.execute();
        request.setSettings("ignored:1", null, (byte) 0, null, null, null, null, 1, 1, 0, false);
        request.endExecute();
        new Mgrequest("App", "Prog").endExecute(); // never executed, as finalize ends it
        // After endExecute the same call is applied, and it is recorded as "settings server:2".
        request.setSettings("server:2", null, (byte) 0, null, null, null, null, 1, 1, 0, false);
        String record = String.join("\n", RequesterStandIn.RECORD);
        assertTrue(record.contains("settings server:2"), record);
        assertTrue(!record.contains("ignored:1"), record);
        Mgrequest.endAllRequests();
        // endAllRequests leaves "cleanup" as the last record entry.
        assertEquals("cleanup", RequesterStandIn.RECORD.get(RequesterStandIn.RECORD.size() - 1));
    }

    /** Sets the requester parameters before the first request of a JVM of its own and prints the record. */
    public static void main(String[] args) throws Exception {
        // setRequesterParams has to come before the first request; this main runs in a JVM of its
        // own, started by the test below.
        Mgrequest.setRequesterParams("Caller", 3, "requester.ini");
        new Mgrequest("App", "Prog").endExecute();
        System.out.println(RequesterStandIn.RECORD);
    }

    @Test
    void requesterParamsSetBeforeTheFirstRequestStartTheLibrary() throws Exception {
        // The child JVM gets the same java.library.path, so that it loads the same native library
        // as this JVM.
        String output = TestSupport.runJava(null, List.of("-Djava.library.path=" + System.getProperty("java.library.path")),
                MgrequestTest.class.getName());
        assertTrue(output.contains("startup Caller 3 requester.ini"), output);
    }
}
