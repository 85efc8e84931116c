package com.torrazo.edeveloper.ssj.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuilderInputsTest {

    private static String resource(String name) throws Exception {
        return new File(BuilderInputsTest.class.getResource("/" + name).toURI()).getPath();
    }

    private static Map<String, String> directions(Map<?, ?> params) {
        Map<String, String> result = new TreeMap<>();
        for (Object value : params.values()) {
            OperationParam param = (OperationParam) value;
            result.put(param.getParamName(), param.isHolder() ? "holder" : "in");
        }
        return result;
    }

    @Test
    void getOperationsGivesInOutAndInOutParametersPerOperation() throws Exception {
        HashMap operations = new WsdlParser(resource("calc.wsdl")).getOperations();
        assertEquals(2, operations.size());
        assertEquals(Map.of("a", "in", "b", "in", "result", "holder"), directions((Map<?, ?>) operations.get("add")));
        Map<?, ?> echo = (Map<?, ?>) operations.get("echo");
        assertEquals(Map.of("text", "holder", "length", "holder"), directions(echo));
        assertTrue(((OperationParam) echo.get("text")).isHolder());
    }

    @Test
    void getParametersInfoGivesTheParametersOfOnePortOperation() throws Exception {
        Collection params = new WsdlParser().GetParametersInfo(resource("calc.wsdl"), "CalcPort", "echo");
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Object value : params) {
            OperationParam param = (OperationParam) value;
            names.add(param.getParamName() + (param.isHolder() ? " R$_" : " P$_"));
        }
        java.util.Collections.sort(names);
        // text is both a parameter (P$_text) and a result (R$_text)
        assertEquals(java.util.List.of("length R$_", "text P$_", "text R$_"), names);
        assertTrue(new WsdlParser().GetParametersInfo(resource("calc.wsdl"), "NoPort", "echo").isEmpty());
    }

    @Test
    void aOneWayOperationHasOnlyItsInputParameters(@TempDir Path dir) throws Exception {
        Path wsdl = dir.resolve("oneway.wsdl");
        Files.writeString(wsdl, Files.readString(Path.of(resource("calc.wsdl")))
                .replace("      <output message=\"tns:addResponse\"/>\n", ""));
        Map<?, ?> add = (Map<?, ?>) new WsdlParser(wsdl.toString()).getOperations().get("add");
        assertEquals(Map.of("a", "in", "b", "in"), directions(add));
        assertEquals(2, new WsdlParser().GetParametersInfo(wsdl.toString(), "CalcPort", "add").size());
    }

    @Test
    void extraDataReaderReadsTheBuilderSettingsAndAttachmentsPerOperation() throws Exception {
        byte[] xml = Files.readAllBytes(new File(resource("builder.xml")).toPath());
        ExtraDataReader reader = new ExtraDataReader(xml);
        assertEquals("com.sample.calc", reader.getPackageName());
        assertEquals("CalcService", reader.getServiceName());
        assertEquals("CalcApp", reader.getApplicationName());
        assertEquals("http://localhost:6060/", reader.getSsjAddress());
        assertEquals("mime", reader.getAttachmentsType());
        assertFalse(reader.isDeploy());

        Map<?, ?> attachments = (Map<?, ?>) reader.getOperationsList().get("echo");
        OperationParam picture = (OperationParam) attachments.get(1);
        assertEquals("picture", picture.getParamName());
        assertTrue(picture.isAttachment());
        assertFalse(picture.isHolder());
        assertEquals("org.idoox.wasp.types.RequestMessageAttachment", picture.getJavaType());
        assertEquals("org.idoox.wasp.types.ResponseMessageAttachment",
                ((OperationParam) attachments.get(2)).getJavaType());

        String text = new String(xml, "UTF-8");
        assertFalse(new ExtraDataReader(text.replace("<Deploy>0<", "<Deploy>false<").getBytes("UTF-8")).isDeploy());
        assertTrue(new ExtraDataReader(text.replace("<Deploy>0<", "<Deploy>1<").getBytes("UTF-8")).isDeploy());
        assertEquals("a&b", new ExtraDataReader(text.replace("changeit", "a&amp;b").getBytes("UTF-8")).getSsjPassword());
    }
}
