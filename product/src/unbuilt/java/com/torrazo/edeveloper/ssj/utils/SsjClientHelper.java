package com.torrazo.edeveloper.ssj.utils;

import com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool;
import com.idoox.wasp.tools.wsdl2java.WSDL2JavaImpl;
import com.sun.tools.javac.Main;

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

/**
 * Wrapper on utility used during comilation of web service client part
 *
 */
public class SsjClientHelper
{	
	private static final int JAR_NOT_FOUND = 1;
	private static final int JAR_CORRUPTED = 2;
	private static final int ENTRY_NOT_FOUND = 3;
	private static final int JAVA_NOT_INIT = 4;
	private static final int PARSE_FAILED = 7;
	private static final int JAR_NOT_CREATED = 11;
	private static final int JAR_NOT_UPDATED = 16;
	
	/**
	 * The code lets callers tell a missing jar, a corrupt jar, a missing entry and similar
	 * failures apart.
	 */
	static class HelperException extends Exception
	{
		public int getCode()
		{
			return _code;
		}
		private int _code;
		public HelperException(SsjClientHelper owner, int code, String msg)
		{
			super(msg);
			_code = code;
		}
	}
	/**
	 * Inserts entry into ZIPped archive (rebuilds the archive)
	 * @param jarFullName The jar file
	 * @param entryName entry to insert into jar file 
	 * @param content byte representation of the entry content 
	 * @throws Exception
	 */
	public static void putJarEntry(String jarFullName, String entryName, byte[] content) throws Exception
	{			
		try
		{
            File jfile = new File(jarFullName);            
            JarFile jfsrc = new JarFile(jfile);
            File tfile = File.createTempFile("jar", "_temp.jar", jfile.getAbsoluteFile().getParentFile());
            
            JarOutputStream jo = new JarOutputStream( new FileOutputStream(tfile));
      
            for (Enumeration entries = jfsrc.entries(); entries.hasMoreElements();) 
            {
                ZipEntry ze = new ZipEntry((ZipEntry) entries.nextElement());              
                ze.setCompressedSize(-1); // the entry is compressed again, maybe to another size
                if(!ze.getName().equals(entryName))
                {               	
                	WriteContentsToJarOutputStream(jfsrc.getInputStream(ze), jo, ze);
                }
            }
            byte[] file = content;
            ZipEntry jarEntry = new ZipEntry(entryName);            
            ByteArrayInputStream isMagicProgramDef = new ByteArrayInputStream(file);
            
            WriteContentsToJarOutputStream(isMagicProgramDef, jo, jarEntry);
            
            // Both jars are closed before the move so the original file can be replaced in one step.
            jo.close();
            jfsrc.close();
            try { java.nio.file.Files.move(tfile.toPath(), jfile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
            // If the move failed, the original jar is unchanged and the new contents exist only in
            // the temporary file.
            catch (IOException moveFailed)
            {
                throw new HelperException(new SsjClientHelper(), JAR_NOT_UPDATED, "The jar file can not be updated");
            }
		}
		catch (ZipException zipX)
		{
			StringWriter sw = new StringWriter();
			
    		PrintWriter pw = new PrintWriter(sw, true);
    		
    		zipX.printStackTrace(pw);

    		pw.flush(); 
    		sw.flush();
    		
			// A ZipException whose message contains "cannot find the" maps to JAR_NOT_FOUND; any
			// other maps to JAR_CORRUPTED. Other exceptions propagate unchanged.
			if (zipX.getMessage().indexOf("cannot find the") != -1)
			{
				// JAR not found
				throw new HelperException(new SsjClientHelper(), JAR_NOT_FOUND, sw.toString());
			}
			
			throw new HelperException(new SsjClientHelper(), JAR_CORRUPTED, sw.toString());
		}		
	}	
	
	/// write contents of an already opened InputStream to the opened JarOutputStream
	/// Used by putJarEntry
	/// <param name="contentIS">InputStream to copy contents from</param>
	/// <param name="jarOut">JarOutputStream to copy the contents to</param>
	/// <param name="jarEntry">ZipEntry to be added</param>
	static void WriteContentsToJarOutputStream(InputStream contentIS, JarOutputStream jarOut, ZipEntry jarEntry) throws IOException
	{
		try 
		{
			int len;
			jarOut.putNextEntry(jarEntry);
	        
	        len = contentIS.read();
	        while (len != -1) 
	        {
	          jarOut.write(len);
	          jarOut.flush();
	          len = contentIS.read();
	        }
	        
	        contentIS.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		}          		
	}

	/// <summary>
	/// Reads entry from ZIPped archive
	/// </summary>
	/// <param name="jarFullName">The jar file</param>
	/// <param name="entryName">The entry to read from the jar file</param>
	public static byte[] getJarEntry(String jarFullName, String entryName) throws Exception
	{
		byte[] entryBytes;
		
		try
		{
			JarFile jar =  new JarFile(new File(jarFullName));
			
			ZipEntry entry = jar.getEntry(entryName);
			
			if(entry == null)
			{
				// Entry not found
				throw new HelperException(new SsjClientHelper(), ENTRY_NOT_FOUND, "Entry not found");
			}
			
            int size = (int) entry.getSize();
            
            entryBytes = new byte[size];
            
            InputStream iStream = jar.getInputStream(entry);
      
            int currentOffset = 0;
            int len = size;
            
            // read may return fewer bytes than asked for, so the loop continues until size bytes
            // are filled.
            while (len > 0) 
            {
        		int read = iStream.read(entryBytes, currentOffset, len);
                      		
        		len -= read;
        		
        		currentOffset = size - len;
            }
            
            jar.close();
            
            iStream.close();
		}
		catch (ZipException zipX)
		{
			StringWriter sw = new StringWriter();
			
    		PrintWriter pw = new PrintWriter(sw, true);
    		
    		zipX.printStackTrace(pw);

    		pw.flush(); 
    		sw.flush();
    		
			if (zipX.getMessage().indexOf("cannot find the") != -1)
			{
				// JAR not found
				throw new HelperException(new SsjClientHelper(), JAR_NOT_FOUND, sw.toString());
			}
			
			throw new HelperException(new SsjClientHelper(), JAR_CORRUPTED, sw.toString());
		}
		return entryBytes;
	}
	
	/// <summary>
	/// Generates client interfaces to the Web Service from its WSDL
	/// and compiles them
	/// </summary>	
	public static void compileWsdl(String javaDir, String wsdlUrl, String serviceName, String installDir, boolean isUseSaaj) throws Throwable
	{	
		// Windows separators are used here and below. System.err is switched to this log until it
		// is closed.
		PrintStream printStream = new PrintStream(new FileOutputStream(javaDir + "\\" + "WSDL2JAVA.log"));
		PrintStream screenErr = System.err;
		System.setErr(printStream);
		
		try
		{
			String username = "";
			String password = "";
			String waspJarDir = "";
			int iter = 0;
			String endpointUrl;

			//look for the '@' char in the Url.
			int start = wsdlUrl.indexOf('@');

			//if it exists: remove the user info
			if (start != -1)
			{
				// User info is taken as user:password between the last "//" and the first '@'. It
				// is removed from the endpoint and passed separately. The part before the first
				// ':' is the username and the rest is the password.
				endpointUrl = wsdlUrl.substring(0, wsdlUrl.lastIndexOf("//") + 2).concat(wsdlUrl.substring(start + 1, wsdlUrl.length()));

				//getting the username and password from original Url.
				String tempString = wsdlUrl.substring(wsdlUrl.lastIndexOf("//") + 2, wsdlUrl.length());
				String userCredential = tempString.substring(0, tempString.indexOf('@'));
				username = userCredential.substring(0, userCredential.indexOf(':'));
				password = userCredential.substring(userCredential.indexOf(':') + 1, userCredential.length());
			}
			else
			{
				endpointUrl = wsdlUrl;
			}

			//initialize the compiler.
			WSDL2Java compiler = WSDL2JavaFactory.newWSDL2Java();

			//compile to java files.
			compiler.setCompilerIO(new FileCompilerIO(javaDir));
			//set the WSDL url.
			compiler.setEndpoint(new Endpoint(endpointUrl));

			//if WSDL file needs authentication.
			((WSDL2JavaImpl) compiler).setUsername(username);
			((WSDL2JavaImpl) compiler).setPassword(password);

			//compile the WSDL.
			if (isUseSaaj)
			{
				compiler.setOutputBackends("java-impl");
			}
			else
			{
				compiler.setOutputBackends("java");
			}

			//set the interfaces package.
			compiler.setIfacesPackage(serviceName);
			compiler.setUnwrap(false);
			compiler.process();
		}
		catch (Exception e)
		{
			printStream.close();
			System.setErr(screenErr);
			StringWriter writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer, true);
			e.printStackTrace(pw);
			pw.flush();
			writer.flush();
			throw new HelperException(new SsjClientHelper(), PARSE_FAILED, writer.toString());
		}

		// Collect the generated files for compilation, skipping the .xmap file
		File f = new File(javaDir + "\\" + serviceName);
		File[] fList = f.listFiles();
		// The size allows for the three javac options plus every generated file but one, so
		// exactly one .xmap file is expected.
		String[] jPara = new String[3 + fList.length - 1];
		jPara[0] = "-g";
		jPara[1] = "-classpath";
		jPara[2] = installDir + "\\lib\\wasp.jar;" + installDir + "\\lib\\core_tools.jar";
		int i = 0,	j = 0, rc;
		while (i < fList.length)
		{
			// ignore the files containing ".xmap"
			if (fList[i].getAbsolutePath().indexOf(".xmap") != -1)
			{
				// The decrement cancels the increment below, so the next file fills this slot.
				j--;
			}
			else
			{
				jPara[j + 3] = fList[i].getAbsolutePath();
			}
			i++;
			j++;
		}
		
		try 
		{
			// Compile the users code
			System.err.println("Compiling ...");
			rc = Main.compile(jPara);
		}
		catch(Exception ex)
		{
			ex.printStackTrace(printStream);
			System.setErr(screenErr);
			StringWriter writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer, true);
			ex.printStackTrace(pw);
			pw.flush();
			writer.flush();
			throw new HelperException(new SsjClientHelper(), JAVA_NOT_INIT, writer.toString());
		} 
		catch(Throwable ex)
		{
			ex.printStackTrace(printStream);
			printStream.close();
			System.setErr(screenErr);
			StringWriter writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer, true);			
			ex.printStackTrace(pw);
			pw.flush();
			writer.flush();
			throw new HelperException(new SsjClientHelper(), JAVA_NOT_INIT, writer.toString());
		}		
		System.err.println("Done");
		printStream.close();
		System.setErr(screenErr);
		// A nonzero javac result means compilation errors, written into the log.
		if (rc != 0)
			throw new HelperException(new SsjClientHelper(), PARSE_FAILED, "Java compilation error(s) written into WSDL2JAVA.log");
	}

	/// <summary>
	/// Runs the WASP package tool with the given arguments, separated by "$$"
	/// </summary>
	public static void makePackage(String packageToolArgs)
		throws Exception
	{
		try
		{
			// Arguments are separated by a literal "$$", so "a$$b" becomes {"a", "b"}. Any
			// Throwable is reported as JAR_NOT_CREATED.
			CmdPackageTool.main(packageToolArgs.split("\\$\\$"));
		}
		catch(Throwable ex)
		{
			StringWriter writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer, true);			
			ex.printStackTrace(pw);
			pw.flush();
			writer.flush();
			throw new HelperException(new SsjClientHelper(), JAR_NOT_CREATED, writer.toString());
		}
	}
	
	public static void main(String[] args) throws Throwable 
	{   
	}
}
