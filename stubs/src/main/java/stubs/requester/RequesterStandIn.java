/*
 * Stand-in for the requester library mgrqgnrc019 and the server behind it (a host product that no
 * registry serves). The native library built from stubs/src/main/c/mgrqgnrc019.c forwards every JNI
 * call of com.torrazo.api here. The "server program" echoes: result 0 is the first argument,
 * result 1 the last one, every argument comes back modified at its 0-based position, and the
 * request's variables come back from index 2 on, in the order they were added.
 */
package stubs.requester;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every request in memory under an int handle that build and buildFromString hand out,
 * counting up from 1 and not reused after cleanup or end. Each later call takes that handle. Reads
 * of arguments, results and variables fail until execute has passed its application and program
 * checks. Argument objects are read, and filled back, through their declared type, len and data
 * fields by reflection. Every method except errorText locks the class, so calls from several
 * threads run one at a time.
 */
public final class RequesterStandIn {

    static final byte ALPHA = 1, BINARY = 3, NUMERIC = 4, FLOAT = 5, DOUBLE = 6, LOGICAL = 7, NULL = 8,
            UNICODE = 9, ATTACHMENT = 10, ULONG_8BYTES = 17;

    /** What the library was started, set and cleaned up with, for a caller to look at. */
    public static final List<String> RECORD = new ArrayList<>();

    private static final Map<Integer, Request> REQUESTS = new HashMap<>();
    private static int nextHandle = 1;

    private RequesterStandIn() {
    }

    /** One value as the requester hands it to Java: its RQ_ATTR type, length and converted data. */
    private static final class Value {
        final String name;
        final byte type;
        final int len;
        final Object data;

        Value(String name, byte type, int len, Object data) {
            this.name = name;
            this.type = type;
            this.len = len;
            this.data = data;
        }
    }

    private static final class Request {
        String application = "";
        String program = "";
        final List<Value> arguments = new ArrayList<>();
        final List<Value> variables = new ArrayList<>();
        boolean executed;
    }

    public static synchronized int startup(String callingId, int flags, String iniPath) {
        RECORD.add("startup " + callingId + " " + flags + " " + iniPath);
        return 0;
    }

    public static synchronized long cleanup() {
        RECORD.add("cleanup");
        REQUESTS.clear();
        return 0;
    }

    public static synchronized void settings(String address, String altAddress, int logLevel, String logFile,
            String requestsLog, String iniFile, String iniSection, int brokerTimeout, int fieldTimeout,
            int inGeneral, boolean debug) {
        RECORD.add("settings " + address + " " + altAddress + " " + logLevel + " " + brokerTimeout + " " + debug);
    }

    public static synchronized int build(String application, String program) {
        Request request = new Request();
        request.application = application;
        request.program = program;
        REQUESTS.put(nextHandle, request);
        return nextHandle++;
    }

    /** Options start with one of varsDelim ("-AppName=App /PrgName=Prog -Arguments=a,b"), names in any case. */
    public static synchronized int buildFromString(String text, String varsDelim, String valsDelim) {
        int handle = build("", "");
        Request request = REQUESTS.get(handle);
        for (String token : text.trim().split("\\s+")) {
            if (token.isEmpty() || varsDelim.indexOf(token.charAt(0)) < 0 || token.indexOf('=') < 0) {
                continue;
            }
            String name = token.substring(1, token.indexOf('=')).toLowerCase();
            String value = token.substring(token.indexOf('=') + 1);
            if (name.equals("appname")) {
                request.application = value;
            } else if (name.equals("prgname")) {
                request.program = value;
            } else if (name.equals("arguments")) {
                for (String argument : value.split("[" + java.util.regex.Pattern.quote(valsDelim) + "]")) {
                    request.arguments.add(new Value(null, UNICODE, argument.length(), argument));
                }
            }
        }
        return handle;
    }

    public static synchronized int addArgument(int handle, Object argument) throws Exception {
        Request request = REQUESTS.get(handle);
        if (request == null) {
            return -1;
        }
        request.arguments.add(convert(null, argument));
        return 0;
    }

    public static synchronized int addVariable(int handle, String name, Object argument) throws Exception {
        Request request = REQUESTS.get(handle);
        if (request == null) {
            return -1;
        }
        request.variables.add(convert(name, argument));
        return 0;
    }

    /** Runs the request; gives {RequestStatus, ReasonCode}. */
    public static synchronized int[] execute(int handle) {
        Request request = REQUESTS.get(handle);
        if (request == null) {
            return new int[] {1, -10000};
        }
        if (request.application == null || request.application.isEmpty()) {
            return new int[] {1, -103};
        }
        if (request.program == null || request.program.isEmpty()) {
            return new int[] {1, -114};
        }
        request.executed = true;
        return new int[] {0, 0};
    }

    public static synchronized int getArgument(int handle, int index, Object target) throws Exception {
        Request request = REQUESTS.get(handle);
        if (request == null || !request.executed || index < 0 || index >= request.arguments.size()) {
            return -1;
        }
        fill(target, request.arguments.get(index));
        return 0;
    }

    public static synchronized int getResult(int handle, int index, Object target) throws Exception {
        Request request = REQUESTS.get(handle);
        if (request == null || !request.executed) {
            return -1;
        }
        List<Value> arguments = request.arguments;
        Value value = arguments.isEmpty() ? new Value(null, NULL, 0, null)
                : arguments.get(index == 0 ? 0 : arguments.size() - 1);
        fill(target, value);
        return 0;
    }

    /** 1 while a variable stands at index (from 2 on), its name written into nameBuffer when one is given. */
    public static synchronized int getVariable(int handle, int index, byte[] nameBuffer, Object target)
            throws Exception {
        Request request = REQUESTS.get(handle);
        if (request == null || !request.executed || index < 2 || index - 2 >= request.variables.size()) {
            return 0;
        }
        Value value = request.variables.get(index - 2);
        if (nameBuffer != null) {
            java.util.Arrays.fill(nameBuffer, (byte) 0);
            byte[] name = value.name.getBytes("UTF-8");
            System.arraycopy(name, 0, nameBuffer, 0, Math.min(name.length, nameBuffer.length));
        }
        fill(target, value);
        return 1;
    }

    public static synchronized void end(int handle) {
        REQUESTS.remove(handle);
    }

    public static String errorText(int code, boolean detailed) {
        String text;
        switch (code) {
            case -1: text = "Unable to load the requester library"; break;
            case -41: case -103: text = "Application not found"; break;
            case -42: case -104: text = "Application is in use"; break;
            case -113: text = "Application name is required"; break;
            case -114: text = "Program name is required"; break;
            case -10000: text = "Unknown error"; break;
            default: text = "Requester error";
        }
        return detailed ? text + " (error code " + code + ")" : text;
    }

    private static Field field(Object argument, String name) throws Exception {
        Field field = argument.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void fill(Object target, Value value) throws Exception {
        field(target, "type").setByte(target, value.type);
        field(target, "len").setInt(target, value.len);
        field(target, "data").set(target, value.data);
    }

    /** Converts an argument as the requester does when it hands it back to Java. */
    private static Value convert(String name, Object argument) throws Exception {
        byte type = field(argument, "type").getByte(argument);
        int len = field(argument, "len").getInt(argument);
        Object data = field(argument, "data").get(argument);
        Object value;
        if (data == null || type == NULL) {
            value = null;
        } else if (type == LOGICAL) {
            value = (Boolean) data;
        } else if (type == FLOAT || type == DOUBLE) {
            value = ((Number) data).doubleValue();
        } else if (type == ALPHA || type == UNICODE) {
            value = data.toString();
        } else if (type == BINARY || type == ATTACHMENT) {
            value = data instanceof byte[] ? ((byte[]) data).clone() : serialize(data);
        } else {
            long number = ((Number) data).longValue();
            boolean unsigned = type == ULONG_8BYTES;
            if (number <= Integer.MAX_VALUE && number >= (unsigned ? 0 : Integer.MIN_VALUE)) {
                value = (int) number;
            } else {
                value = unsigned ? Long.toUnsignedString(number) : Long.toString(number);
            }
        }
        return new Value(name, type, len, value);
    }

    private static byte[] serialize(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }
}
