/*
 * Static helpers for building a web service client: reading or replacing one entry of a jar,
 * generating Java sources from a WSDL with WASP's WSDL2Java and compiling them with javac, and
 * running WASP's package tool. Each failure the methods detect is reported as a HelperException
 * whose code names the failed step and whose message is usually the cause's full stack trace.
 * putJarEntry rebuilds the jar through a temporary copy using WriteContentsToJarOutputStream,
 * while getJarEntry reads one entry into memory. compileWsdl redirects System.err into a log file
 * in the given temp folder for the generate-and-compile run and restores it before returning or
 * throwing its own HelperExceptions.
 */
package com.torrazo.edeveloper.ssj.utils;

import com.idoox.wasp.tools.wsdl2java.WSDL2JavaImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;
import org.idoox.wasp.tools.wsdl2java.WSDL2Java;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaFactory;

public class SsjClientHelper 
{
/**
 * Inner, non-static class, so every throw site first creates a throwaway SsjClientHelper as the
 * enclosing instance via new SsjClientHelper().new HelperException(...).
 */
class HelperException extends Exception
{
	
	/**
	 * One of the codes below, telling the caller which step failed.
	 */
	private int _code;
	public HelperException(int code,String message)
	{
		super(message);
		_code = code;
	}
	public int getCode()
	{
		return _code;
	}
}

/**
 * Codes stored in HelperException; each method maps its failures onto one or more of them.
 */
private static final int JAR_NOT_FOUND=1;
private static final int JAR_CORRUPTED=2;
private static final int ENTRY_NOT_FOUND=3;
private static final int JAVA_NOT_INIT=4;
private static final int PARSE_FAILED=7;
private static final int JAR_NOT_CREATED=11;
private static final int JAR_NOT_UPDATED=16;

/**
 * Replaces entryName inside the jar with content, or adds it if absent. The jar is rebuilt as
 * jarName + "_temp.jar" with every other entry copied in order and the new entry written last,
 * then moved over the original, so a replaced entry ends up at the end of the jar.
 */
public static void putJarEntry(String jarName, String entryName, byte[] content) throws Exception	
{
	try {
	File jarFile = new File(jarName);
	JarFile jf = new JarFile(jarFile);
	
	File tempFile = new File(jarName + "_temp.jar");
	JarOutputStream jos = new 	JarOutputStream(new FileOutputStream(tempFile));
	// copy all entries except the one being replaced
	Enumeration jfenum = jf.entries();
	while (jfenum.hasMoreElements()) {
	    // The copy keeps the old entry's recorded sizes, and a stale compressed size would make
	    // finishing the recompressed entry fail with a ZipException. Skipping entryName here also
	    // avoids writing the same name twice, which ZipOutputStream rejects.
	    ZipEntry ze = new ZipEntry((ZipEntry) jfenum.nextElement());
	    ze.setCompressedSize(-1); // the entry is compressed again, maybe to another size
	    if (!ze.getName().equals(entryName)) {
	    	WriteContentsToJarOutputStream(jf.getInputStream(ze), jos, ze);
	    }
	}
	
	ZipEntry ze = new ZipEntry(entryName);
	
	WriteContentsToJarOutputStream(
			new ByteArrayInputStream(content),
			jos, ze);
	
	// Closing jos finishes the last entry and the zip directory; jf is closed before the move so
	// the original file is not held open while it is replaced.
	jos.close();
	jf.close();
	// The temp file replaces the original in one step. If that fails, the original stays, the
	// temp file is removed and JAR_NOT_UPDATED is thrown.
	try { java.nio.file.Files.move(tempFile.toPath(), jarFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
	catch (IOException moveFailed)
	{
		tempFile.delete();
		// HelperException is not an IOException, so this one skips the catch below and reaches the
		// caller unchanged.
		throw(new SsjClientHelper().new HelperException(JAR_NOT_UPDATED,"The jar file can not be updated"));
	}
	}
	catch(IOException e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
        sw.flush();
        // A missing jar (NoSuchFileException on Java 17, a ZipException containing "cannot find
        // the" on older JDKs) maps to JAR_NOT_FOUND and anything else to JAR_CORRUPTED. The stack
        // trace text becomes the exception message.
        if (e instanceof java.nio.file.NoSuchFileException || e.getMessage().indexOf("cannot find the")!=-1)
        	throw(new SsjClientHelper().new HelperException(JAR_NOT_FOUND, sw.toString()));
        else
        	throw(new SsjClientHelper().new HelperException(JAR_CORRUPTED, sw.toString()));
	}
	
}

/**
 * Copies one byte at a time and closes the input. IO errors are printed and thrown.
 */
static void WriteContentsToJarOutputStream (InputStream in, JarOutputStream jos,ZipEntry ze) throws IOException
{
	int i;
    try
	{
    	// The entry is left open here; the next putNextEntry or closing the stream finishes it.
    	jos.putNextEntry(ze);
    	while ((i = in.read()) != -1)
	    {
		   jos.write(i);
		   jos.flush();
	  	}
   		in.close();
	}catch (IOException ie){ie.printStackTrace(); throw ie;}
}

/**
 * Reads one entry fully into memory. The length comes from the entry's recorded size, cast to int,
 * and the loop keeps reading until that many bytes are in the buffer, since one read may return
 * fewer.
 */
public static byte[] getJarEntry(String jarName, String entryName) throws Exception
{	
	JarFile jar;
	try{
	jar = new JarFile(new File(jarName));
	ZipEntry je = jar.getEntry(entryName);
	if (je==null)
	{
		// Not an IOException, so it bypasses the catch below and reaches the caller as
		// ENTRY_NOT_FOUND.
		throw(new SsjClientHelper().new HelperException(ENTRY_NOT_FOUND, "Entry not found"));
	}
	int length = (int)je.getSize();
	byte[] buffer = new byte[length];
	InputStream is = jar.getInputStream(je);
	int left=length;
	while (left>0)
		left -= is.read(buffer,length-left, left);
	jar.close();
	is.close();	
	return buffer;
	}
	catch(IOException e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
        sw.flush();
        // a missing jar is NoSuchFileException on Java 17; older JDKs gave a ZipException saying so
        if (e instanceof java.nio.file.NoSuchFileException || e.getMessage().indexOf("cannot find the")!=-1)
        	throw(new SsjClientHelper().new HelperException(JAR_NOT_FOUND, sw.toString()));
        else
        	throw(new SsjClientHelper().new HelperException(JAR_CORRUPTED, sw.toString()));
	}
}

/**
 * Generates client sources for wsdlUrl into tempFolder, then compiles the files JavaFileFilter
 * accepts in the package folder against wasp.jar and core_tools.jar from waspHome/lib. Generation
 * errors become PARSE_FAILED, a javac that cannot run becomes JAVA_NOT_INIT, and a nonzero javac
 * result becomes PARSE_FAILED pointing at the log.
 */
public static void compileWsdl(String tempFolder,String wsdlUrl,String packageName,String waspHome , String portName , boolean compileAsClass ) throws Throwable 
{
		
		String outputLogFileName = tempFolder + File.separator + "WSDL2JAVA.log";
		PrintStream errorPrintStream = new PrintStream(new FileOutputStream(outputLogFileName));
		// Until the log is closed, System.err writes to WSDL2JAVA.log in tempFolder, so WSDL2Java
		// and javac messages go there.
		PrintStream screenErr = System.err;
		System.setErr(errorPrintStream);

		try {
			
			String userName = "";
			String password = "";
			String url = "";
			
			// split "user:password@" out of the WSDL location
			int UserInfoIdx = wsdlUrl.indexOf('@');
			if(UserInfoIdx != -1)
			{
				url = wsdlUrl.substring(0, wsdlUrl.lastIndexOf("//")+2);
				url = url.concat(wsdlUrl.substring(UserInfoIdx + 1, wsdlUrl.length()));
				String tmpBuf = wsdlUrl.substring(wsdlUrl.lastIndexOf("//")+2, wsdlUrl.length());
				tmpBuf = tmpBuf.substring(0, tmpBuf.indexOf('@'));
				userName = tmpBuf.substring(0, tmpBuf.indexOf(':'));
				password = tmpBuf.substring(tmpBuf.indexOf(':')+1, tmpBuf.length());
			}
			else
				url = wsdlUrl;
			
			
			WSDL2Java wsdl2Java = WSDL2JavaFactory.newWSDL2Java();
			wsdl2Java.setCompilerIO(new FileCompilerIO(tempFolder));
			wsdl2Java.setEndpoint(new Endpoint(url));
			// Only a non-empty portName is passed on; otherwise no port is set.
			if (portName!=null && portName.length() > 0)
					wsdl2Java.setGeneratedPort(portName);
			((WSDL2JavaImpl) wsdl2Java).setUsername(userName);
			((WSDL2JavaImpl) wsdl2Java).setPassword(password);

			if (compileAsClass)
			   wsdl2Java.setOutputBackends("java-impl");
			else
				wsdl2Java.setOutputBackends("java");
			wsdl2Java.setIfacesPackage(packageName);
			wsdl2Java.setUnwrap(false);
			wsdl2Java.process();
		} 
		catch (Exception e) {
			// The log is closed and System.err restored before throwing, so the redirect does not
			// outlive this call.
			errorPrintStream.close();
			System.setErr(screenErr);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			pw.flush();
            sw.flush();
            throw(new SsjClientHelper().new HelperException(PARSE_FAILED, sw.toString()));
		}

		// Compile generated data
		File srcDirectory = new File(tempFolder + File.separator + packageName.replace('.', File.separatorChar));
		// Generated sources are looked for in the package's folder under tempFolder.
		File[] filesList = srcDirectory.listFiles(new JavaFileFilter());
		// listFiles returns null when the folder does not exist or is not a directory, for example
		// when nothing was generated for packageName.
		if (filesList == null) {
			errorPrintStream.close();
			System.setErr(screenErr);
			throw(new SsjClientHelper().new HelperException(PARSE_FAILED, "No generated sources in \"" + srcDirectory + "\""));
		}

		// For two files the array holds five items: -g, -classpath, the class path,
		// file1, file2.
		String[] args = new String[3 + filesList.length];
		args[0] = "-g";
       args[1] = "-classpath";
       // The jars are joined with File.pathSeparator, e.g. on Unix with waspHome /opt/wasp:
       // /opt/wasp/lib/wasp.jar:/opt/wasp/lib/core_tools.jar.
       args[2] = waspHome + File.separator + "lib" + File.separator + "wasp.jar" + File.pathSeparator + waspHome + File.separator + "lib" + File.separator + "core_tools.jar";
   		for (int i = 0; i < filesList.length; i++){
				args[i+3] = filesList[i].getAbsolutePath();
   		}
		int rc_javac = 0;
		try {
			System.err.println("Compiling ...");
			// javac runs inside this JVM, so its diagnostics go to the redirected System.err and
			// thus into the log; a return code of 0 means success.
			rc_javac = com.sun.tools.javac.Main.compile(args);
		}catch (Exception e) {
			e.printStackTrace(errorPrintStream);
			System.setErr(screenErr);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			pw.flush();
	        sw.flush();
	        throw(new SsjClientHelper().new HelperException(JAVA_NOT_INIT,sw.toString()));
		}catch (Throwable e) {
			e.printStackTrace(errorPrintStream);
			errorPrintStream.close();
			System.setErr(screenErr);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			pw.flush();
			sw.flush();
			throw(new SsjClientHelper().new HelperException(JAVA_NOT_INIT,sw.toString()));
		}
		
		System.err.println("Done");
		errorPrintStream.close();
		System.setErr(screenErr);
		// The compile errors themselves are not in the exception message; the caller gets only the
		// log file's path.
		if (rc_javac!=0)
			throw(new SsjClientHelper().new HelperException(PARSE_FAILED,"\nJava compilation error(s) written into \"" + outputLogFileName+"\""));
}

/**
 * args is the package tool's command line with arguments separated by "$$", e.g. "a$$b$$c" becomes
 * {"a", "b", "c"}; split takes a regex, hence the escaped dollars. Any Throwable from the tool
 * becomes JAR_NOT_CREATED.
 */
public static void makePackage(String args) throws Exception
{
		try 
		{
			
			String [] Commandline = args.split("\\$\\$");
			com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool.main(Commandline);
		} 
		catch (Throwable e) 
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			pw.flush();
	        sw.flush();
	        throw(new SsjClientHelper().new HelperException(JAR_NOT_CREATED,sw.toString()));
	        
		}

}

/**
 * Empty entry point; running the class does nothing.
 */
public static void main(String[] args) throws Throwable {

}

}
