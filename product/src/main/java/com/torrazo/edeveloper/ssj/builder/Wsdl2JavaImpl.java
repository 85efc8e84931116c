/*
 * Turns a WSDL document and a service description into a deployable service jar. buildJar writes
 * the WSDL to the temp directory and runs WSDL2Java to generate Java sources under
 * package.service. It then compiles them, rebuilds the generated Impl class through
 * buildNewJavaFile, compiles again, fills a package.xml from a template and runs CmdPackageTool to
 * write the jar. When the description asks for deployment, it runs CmdDeployTool with stderr and
 * the security manager swapped and returns the service URL; otherwise it returns an empty string.
 * Every step uses the temp directory and paths derived from the package and service names, so the
 * order of the steps matters.
 */
package com.torrazo.edeveloper.ssj.builder;

import com.idoox.wasp.tools.deployment.deploytool.CmdDeployTool;
import com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.tools.javac.Main;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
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
import org.xml.sax.SAXException;

public class Wsdl2JavaImpl
{
	private static String ExtractHostname(String ServerAddress)
	{
		// "http://host:port/path/" gives "host"; the port and the path are optional.
		String HostnamePort = ServerAddress.replaceFirst("^[^/]*//", "").split("/")[0];
		// Cuts at the last colon, so "host:8080" gives "host", and a name without a colon is
		// returned whole.
		return HostnamePort.lastIndexOf(':') < 0 ? HostnamePort : HostnamePort.substring(0 ,HostnamePort.lastIndexOf(':'));
	}


	/**
	 * Rebuilds the generated Impl source at javaFile in this order: the prefix read from the file,
	 * then an init method, then each operation the reader returns, then the suffix. The reader and
	 * the writer share the path, so the generated file is replaced by the rebuilt one.
	 */
	public void buildNewJavaFile(String wsdlFile, String javaFile , ExtraDataReader extraDataReader) throws Exception
	{
		//Read the current data file (generated from wsdl2java)
		//and the new wsdl file for data on ports, parameters etc.
		WsdlParser wsdlParser = new WsdlParser(wsdlFile);
		JavaReader javaReader = new JavaReader(javaFile,wsdlParser, extraDataReader);

		JavaWriter javaWriter = new JavaWriter(javaFile, extraDataReader);

		//write the prefix of the original generated file.
		javaWriter.writePrefix(javaReader.getPrefix());

		//write the requested init method
		javaWriter.writeInit();

		//For each operation in the java file
		Operation currOper = javaReader.getNextOperation();
		// The loop ends when getNextOperation returns null; a file with no operations gets only
		// the prefix, init and suffix.
		while (currOper !=null)
		{
			//write the operation.
			javaWriter.addOperation(currOper);
			//move on to next operation
			currOper = javaReader.getNextOperation();
		}

		//write the Suffix of the original java generated file
		javaWriter.writeln(javaReader.getSuffix());

		//flush the new java file to the disk
		javaWriter.writeToFile();

	}

	/**
	 * Returns the deployed service URL, or "" when no deploy is requested; each checked failure is
	 * rethrown as MgSSJException with a message naming the stage.
	 */
	public String buildJar(byte[] wsdlFileData, byte [] extraFileData) throws MgSSJException

	{
		// Set only when the speech library loaded; it is used below to choose between speaking and
		// beeping.
		boolean voice = false; 

		try
		{	 
			VoiceManager voiceManager ;
			Voice helloVoice ;

			// Speech is optional. Any Throwable from it, including a class that cannot be loaded,
			// is swallowed, only beeps and turns speech off for the rest of the build.
			try
			{
				if(VoiceManager.class.getClass() != null) 
				{
					voice = true ;

					voiceManager = VoiceManager.getInstance();

					helloVoice = voiceManager.getVoice("kevin");

					if(helloVoice != null)
					{
						helloVoice.allocate(); 
						helloVoice.speak("Preparing.");
						helloVoice.deallocate();
					}
				}
			}

			catch(Throwable th)
			{
				voice = false;
				Toolkit.getDefaultToolkit().beep() ;
			}

			// Ends in a separator, so that names are joined to it directly.
			String outputDirectory = System.getProperty("java.io.tmpdir") + File.separator;
			// WSDL2Java and WsdlParser both read the WSDL from this path, so the file is deleted
			// only after buildNewJavaFile has run.
			String wsdlFile = outputDirectory + "temp.wsdl";

			//save the wsdl data to a local temp file.
			File wsdlRef = new File(wsdlFile);
			FileOutputStream os = new FileOutputStream(wsdlRef);
			os.write(wsdlFileData);
			os.close();

			// Read the Extra data file.
			ExtraDataReader extraDataReader = new ExtraDataReader(extraFileData);


			//Execute the Wsdl2Java tool 
			String packageName = extraDataReader.getPackageName();
			// Interfaces go into package.service: package "com.acme" and service "orders" give
			// "com.acme.orders", and targetDir below is the matching directory
			// tmp/com/acme/orders.
			packageName = packageName + "." + extraDataReader.getServiceName();

			WSDL2Java wsdl2Java = WSDL2JavaFactory.newWSDL2Java();
			wsdl2Java.setCompilerIO(new FileCompilerIO(outputDirectory));
			wsdl2Java.setEndpoint(new Endpoint(wsdlFile));
			wsdl2Java.setOutputBackends("java-impl");
			wsdl2Java.setIfacesPackage(packageName);
			wsdl2Java.process();

			//compile the java file
			String targetDir = outputDirectory + extraDataReader.getPackageName().replace('.',File.separatorChar) + File.separator + extraDataReader.getServiceName();	
			// bin has to exist before compile, which opens bin/java.log and writes the classes
			// there through -d.
			new File(targetDir + File.separator + "bin").mkdirs();

			// The first compile covers the freshly generated sources.
			compile(new File(targetDir));

			//build a new java impl file from the generated one
			String newPackageName = packageName.replace('.',File.separatorChar);
			// The Impl file name capitalises the service's first letter, so "orders" gives
			// OrdersImpl.java in the package directory; an empty service name throws here.
			buildNewJavaFile(wsdlFile, outputDirectory + "/" + newPackageName + "/" + extraDataReader.getServiceName().substring(0, 1).toUpperCase().concat(extraDataReader.getServiceName().substring(1)) + "Impl.java", extraDataReader);

			//Delete the temp wsdl file
			wsdlRef.delete();

			//create package.xml file.
			String deployDesc = buildPackageXmlFile(extraDataReader);

			//compile the new java file.
			new File(targetDir + File.separator + "bin").mkdirs();
			// The second compile picks up the rewritten Impl source.
			compile(new File(targetDir));

			//Move the xmap const file into the bin package directory as mg.xmap
			File xmapFile = new File(targetDir + File.separator + extraDataReader.getServiceName() + "Impl.xmap");
			File mgXmapFile = new File(targetDir + File.separator + "bin" + File.separator + extraDataReader.getPackageName().replace('.',File.separatorChar) + File.separator + extraDataReader.getServiceName() + File.separator + "mg.xmap");
			// The old target is removed first, because renameTo does not replace an existing file
			// on every platform.
			mgXmapFile.delete();
			xmapFile.renameTo(mgXmapFile);

			// Arguments for CmdPackageTool, set as option and value pairs plus --force at the end;
			// all 25 slots are filled.
			String[] packageLine = new String[25];

			packageLine[0] = "-p";
			packageLine[1] = extraDataReader.getServiceName();
			packageLine[2] = "--classpath";
			packageLine[3] = targetDir + File.separator + "bin";  

			packageLine[4] = "--sourcepath";
			packageLine[5] = outputDirectory;
			packageLine[6] = "-n";
			packageLine[7] = extraDataReader.getServiceName();
			packageLine[8] = "-u";
			packageLine[9] = "/" + extraDataReader.getServiceName() + "/";
			packageLine[10] = "-c";
			// The same class name as the rebuilt source file, fully qualified, e.g.
			// com.acme.orders.OrdersImpl.
			packageLine[11] = extraDataReader.getPackageName() + "." + extraDataReader.getServiceName() + "." + extraDataReader.getServiceName().substring(0, 1).toUpperCase().concat(extraDataReader.getServiceName().substring(1) ) + "Impl";

			packageLine[12] = "--protocol";
			packageLine[13] = extraDataReader.getSoapProtocol();
			packageLine[14] = "--attachment-type";
			packageLine[15] = extraDataReader.getAttachmentsType();
			packageLine[16] = "--soap-binding-style";
			// The binding encoding is split at its first slash: "rpc/encoded" gives the style
			// "rpc" and the encoding "encoded". A value without a slash throws
			// StringIndexOutOfBoundsException, which is reported as a general error.
			packageLine[17] = extraDataReader.getBindingEncoding().substring(0,extraDataReader.getBindingEncoding().indexOf('/'));
			packageLine[18] = "--soap-encoding-style";
			packageLine[19] = extraDataReader.getBindingEncoding().substring(extraDataReader.getBindingEncoding().indexOf('/')+1);  
			packageLine[20] = "--dd";
			packageLine[21] = deployDesc;
			packageLine[22] = "--output";
			// The jar path built here is the same path that CmdDeployTool uploads below.
			packageLine[23] = extraDataReader.getJarLocation() + File.separator + extraDataReader.getServiceName() + ".jar";
			packageLine[24] = "--force";

			File	binLogFile= new File(targetDir + File.separator + "bin" + File.separator + "java.log");
			File	outputLogFile= new File(outputDirectory + "java.log");	

			// Moves the compiler log out of the bin classpath directory into the temp directory
			// while the package tool runs, and moves it back once packaging returns.
			outputLogFile.delete();
			binLogFile.renameTo(outputLogFile);

			//package the jar file
			CmdPackageTool.main(packageLine);

			outputLogFile.renameTo(binLogFile);

			// Without deploy the jar is the only output, and the return value is empty.
			if(!extraDataReader.isDeploy())
			{
				return("");
			}
			

			if(voice)
			{
				voiceManager = VoiceManager.getInstance();

				helloVoice = voiceManager.getVoice("kevin");

				if(helloVoice != null)
				{
					helloVoice.allocate(); 
					helloVoice.speak("Deploying to: " + ExtractHostname(extraDataReader.getSsjAddress()));
					helloVoice.deallocate();
				}
			}

			else
			{
				Toolkit.getDefaultToolkit().beep() ;
			}

			// stderr and the security manager are swapped before the deploy tool runs. The finally
			// block puts both back whether the deploy succeeds or throws. SSJSecurityManager.os
			// receives the tool's error output.
			PrintStream stdErrBackup = System.err;
			System.setErr(new PrintStream(SSJSecurityManager.os));

			SecurityManager smBackup = System.getSecurityManager();
			System.setSecurityManager(new SSJSecurityManager());

			try 
			{
				String[] line = new String[10] ;

				line[0] = "--deploy" ;
				line[1] = "--target" ;
				line[2] = extraDataReader.getSsjAddress() ;
				line[3] = "-j" ;
				line[4] = extraDataReader.getJarLocation() + File.separator + extraDataReader.getServiceName() + ".jar" ;
				line[5] = "--username" ;
				line[6] = extraDataReader.getSsjUser() ;
				line[7] = "--password" ;
				line[8] = extraDataReader.getSsjPassword() ;
				line[9] = "--redeploy" ;

				CmdDeployTool.main(line);
			}

			catch(SecurityException e)
			{
				if(voice)
				{
					voiceManager = VoiceManager.getInstance();

					helloVoice = voiceManager.getVoice("kevin");

					if(helloVoice != null)
					{
						helloVoice.allocate(); 
						helloVoice.speak("Deployment failed");
						helloVoice.deallocate();
					}
				}
				// Rethrown so that the outer handler wraps it as a deploy problem.
				throw e;
			}

			finally
			{
				System.setErr(stdErrBackup);
				System.setSecurityManager(smBackup);
			}

			if (extraDataReader.getSsjAddress().endsWith("/"))
			{
			  return(extraDataReader.getSsjAddress() + extraDataReader.getServiceName() + "/");
			}
			
			else
			{
				return(extraDataReader.getSsjAddress() + "/" + extraDataReader.getServiceName() + "/");
			}
		}

		catch (SAXException e)
		{
			throw new MgSSJException ("Problem in SAX parser:" + e);
		}

		catch(SecurityException e)
		{
			throw new MgSSJException("Problem with deploy:" + e.getMessage());
		}

		catch(WSDL2JavaException e)
		{
			throw new MgSSJException("Problem occurred in the WSDL2Java process:" + e );
		}
		catch (MalformedURLException e)
		{
			// MalformedURLException and FileNotFoundException are subclasses of IOException, so
			// they have to be caught before the IOException clause to keep their own messages.
			throw new MgSSJException ("WSDL URL format or WSDL URL protocol is not valid:" + e);
		}

		catch(FileNotFoundException e)
		{
			throw new MgSSJException ("Resource from jar file not found:" + e);
		}
		catch (InterruptedException e)
		{
			throw new MgSSJException("Problem with running build script:" + e );
		}

		catch (ParserConfigurationException e)
		{
			throw new MgSSJException("Problem with DOM parser:" +e );
		}

		catch(TransformerException  e)
		{
			throw new MgSSJException("Problem with building new package.xml file:" + e);
		}

		catch(IOException e)
		{
			throw new MgSSJException("IOError:" + e);
		}

		catch(MgSSJException e)
		{
			// Passes compile's own failures through unchanged instead of wrapping them as a
			// general error.
			throw e;
		}

		catch(Exception e)
		{
			throw new MgSSJException("General Error:" +e);
		}
	}

	/**
	 * Fills the classpath resource package_template.xml with names derived from the service,
	 * writes it to tmp/package.xml and returns that absolute path for the packager's --dd option.
	 * Each element taken is the first with its tag. Each attribute set here must already exist in
	 * the template, since a null from getNamedItem would fail on setNodeValue.
	 */
	private String buildPackageXmlFile(ExtraDataReader extraDataReader) throws ParserConfigurationException, SAXException, IOException,TransformerException
	{
		// Dots become backslashes, e.g. "com.acme" gives "com\acme", and that form goes into the
		// namespace values below.
		String packageName =  extraDataReader.getPackageName().replace('.','\\');


		// create a DocumentBuilderFactory
		DocumentBuilderFactory factory =
			com.idoox.xml.DocumentBuilderFactory.newInstance();

		// create a DocumentBuilder that satisfies the factory's settings.
		DocumentBuilder parser = factory.newDocumentBuilder();

		// parse the template file to get a Document object
		InputStream	xmlFile = getClass().getResourceAsStream("package_template.xml");
		Document	d = parser.parse(xmlFile);

		//set the package attributes
		Node		packageElement = d.getElementsByTagName("package").item(0);
		NamedNodeMap	nodeMap = packageElement.getAttributes();
		Node	node;

		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName());

		node = nodeMap.getNamedItem("xmlns:ns0");
		node.setNodeValue("http://systinet.com/wsdl/" + extraDataReader.getServiceName()  + "/" + packageName);

		node = nodeMap.getNamedItem("xmlns:tns");
		node.setNodeValue("http://" + extraDataReader.getServiceName()  + "/" + packageName);

		node = nodeMap.getNamedItem("targetNamespace");
		node.setNodeValue("http://" + extraDataReader.getServiceName()  + "/" + packageName);

		Node		serviceInstanceElement = d.getElementsByTagName("service-instance").item(0);

		nodeMap = serviceInstanceElement.getAttributes();

		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName() + "Instance");

		node = nodeMap.getNamedItem("implementation-class");
		// Must equal the class passed to the packager with -c.
		node.setNodeValue(extraDataReader.getPackageName() + "." + extraDataReader.getServiceName() + "." + extraDataReader.getServiceName().substring(0, 1).toUpperCase().concat(extraDataReader.getServiceName().substring(1) ) + "Impl");

		Node		userElement = d.getElementsByTagName("user").item(0);

		nodeMap = userElement.getAttributes();

		node = nodeMap.getNamedItem("applicationName");
		node.setNodeValue(extraDataReader.getApplicationName());

		Node processingElement = d.getElementsByTagName("processing").item(0);

		nodeMap = processingElement.getAttributes();
		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName() + "Processing");

		Node serviceEndPointElement = d.getElementsByTagName("service-endpoint").item(0);

		nodeMap = serviceEndPointElement.getAttributes();

		node = nodeMap.getNamedItem("name");
		node.setNodeValue(extraDataReader.getServiceName());

		node = nodeMap.getNamedItem("path");
		node.setNodeValue("/"+ extraDataReader.getServiceName() +"/");

		node = nodeMap.getNamedItem("processing");
		// Refers to the processing and instance names set above; tns is bound to the same value as
		// targetNamespace.
		node.setNodeValue("tns:" + extraDataReader.getServiceName() + "Processing");

		node = nodeMap.getNamedItem("service-instance");
		node.setNodeValue("tns:" + extraDataReader.getServiceName() + "Instance");

		// Use a Transformer for output
		//----------------------------
		TransformerFactory xformFactory = TransformerFactory.newInstance();
		Transformer idTransform = xformFactory.newTransformer();
		Source input = new DOMSource(d);

		File newXml = new File(System.getProperty("java.io.tmpdir") + File.separator + "package.xml");
		FileOutputStream	outputStream = new FileOutputStream(newXml);

		Result output = new StreamResult(outputStream);
		idTransform.transform(input, output);
		outputStream.close();
		// The path is fixed, so each build overwrites the previous file.
		return newXml.getAbsolutePath();
	}

	/**
	 * Compiles each source file directly in srcDirectory with javac into srcDirectory/bin, using
	 * this JVM's classpath, and sends compiler output to bin/java.log. A nonzero result, an
	 * exception or an Error from the compiler all end as MgSSJException("Problem with Compile"),
	 * and System.err is restored in every case.
	 */
	public void compile(File srcDirectory) throws Exception
	{
		String classPath = System.getProperty("java.class.path");
		File[]	filesList = srcDirectory.listFiles();

		// Four option slots plus one per listed entry, less two. The loop fills slots only for the
		// entries it keeps, so the skipped entries must number exactly two for every slot to be
		// set and none to overflow.
		String[] args = new String[4 + filesList.length-2];
		args[0] = "-d";
		args[1] = srcDirectory.getAbsolutePath() + File.separator + "bin";
		args[2] = "-classpath";
		args[3] = classPath;

		PrintStream errorPrintStream = new PrintStream(new FileOutputStream(srcDirectory + File.separator + "bin" + File.separator + "java.log"));
		// Compiler output goes to bin/java.log through System.err, which is put back once the
		// compiler is done.
		PrintStream screenErr = System.err;
		System.setErr(errorPrintStream);
		System.err.println("Compilng ...");

		// i walks the listing and j the next free slot after the options; a skipped entry steps j
		// back so the next kept file takes that slot. For [A.java, Impl.xmap, bin, B.java], A goes
		// to args[4] and B to args[5] of a six-slot array.
		for (int i=0,j=0; i < filesList.length; i++,j++)
		{
			if (filesList[i].getAbsolutePath().indexOf(".xmap") != -1 || filesList[i].getAbsolutePath().indexOf(".log") != -1 || filesList[i].isDirectory()) 
			{
				j--; //ensure that const file won't compile
			}

			else
				args[j+4] = filesList[i].getAbsolutePath();
		}

		try
		{
			int res = Main.compile(args);
			errorPrintStream.close();
			// javac returns 0 on success. The exception thrown here is caught by the clause below
			// and replaced by one with the same message.
			if (res > 0)
			{
				throw new MgSSJException("Problem with Compile");
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
			throw new MgSSJException("Problem with Compile");

		}

		//catch for Errors thrown from the compiler.
		catch (java.lang.Throwable e)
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
	 * Command-line entry point: reads the WSDL and the extra data files named by the two
	 * arguments, using fixed default paths when none are given, and prints buildJar's result.
	 */
	public static void main(String[] args) throws Exception
	{
		Wsdl2JavaImpl javaBuilder = new Wsdl2JavaImpl();
		
		if(args.length ==0)
		{
			args = new String[2];
			args[0] = "D:\\aki4.wsdl";
			args[1] = "D:\\WS_BLDR_aki4.XML";
		}
			
		//read wsdl file into buffer.
		byte[] wsdlBuf = new byte[(int)new File(args[0]).length()];
		FileInputStream  fis = new FileInputStream(args[0]);
		fis.read(wsdlBuf);
		fis.close();
		
		byte[] extraBuf = new byte[(int)new File(args[1]).length()];
		fis = new FileInputStream(args[1]);
		fis.read(extraBuf);
		fis.close();
		
		String ret = javaBuilder.buildJar(wsdlBuf,extraBuf);
		System.out.println("return value:  " +  ret);
	}
	
}
