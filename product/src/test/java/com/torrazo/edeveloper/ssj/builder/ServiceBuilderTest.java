package com.torrazo.edeveloper.ssj.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.holders.IntHolder;

import org.idoox.config.Configurable;
import org.idoox.transport.server.ServerConnection;
import org.idoox.wasp.types.MessageAttachment;
import org.idoox.wasp.types.RequestMessageAttachment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.systinet.wasp.webservice.ServiceInstance;
import org.w3c.dom.Element;

import com.torrazo.edeveloper.ssj.serialization.XMLInstanceDeserializer;
import com.torrazo.edeveloper.ssj.serialization.XMLInstanceSerializer;
import com.torrazo.testsupport.TestSupport;
import com.torrazo.xpa.utils.jar.JarFile;

/** Builds the service of store.wsdl once with the builder program, then plays the SSJ server's part. */
class ServiceBuilderTest {

    @TempDir
    static Path work;

    private static String output;
    private static File jar;
    private static File deployed;

    private static String resource(String name) throws Exception {
        return new File(ServiceBuilderTest.class.getResource("/" + name).toURI()).getPath();
    }

    private static String builderXml(String jars, String deploy, String address) throws Exception {
        return Files.readString(Path.of(resource("store-builder.xml"))).replace("JAR_LOCATION", jars)
                .replace("DEPLOY", deploy).replace("SSJ_ADDRESS", address);
    }

    @BeforeAll
    static void build() throws Exception {
        Path tmp = Files.createDirectories(work.resolve("tmp"));
        Path jars = Files.createDirectories(work.resolve("jars"));
        Path builder = work.resolve("builder.xml");
        Files.writeString(builder, builderXml(jars.toString(), "0", "http://localhost:6060/"));
        output = TestSupport.runJava(null, List.of("-Djava.io.tmpdir=" + tmp), Wsdl2JavaImpl.class.getName(),
                resource("store.wsdl"), builder.toString());
        jar = jars.resolve("Store.jar").toFile();
        deployed = Files.createDirectories(work.resolve("deployed")).toFile();
        new JarFile(jar.getPath()).extractIntoFolder(deployed.getPath());
    }

    @Test
    void theProgramWritesTheServiceJar() throws Exception {
        assertTrue(output.contains("return value:  \n") || output.endsWith("return value:  "), output);
        File service = new File(deployed, "com/sample/store/Store");
        assertTrue(new File(service, "StoreImpl.class").isFile());
        assertTrue(new File(service, "mg.xmap").isFile());
        String descriptor = Files.readString(new File(deployed, "META-INF/package.xml").toPath());
        assertTrue(descriptor.contains("applicationName=\"StoreApp\""), descriptor);
        assertTrue(descriptor.contains("implementation-class=\"com.sample.store.Store.StoreImpl\""), descriptor);
    }

    @Test
    void aLowerCaseServiceGetsTheClassPackageXmlNamesAndAWrongServiceNameIsShown() throws Exception {
        Path jars = Files.createDirectories(work.resolve("jars3"));
        Path wsdl = work.resolve("desk.wsdl");
        Files.writeString(wsdl, Files.readString(Path.of(resource("store.wsdl")))
                .replace("<service name=\"Store\">", "<service name=\"orderDesk\">"));
        Path builder = work.resolve("desk.xml");
        String xml = builderXml(jars.toString(), "0", "http://localhost:6060/");
        Files.writeString(builder, xml.replace("<ServiceName>Store<", "<ServiceName>orderDesk<"));
        List<String> tmp = List.of("-Djava.io.tmpdir=" + Files.createDirectories(work.resolve("tmp3")));
        TestSupport.runJava(null, tmp, Wsdl2JavaImpl.class.getName(), wsdl.toString(), builder.toString());
        try (java.util.zip.ZipFile built = new java.util.zip.ZipFile(jars.resolve("orderDesk.jar").toFile())) {
            String descriptor = new String(built.getInputStream(built.getEntry("META-INF/package.xml")).readAllBytes());
            assertTrue(descriptor.contains("implementation-class=\"com.sample.store.orderDesk.OrderDeskImpl\""));
            assertNotNull(built.getEntry("com/sample/store/orderDesk/OrderDeskImpl.class"));
        }

        Files.writeString(builder, xml.replace("<ServiceName>Store<", "<ServiceName>Nowhere<"));
        String shown = TestSupport.runJava(null, tmp, Wsdl2JavaImpl.class.getName(), resource("store.wsdl"),
                builder.toString());
        assertTrue(shown.contains("MgSSJException: Resource from jar file not found"), shown);
    }

    private static Object call(Object service, String name, Object... args) throws Exception {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void theBuiltServiceCallsItsProgramsThroughTheRequester() throws Exception {
        Element config = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(deployed, "META-INF/package.xml")).getElementsByTagName("config").item(0);
        try (URLClassLoader loader = new URLClassLoader(new URL[] {deployed.toURI().toURL()}, getClass().getClassLoader())) {
            Class<?> implementation = loader.loadClass("com.sample.store.Store.StoreImpl");
            Object service = implementation.getDeclaredConstructor().newInstance();
            call(service, "init", new ServiceInstance(new Configurable(config)));
            Map data = Current.getCallContext().getContextData();
            data.put(CallContext.TRANSPORT_CONNECTION, (ServerConnection) () -> "127.0.0.1");
            data.put("magic1", new byte[] {1});
            data.put("magic2", new byte[] {2, 2});

            // greet comes after upload, an attachment operation, and still sends the incoming attachments
            assertEquals("hello", call(service, "greet", "hello", 3));
            assertArrayEquals(new byte[] {1}, (byte[]) data.get("magic1"));
            assertArrayEquals(new byte[] {2, 2}, (byte[]) data.get("magic2"));
            assertEquals("mime", data.get("attType"));
            assertEquals(21, call(service, "twice", 21));

            Class<?> personClass = loader.loadClass("com.sample.store.Store.Person");
            Object person = personClass.getDeclaredConstructor().newInstance();
            personClass.getMethod("setName", String.class).invoke(person, "Ann");
            personClass.getMethod("setAge", int.class).invoke(person, 41);
            Object back = call(service, "register", person);
            assertEquals("Ann", personClass.getMethod("getName").invoke(back));
            assertEquals(41, personClass.getMethod("getAge").invoke(back));

            Date noon = new Calendar.Builder().setDate(2024, 1, 29).setTimeOfDay(12, 30, 15).build().getTime();
            Object day = loader.loadClass("com.sample.store.Store.DateHolder").getDeclaredConstructor().newInstance();
            Object moment = loader.loadClass("com.sample.store.Store.TimeHolder").getDeclaredConstructor().newInstance();
            day.getClass().getField("value").set(day, new org.idoox.wasp.serialization.xsdbuiltin.Date(noon));
            moment.getClass().getField("value").set(moment, new org.idoox.wasp.serialization.xsdbuiltin.Time(noon));
            IntHolder count = new IntHolder(5);
            call(service, "adjust", count, new org.idoox.wasp.serialization.xsdbuiltin.Date(noon),
                    new org.idoox.wasp.serialization.xsdbuiltin.Time(noon), day, moment);
            assertEquals(5, count.value);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(((org.idoox.wasp.serialization.xsdbuiltin.Date) day.getClass().getField("value").get(day))
                    .toJavaUtilDate());
            assertEquals(29, calendar.get(Calendar.DAY_OF_MONTH));
            calendar.setTime(((org.idoox.wasp.serialization.xsdbuiltin.Time) moment.getClass().getField("value")
                    .get(moment)).toJavaUtilDate());
            assertEquals(30, calendar.get(Calendar.MINUTE));

            // upload's attachments are parameters, each sent with its own bytes only
            RequestMessageAttachment picture = new RequestMessageAttachment();
            picture.setData(new ByteArrayInputStream(new byte[] {9}));
            MessageAttachment sketch = new MessageAttachment();
            sketch.setData(new ByteArrayInputStream(new byte[] {7, 7}));
            assertEquals("label", call(service, "upload", "label", picture, sketch));
            assertArrayEquals(new byte[] {7, 7}, ((java.io.InputStream) sketch.getData()).readAllBytes());

            // a complex return that is null still ends its request, so settings reach the requester again
            assertEquals(null, call(service, "register", (Object) null));
            new com.torrazo.api.Mgrequest("App", "Prog").setSettings("after:1", null, (byte) 0, null, null, null, null, 1, 1, 0, false);
            assertTrue(stubs.requester.RequesterStandIn.RECORD.contains("settings after:1 null 0 1 false"));
        }
    }

    /** A bean with nested values, as a client of the service would send. */
    public static class Order {
        private String id;
        private Person buyer;
        private Person[] others;
        private int[] quantities;
        private org.idoox.wasp.serialization.xsdbuiltin.Date day;
        private org.idoox.wasp.serialization.xsdbuiltin.Time time;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public Person getBuyer() { return buyer; }
        public void setBuyer(Person buyer) { this.buyer = buyer; }
        public Person[] getOthers() { return others; }
        public void setOthers(Person[] others) { this.others = others; }
        public int[] getQuantities() { return quantities; }
        public void setQuantities(int[] quantities) { this.quantities = quantities; }
        public org.idoox.wasp.serialization.xsdbuiltin.Date getDay() { return day; }
        public void setDay(org.idoox.wasp.serialization.xsdbuiltin.Date day) { this.day = day; }
        public org.idoox.wasp.serialization.xsdbuiltin.Time getTime() { return time; }
        public void setTime(org.idoox.wasp.serialization.xsdbuiltin.Time time) { this.time = time; }
    }

    public static class Person {
        private String name;
        private long age;

        public Person() {
        }

        Person(String name, long age) {
            this.name = name;
            this.age = age;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public long getAge() { return age; }
        public void setAge(long age) { this.age = age; }
    }

    @Test
    void xmlInstancesRoundTripABeanWithNestedValues() throws Exception {
        String map = "file://" + new File(deployed, "com/sample/store/Store/mg.xmap").getPath();
        Order order = new Order();
        order.setId("A-1");
        order.setBuyer(new Person("Ann", 41));
        order.setOthers(new Person[] {new Person("Bob", 7), new Person("Cy", 9)});
        order.setQuantities(new int[] {3, 4});
        Date noon = new Calendar.Builder().setDate(2024, 1, 29).setTimeOfDay(12, 30, 15).build().getTime();
        order.setDay(new org.idoox.wasp.serialization.xsdbuiltin.Date(noon));
        order.setTime(new org.idoox.wasp.serialization.xsdbuiltin.Time(noon));
        String xml = new XMLInstanceSerializer(map).serialize(order, new QName("urn:store", "Order"));
        assertTrue(xml.startsWith("<ns0:Order xmlns:ns0=\"urn:store\">"), xml);
        Order back = (Order) new XMLInstanceDeserializer(map).deserialize(xml, Order.class);
        assertEquals("A-1", back.getId());
        assertEquals("Ann", back.getBuyer().getName());
        assertEquals(41, back.getBuyer().getAge());
        assertEquals(2, back.getOthers().length);
        assertEquals("Cy", back.getOthers()[1].getName());
        assertArrayEquals(new int[] {3, 4}, back.getQuantities());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(back.getDay().toJavaUtilDate());
        assertEquals(29, calendar.get(Calendar.DAY_OF_MONTH));
        calendar.setTime(back.getTime().toJavaUtilDate());
        assertEquals(30, calendar.get(Calendar.MINUTE));
        assertThrows(org.idoox.xml.schema.SchemaException.class,
                () -> new XMLInstanceSerializer("file://" + work.resolve("missing.xmap")));
    }

    @Test
    void deployGivesTheServiceAddressAndItsFailuresAreReported() throws Exception {
        String tmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", Files.createDirectories(work.resolve("tmp2")).toString());
        try {
            byte[] wsdl = Files.readAllBytes(Path.of(resource("store.wsdl")));
            String jars = Files.createDirectories(work.resolve("jars2")).toString();
            Wsdl2JavaImpl builder = new Wsdl2JavaImpl();
            assertEquals("http://localhost:6060/Store/",
                    builder.buildJar(wsdl, builderXml(jars, "1", "http://localhost:6060/").getBytes()));
            assertEquals("https://localhost:6060/Store/",
                    builder.buildJar(wsdl, builderXml(jars, "true", "https://localhost:6060").getBytes()));
            MgSSJException refused = assertThrows(MgSSJException.class,
                    () -> builder.buildJar(wsdl, builderXml(jars, "1", "ftp://localhost/").getBytes()));
            assertEquals("Problem with deploy:Invalid target server URL: ftp://localhost/", refused.getMessage());
            MgSSJException unreadable = assertThrows(MgSSJException.class,
                    () -> builder.buildJar("not a wsdl".getBytes(), builderXml(jars, "0", "x").getBytes()));
            assertTrue(unreadable.getMessage().startsWith("Problem occurred in the WSDL2Java process:"),
                    unreadable.getMessage());
            assertNotNull(new File(jars, "Store.jar"));
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }
}
