/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): reads an element written by XMLSerializer back into an instance of the class given.
 */
package org.idoox.wasp.serialization;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.idoox.wasp.serialization.xsdbuiltin.Date;
import org.idoox.wasp.serialization.xsdbuiltin.Time;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;

import com.idoox.xml.ReaderTokenizer;

public class XMLDeserializer {

    /** Reads the element the tokenizer stands on, up to its end tag. */
    public Object deserialize(Tokenizer tokenizer, Token token, Class type, DeserializationContext context,
            DeserializationChain chain) throws Exception {
        return read(((ReaderTokenizer) tokenizer).getReader(), type);
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss.SSS";

    static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == byte[].class || type == Object.class
                || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class
                || type == Date.class || type == Time.class;
    }

    /**
     * The text of a simple value as fromText reads it: byte[] in Base64, xsd:date and xsd:time in
     * ISO form.
     */
    static String text(Object value) {
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format(((Date) value).toJavaUtilDate());
        } else if (value instanceof Time) {
            return new SimpleDateFormat(TIME_FORMAT).format(((Time) value).toJavaUtilDate());
        }
        return value.toString();
    }

    private static Object read(XMLStreamReader in, Class<?> type) throws Exception {
        if (isSimple(type)) {
            return fromText(type, in.getElementText());
        }
        if (type.isArray()) {
            List<Object> items = new ArrayList<>();
            while (in.nextTag() == XMLStreamConstants.START_ELEMENT) {
                items.add(read(in, type.getComponentType()));
            }
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        }
        Object bean = type.getDeclaredConstructor().newInstance();
        Map<String, PropertyDescriptor> properties = new HashMap<>();
        for (PropertyDescriptor property : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
            properties.put(property.getName(), property);
        }
        while (in.nextTag() == XMLStreamConstants.START_ELEMENT) {
            PropertyDescriptor property = properties.get(in.getLocalName());
            if (property == null || property.getWriteMethod() == null) {
                skip(in);
            } else {
                property.getWriteMethod().invoke(bean, read(in, property.getPropertyType()));
            }
        }
        return bean;
    }

    private static void skip(XMLStreamReader in) throws Exception {
        for (int depth = 1; depth > 0;) {
            int event = in.next();
            depth += event == XMLStreamConstants.START_ELEMENT ? 1 : event == XMLStreamConstants.END_ELEMENT ? -1 : 0;
        }
    }

    private static Object fromText(Class<?> type, String text) throws Exception {
        if (type == String.class || type == Object.class) {
            return text;
        } else if (type == byte[].class) {
            return Base64.getDecoder().decode(text.trim());
        }
        text = text.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(text);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == char.class || type == Character.class) {
            return text.charAt(0);
        } else if (type == BigInteger.class) {
            return new BigInteger(text);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (type == Date.class) {
            return new Date(new SimpleDateFormat(DATE_FORMAT).parse(text));
        } else if (type == Time.class) {
            return new Time(new SimpleDateFormat(TIME_FORMAT).parse(text));
        }
        throw new IllegalArgumentException("No XML form for " + type.getName());
    }
}
