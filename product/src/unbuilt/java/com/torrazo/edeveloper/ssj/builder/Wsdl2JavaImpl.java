/*
 * Turns a WSDL document and an XML block of extra settings into a service jar, and can also deploy
 * it. buildJar saves the WSDL to the temp directory and runs WSDL2Java there to generate Java
 * sources. It compiles them, rewrites the service's Impl source through buildNewJavaFile, builds
 * package.xml from a bundled template, compiles again, moves the .xmap file under bin and runs the
 * package tool. When the extra data asks for deployment, the deploy tool runs with stderr and the
 * security manager swapped out, and both are restored afterwards. Progress is spoken when the
 * FreeTTS classes load and is beeped otherwise; the loaded voice class is cached in a static field
 * shared by all instances.
 */
package com.torrazo.edeveloper.ssj.builder;

import com.idoox.wasp.tools.deployment.deploytool.CmdDeployTool;
import com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool;
import com.idoox.xml.DocumentBuilderFactory;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.tools.javac.Main;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;
import org.idoox.wasp.tools.wsdl2java.WSDL2Java;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaException;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * This class create new jar file based on wsdl.
 * 
 * For creating new ssj service
 * 1.run wsdl2java to create stub java files.
 * 2.create new impl java file.
 * 3.compile all java files and create class files from output.
 * 4.create new package.xml
 * 5.run package tool to create jar.
 * 
 */
public class Wsdl2JavaImpl
{   
    /**
     * Result of the reflective lookup of the voice manager class. It stays null until a buildJar
     * call finds the class, so a failed lookup is tried again on every call.
     */
    private static Class voiceManagerClass;
    
    private static String ExtractHostname(String Url)
    {
        String hostName;
        int temp, index;
        // "http://host:port/path/" gives "host"; the port and the path are optional.
        Url = Url.replaceFirst("^[^/]*//", "").split("/")[0];
        // With no ':' left, the whole remaining authority is taken as the host name.
        index = Url.lastIndexOf(':');
        hostName = index < 0 ? Url : Url.substring(0, index); 
        return hostName;
    }

    /**
     * Rewrites the Impl source at implFullPath. A JavaReader built over that file, the parsed WSDL
     * and the extra data supplies a prefix, then operations until null, then a suffix. A
     * JavaWriter for the same path receives them in that order, after writeInit, and finally
     * writeToFile.
     */
    public void buildNewJavaFile(String wsdlFullPath, String implFullPath, ExtraDataReader data) throws Exception
    {
        WsdlParser wsdlPreParser = new WsdlParser(wsdlFullPath);
        JavaReader SourceReader = new JavaReader(implFullPath, wsdlPreParser, data);
        JavaWriter JavaWriter = new JavaWriter(implFullPath, data);        
        JavaWriter.writePrefix(SourceReader.getPrefix());
        JavaWriter.writeInit();
        
        // getNextOperation returning null is the only thing that ends this loop, so the reader
        // must eventually return null.
        Operation op = SourceReader.getNextOperation();
        while (op != null)
        {
            JavaWriter.addOperation(op);
            op = SourceReader.getNextOperation();
        };
        
        JavaWriter.writeln(SourceReader.getSuffix());
        JavaWriter.writeToFile();

    }
    
    /**
     * Returns the service URL after a deployment, or an empty string when deployment is not
     * requested. Each listed checked exception is wrapped into a MgSSJException whose message
     * names the stage. A MgSSJException from compile passes through unchanged. Work files use
     * fixed names directly in java.io.tmpdir, so separate calls share the same temp.wsdl and
     * package.xml paths.
     */
    public String buildJar(byte[] wsdlContent, byte[] extraDataXmlByteArray) throws MgSSJException
    {
        boolean voiceEnabled = false;
        try
        {
            // If the speech library is missing, Class.forName throws. The Throwable catch then
            // beeps and voiceEnabled is false, so later feedback falls back to beeps.
            if (voiceManagerClass == null)
            {
                voiceManagerClass = Class.forName("com.sun.speech.freetts.VoiceManager");
            }

            Class vmc = voiceManagerClass;
            // Getting here means the lookup above succeeded, so voice output is switched on;
            // getVoice may still return null, and then nothing is spoken.
            if (vmc.getClass() != null)
            {
                voiceEnabled = true;
                Voice voice;
                voice = VoiceManager.getInstance().getVoice("kevin");
                if (voice != null)
                {
                    voice.allocate();
                    voice.speak("Preparing.");
                    voice.deallocate();
                }
            }
        }
        catch (Throwable e)
        {
            // Also reached if allocating or speaking fails, not only when the class is missing,
            // because any Throwable from the block lands here.
            voiceEnabled = false;
            Toolkit.getDefaultToolkit().beep();
        }
        
        try
        {
            // No separator is added to java.io.tmpdir, so the property must end with one for
            // temp.wsdl to be placed inside the directory.
            String WSDLFullPath = System.getProperty("java.io.tmpdir");
            WSDLFullPath += "temp.wsdl";

            //save wsdl content to file.
            File f = new File(WSDLFullPath);
            // The WSDL is written to disk because both the generator and WsdlParser read it by
            // path. It is deleted only after buildNewJavaFile has parsed it.
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(wsdlContent);
            fos.close();
            
            //read extra data.
            ExtraDataReader extraData = new ExtraDataReader(extraDataXmlByteArray);
            
            //get package name:
            String packageName = extraData.getPackageName();
            // Generated sources go into <package>.<service>; for example, package "com.a" with
            // service "calc" gives "com.a.calc", which maps to the folder com\a\calc under tmpdir.
            String ifacePackageName = packageName + "." + extraData.getServiceName();
            
            //create wsdl2java process.
            WSDL2Java wsdl2Java = WSDL2JavaFactory.newWSDL2Java();
            // Sources are generated under tmpdir from the WSDL file saved above, into the
            // interface package just built, which is the folder the compile step and implFullPath
            // point at.
            wsdl2Java.setCompilerIO(new FileCompilerIO(System.getProperty("java.io.tmpdir")));
            wsdl2Java.setEndpoint(new Endpoint(WSDLFullPath));
            wsdl2Java.setOutputBackends("java-impl");
            wsdl2Java.setIfacesPackage(ifacePackageName);
            
            //start process.
            wsdl2Java.process();

            // compile java        
            String compilationTarget = System.getProperty("java.io.tmpdir") + "" + extraData.getPackageName().replace('.', '\\') + "\\" + extraData.getServiceName();
            // compile writes both classes and java.log into <target>\bin, so that folder must
            // exist before the first compile; mkdirs simply returns false when it already exists.
            File binDir = new File(compilationTarget + "\\" + "bin");
            binDir.mkdirs();
            
            //first compilation
            compile(new File(compilationTarget));

            String implFileName = ifacePackageName.replace('.', '\\');
            String implFullPath = System.getProperty("java.io.tmpdir") + "/" + implFileName + "/"
                    + extraData.getServiceName() + "Impl.java";
            // Runs after the first compile, so the generated sources are known to compile before
            // the Impl file is rewritten. The WSDL file is still needed here and is deleted only
            // afterwards.
            buildNewJavaFile(WSDLFullPath, implFullPath, extraData);
            
            //delete original wsdl
            f.delete();
            
            //create new package.xml file
            String packageXMLFullPath = buildPackageXmlFile(extraData);

            // The second compile picks up the rewritten Impl source and package.xml's effects; bin
            // is made sure to exist again before it.
            binDir = new File(compilationTarget +"\\" + "bin");
            binDir.mkdirs();
            //second compilation
            compile(new File(compilationTarget));
            
            // The <service>Impl.xmap in the source folder is moved under bin into the compiled
            // package folder as mg.xmap. Any earlier mg.xmap is deleted first because
            // File.renameTo does not reliably replace an existing file on every platform. compile
            // skips .xmap files, so this file never reaches javac.
            f = new File(compilationTarget +"\\" + extraData.getServiceName() + "Impl.xmap");
                File destFile = new File(compilationTarget +"\\" + "bin" + "\\" + extraData.getPackageName().replace('.', '\\') + "\\" + extraData.getServiceName() + "\\mg.xmap");
            destFile.delete();
            f.renameTo(destFile);
            
            // Command line for the package tool; all 25 slots, 0 to 24, are filled below.
            String[] args = new String[25];
            
            args[0] = "-p";
            args[1] = extraData.getServiceName();
            args[2] = "--classpath";
            args[3] = compilationTarget + "\\" + "bin";
            args[4] = "--sourcepath";
            args[5] = System.getProperty("java.io.tmpdir") + "\\";
            args[6] = "-n";
            args[7] = extraData.getServiceName();
            args[8] = "-u";
            args[9] = "/" + extraData.getServiceName() + "/";
            args[10] = "-c";
            // The implementation class is <package>.<service>.<Service>Impl with the first letter
            // upper-cased; service "calc" in "com.a" gives com.a.calc.CalcImpl. An empty service
            // name makes substring(0,1) throw.
            args[11] = extraData.getPackageName() + "." + extraData.getServiceName() +
                    "." + (extraData.getServiceName().substring(0,1).toUpperCase().concat(extraData.getServiceName().substring(1)))
                    + "Impl";
			args[12] = "--protocol";
            args[13] = extraData.getSoapProtocol();
			args[14] = "--attachment-type";
            args[15] = extraData.getAttachmentsType();
			args[16] = "--soap-binding-style";
            // The binding encoding has the form style/encoding: "rpc/encoded" gives style "rpc"
            // from before the '/' and encoding "encoded" from after it. Without a '/', indexOf is
            // -1 and substring(0,-1) throws, which ends up as a "General Error".
            args[17] = extraData.getBindingEncoding().substring(0, extraData.getBindingEncoding().indexOf('/'));
			args[18] = "--soap-encoding-style";
            args[19] = extraData.getBindingEncoding().substring(extraData.getBindingEncoding().indexOf('/') + 1);
            args[20] = "--dd";
            args[21] = packageXMLFullPath;
            args[22] = "--output";
            // The jar is named after the service and placed in the configured jar folder; the
            // deploy step below uses the same path.
            args[23] = extraData.getJarLocation() + "\\" + extraData.getServiceName() + ".jar";
            args[24] = "--force";
            
            CmdPackageTool.main(args);

            // When deployment is not requested, the method stops here with the jar built and
            // returns an empty string instead of an address.
            if (!extraData.isDeploy())
            {
                return "";
            }
            
            if (voiceEnabled)
            {
                Voice voice;
                voice = VoiceManager.getInstance().getVoice("kevin");
                if (voice != null)
                {
                    voice.allocate();
                    // Only the host part of the server address is spoken, without the scheme, port
                    // or path.
                    String host = ExtractHostname(extraData.getSsjAddress());
                    voice.speak("Deploying to: "+host);
                    voice.deallocate();
                }
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
            }
            
            // stderr and the security manager are replaced only while the deploy tool runs, and
            // the finally block puts both back even when it throws. The tool's error output goes
            // to the stream held in SSJSecurityManager.os.
            PrintStream oldErr = System.err;
            PrintStream newErr = new PrintStream(SSJSecurityManager.os); 
            System.setErr(newErr);			
            SecurityManager security = System.getSecurityManager();
            // The previous manager, which may be null, is kept so the finally block can reinstate
            // it.
            System.setSecurityManager(new SSJSecurityManager());
            try
            {
                String deployArgs[]=new String[10];
                deployArgs[0] = "--deploy";
                deployArgs[1] = "--target";
                deployArgs[2] = extraData.getSsjAddress();
                deployArgs[3] = "-j";
                deployArgs[4] = extraData.getJarLocation()+ "\\" + extraData.getServiceName() + ".jar";
                deployArgs[5] = "--username";
                deployArgs[6] = extraData.getSsjUser();
                deployArgs[7] = "--password";
                deployArgs[8] = extraData.getSsjPassword();
                deployArgs[9] = "--redeploy";
                
                CmdDeployTool.main(deployArgs);
            }
            catch (SecurityException x)
            {
                if (voiceEnabled)
                {
                    Voice voice;
                    voice = VoiceManager.getInstance().getVoice("kevin");
                    if (voice != null)
                    {
                        voice.allocate();
                        voice.speak("Deployment failed");
                        voice.deallocate();
                    }
                }
                // Rethrown after speaking so the outer catch turns it into a "Problem with deploy"
                // MgSSJException; the finally block restores stderr and the security manager
                // before that.
                throw x;
            }	
            finally
            {
                System.setErr(oldErr);
                System.setSecurityManager(security);
            }            
            //return address
            if(extraData.getSsjAddress().endsWith("/"))
            {
                return extraData.getSsjAddress() + extraData.getServiceName() + "/";
            }
            else
            {
                return extraData.getSsjAddress() + "/" + extraData.getServiceName() + "/";
            }
        }
        catch (SAXException e)
        {
            throw new MgSSJException("Problem in SAX parser:" + e);
        }
        catch (SecurityException e)
        {
            throw new MgSSJException("Problem with deploy:" + e.getMessage());
        }
        catch (WSDL2JavaException e)
        {
            throw new MgSSJException("Problem occurred in the WSDL2Java process:" + e);
        }
        catch (MalformedURLException e)
        {
            throw new MgSSJException("WSDL URL format or WSDL URL protocol is not valid:" + e);
        }
        catch (FileNotFoundException e)
        {
            throw new MgSSJException("Resource from jar file not found:" + e);
        }
        catch (InterruptedException e)
        {
            throw new MgSSJException("Problem with running build script:" + e);
        }
        catch (ParserConfigurationException e)
        {
            throw new MgSSJException("Problem with DOM parser:" + e);
        }
        catch (TransformerException e)
        {
            throw new MgSSJException("Problem with building new package.xml file:" + e);
        }
        catch (IOException e)
        {
            throw new MgSSJException("IOError:" + e);
        }
        catch (MgSSJException e)
        {
            // Rethrown as is so that compile's message is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            // Catches runtime failures not listed above, such as index errors caused by malformed
            // values in the extra data.
            throw new MgSSJException("General Error:" + e);
        }
    }

    /**
     * Loads package_template.xml relative to this class's package, fills in attributes on the
     * first package, service-instance, user, processing and service-endpoint elements, writes
     * package.xml to tmpdir and returns its absolute path. Every one of those elements and
     * attributes must exist in the template: a missing one gives null from item(0) or
     * getNamedItem, and then a NullPointerException.
     */
    private String buildPackageXmlFile(ExtraDataReader data) throws ParserConfigurationException, SAXException, IOException, TransformerException 
    {
    	String packageFullPath = data.getPackageName().replace('.', '\\');

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = dbf.newDocumentBuilder().parse(this.getClass().getResourceAsStream("package_template.xml"));
        
        NodeList nl;
        Node n;
        NamedNodeMap nnm;

        //update package name and name space.
        nl = doc.getElementsByTagName("package");
        n = nl.item(0);
        nnm = n.getAttributes();
        n = nnm.getNamedItem("name");
        n.setNodeValue(data.getServiceName());
        n = nnm.getNamedItem("xmlns:ns0");
        n.setNodeValue("http://systinet.com/wsdl/" + data.getServiceName() + "/" + packageFullPath);
        n = nnm.getNamedItem("xmlns:tns");
        n.setNodeValue("http://" + data.getServiceName() + "/" + packageFullPath);
        n = nnm.getNamedItem("targetNamespace");
        n.setNodeValue("http://" + data.getServiceName() + "/" + packageFullPath);
        
        //update service name
        nl = doc.getElementsByTagName("service-instance");
        n = nl.item(0);
        nnm = n.getAttributes();
        n = nnm.getNamedItem("name");
        n.setNodeValue(data.getServiceName() + "Instance");
        n = nnm.getNamedItem("implementation-class");
        // Built exactly like the -c argument to the package tool, so both name the same Impl
        // class.
        n.setNodeValue(data.getPackageName() + "." + data.getServiceName() + "." + 
        		(data.getServiceName().substring(0,1).toUpperCase().concat(data.getServiceName().substring(1))) + "Impl");

        nl = doc.getElementsByTagName("user");
        n = nl.item(0);
        nnm = n.getAttributes();
        n = nnm.getNamedItem("applicationName"); 
        n.setNodeValue(data.getApplicationName());
        
        //update processing
        nl = doc.getElementsByTagName("processing");
        n = nl.item(0);
        nnm = n.getAttributes();
        n = nnm.getNamedItem("name");
        n.setNodeValue(data.getServiceName() + "Processing");

        //update service endpoint
        nl = doc.getElementsByTagName("service-endpoint");
        n = nl.item(0);
        nnm = n.getAttributes();
        n = nnm.getNamedItem("name");
        n.setNodeValue(data.getServiceName());
        n = nnm.getNamedItem("path");
        n.setNodeValue("/" + data.getServiceName() + "/");
        n = nnm.getNamedItem("processing");
        // These tns: references must match the names set on processing and service-instance above;
        // all of them come from the same service name.
        n.setNodeValue("tns:" + data.getServiceName() + "Processing");
        n = nnm.getNamedItem("service-instance");
        n.setNodeValue("tns:" + data.getServiceName() + "Instance");

        //write package.xml to file-system.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource xmlSource = new DOMSource(doc);
        // Same tmpdir concatenation as temp.wsdl, so each build overwrites the previous
        // package.xml.
        File f = new File(System.getProperty("java.io.tmpdir") + "package.xml");
        FileOutputStream fos = new FileOutputStream(f);
        transformer.transform(xmlSource, new StreamResult(fos));
        fos.close();
        
        return f.getAbsolutePath();
    }

    /**
     * Passes every regular file found directly in jbScr to javac, except paths containing ".xmap"
     * or ".log"; output goes to jbScr\bin and the classpath is the current JVM's. Compiler
     * messages go to bin\java.log because stderr is redirected until the finally block. A nonzero
     * result or any throwable becomes MgSSJException "Problem with Compile".
     */
    public void compile(File jbScr) throws Exception
    {
        String classPath = System.getProperty("java.class.path");
        File[] files = jbScr.listFiles();
        String[] args = new String[4 + files.length-2];
        args[0] = "-d";
        args[1] = jbScr.getAbsolutePath() + "\\" + "bin";
        args[2] = "-classpath";
        args[3] = classPath;

        //Hold the compiler errors.
        PrintStream bos = new PrintStream(new FileOutputStream(jbScr + "\\bin\\java.log"));
        // Saved before the redirect so the finally block can restore the console stream.
        PrintStream screenErr = System.err;
        System.setErr(bos);
		
        // Written into java.log, because stderr already points there.
        System.err.println("Compilng ...");
        
        // cnt counts the accepted files. For a skipped entry it is decremented and then
        // incremented, so it stays put and the next source reuses the slot. Example: [A.java,
        // X.xmap, B.java] fills args[4] and args[5].
        int cnt = 0;
        for (int i=0;i<files.length;i++)
        {
            if ((files[i].getAbsolutePath().indexOf(".xmap") == -1) && (files[i].getAbsolutePath().indexOf(".log") == -1) && !files[i].isDirectory())
            {
                args[4 + cnt] = files[i].getAbsolutePath();
            }
            else
            {
                cnt--;
            }
            cnt++;
        }
        
        try
        {
            // javac's in-process entry point; a result of 0 means success. A nonzero result and
            // any other failure end with the same message, so callers cannot tell them apart.
            int returnValue = Main.compile(args);
            bos.close();
            if (returnValue > 0)
            {
                throw new MgSSJException("Problem with Compile");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new MgSSJException("Problem with Compile");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            throw new MgSSJException("Problem with Compile");
        }
        finally
        {
            System.setErr(screenErr);
        }
    }
    
    /**
     * Test entry point. It reads the WSDL file and the extra-data XML named by the first two
     * arguments, or two fixed files when no arguments are given, and prints what buildJar returns.
     */
    public static void main(String[] args) throws Exception
    {
        Wsdl2JavaImpl test = new Wsdl2JavaImpl();
 
        if (args.length == 0)
        {
                String[] temp = 
                {
                        "D:\\aki4.wsdl",
                        "D:\\WS_BLDR_aki4.XML"
                };
                args = temp;
        }
        
        byte[] wsdlBuffer = new byte[(int)new File(args[0]).length()];
        FileInputStream fis = new FileInputStream(args[0]);
        fis.read(wsdlBuffer);
        fis.close();
        
        byte[] xmlBuffer = new byte[(int)new File(args[1]).length()];
        fis = new FileInputStream(args[1]);
        fis.read(xmlBuffer);
        fis.close();

        
        String ret = test.buildJar(wsdlBuffer, xmlBuffer);
        System.out.println("return value:  "+ret);        
    }

}
