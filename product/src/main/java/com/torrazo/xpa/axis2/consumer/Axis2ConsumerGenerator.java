/*
 * Builds a client jar from a WSDL by running Axis2's WSDL2Java into a Wsdl2JavaOutput subfolder of
 * the destination, then running the default target of the Ant build.xml it generates, and finally
 * copying the first file found in build/lib up into the destination folder. isConfiguredProperly
 * checks beforehand that AXIS2_HOME and ANT_HOME each hold a lib folder with a matching jar. Each
 * step that fails stores its own text in errorMessage and rethrows. On success, jarFilePath holds
 * the copied jar; subclasses append WSDL2Java options through getWsdl2JavaOptions.
 */
package com.torrazo.xpa.axis2.consumer;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.axis2.wsdl.WSDL2Java;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class Axis2ConsumerGenerator {
	private String jarFilePath;
	private String errorMessage;
	
	public boolean isConfiguredProperly(){
		boolean isConfigured = true;
		// AXIS2_HOME is checked first, so when both variables are wrong only its message is
		// reported.
		if(!Axis2ConsumerGenerator.isValid("AXIS2_HOME", "axis2*.jar")){
			this.errorMessage = "The environment variable \"AXIS2_HOME\" must be defined properly";
			isConfigured = false;
		}
		else if(!Axis2ConsumerGenerator.isValid("ANT_HOME", "ant*.jar")){
			this.errorMessage = "The environment variable \"ANT_HOME\" must be defined properly";
			isConfigured = false;
		}
		return isConfigured;
	}
	
	private static boolean isValid(String envVarName, String fileNameToSearch){
		boolean isValid = false;
		String envVarValue = System.getenv(envVarName);
		if(envVarValue != null){
			// For example, AXIS2_HOME=/opt/axis2 is valid when /opt/axis2/lib holds a file whose
			// name starts with axis2 and ends with .jar.
			File libFolder = new File(envVarValue, "lib");
			if(libFolder.exists()){
				FileFilter fileFilter = new WildcardFileFilter(fileNameToSearch);
				File[] files = libFolder.listFiles(fileFilter);
				isValid = (files.length > 0);
			}		
		}
		return isValid;
	}
		
	public boolean generateJarFromWSDL(String wsdlURL, String destinationFolderPath){
		// The assert runs only when assertions are enabled with -ea; otherwise the configuration
		// is not checked here.
		assert isConfiguredProperly();
		
		boolean sucessful = true;
		// Cleared so the catch block below can tell whether a helper has already recorded a more
		// specific message.
		this.errorMessage = "";
		try{
			// The destination is concatenated directly, so it must end with a separator:
			// "/tmp/out/" gives "/tmp/out/Wsdl2JavaOutput/".
			String wsdl2JavaOutputPath = destinationFolderPath + "Wsdl2JavaOutput" + File.separator;

			if(this.compileWSDLToJava(wsdlURL, wsdl2JavaOutputPath)){
				if(this.compileJavaSourceToJar(wsdl2JavaOutputPath)){
					String jarFileFolderPath = wsdl2JavaOutputPath + "build" + File.separator + "lib" + File.separator;
					// Which entry comes first depends on File.list, whose order is not guaranteed.
					String jarFileName = findFirstFileName(jarFileFolderPath);
					String sourceJarFilePath = jarFileFolderPath + jarFileName;
					String destinationJarFilePath = destinationFolderPath + jarFileName;
					
					this.copyFile(sourceJarFilePath, destinationJarFilePath);
					this.jarFilePath = destinationJarFilePath;
				}
			}
		}
		catch(Exception e){
			sucessful = false;
			// A message set by copyFile, compileWSDLToJava or compileJavaSourceToJar wins over the
			// generic exception text.
			if(this.errorMessage.isEmpty()){
				this.errorMessage = getExceptionMessage(e);
			}
		}
		return sucessful;
	}
	
	private void copyFile(String sourceFilePath, String destFilePath) throws Exception{
		File sourceFile = new File(sourceFilePath);
		File destFile = new File(destFilePath);
		
		try{	
			FileUtils.copyFile(sourceFile, destFile);
		}
		catch (Exception e) {
			this.errorMessage = String.format("Failed to copy file from %s to %s", sourceFilePath, destFilePath);
			throw e;
		}
	}
	
	private String findFirstFileName(String folderPath){
		File jardir = new File(folderPath);
		String[] filesList = jardir.list();
		return filesList[0];
	}
	
	public String getJarFilePath(){
		return this.jarFilePath;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	private boolean compileWSDLToJava(String wsdlURL, String destinationPath) throws Exception{
		boolean successful = false;
		
		try{
			// The arguments select the WSDL source (-uri), ADB data binding (-d adb) and the
			// output folder (-o); subclass options are appended after them.
			String wsdl2JavaArgs[] = new String[]{ "-uri", wsdlURL, "-d", "adb", "-o", destinationPath };
			WSDL2Java.main(Stream.concat(Arrays.stream(wsdl2JavaArgs), Arrays.stream(getWsdl2JavaOptions())).toArray(String[]::new));
			successful = true;		
		}
		catch (Exception e) {
			this.errorMessage = String.format("Failed to generate java source code using apache axis2 : %s", getExceptionMessage(e));
			throw e;
		}
		return successful;
	}

	/**
	 * Further WSDL2Java options; a client needs none.
	 */
	protected String[] getWsdl2JavaOptions(){
		return new String[0];
	}

	private boolean compileJavaSourceToJar(String wsdl2JavaOutputPath) throws Exception{
		boolean successful = false;
		
		File buildFile = new File(wsdl2JavaOutputPath + File.separator + "build.xml");
		
		try{
			Project p = new Project();
			// Ant needs ant.file set and init called before the helper parses the build file, so
			// that the build file's location resolves.
			p.setUserProperty("ant.file", buildFile.getAbsolutePath());
			p.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			p.addReference("ant.projectHelper", helper);
			helper.parse(p, buildFile);
			p.executeTarget(p.getDefaultTarget());
			successful = true;
		}
		catch(Exception e){
			this.errorMessage = String.format("Failed to compile jar file from java source code from \"%s\"", getExceptionMessage(e));
			throw e;
		}
		
		return successful;
	}
	
	private String getExceptionMessage(Exception exception){
		// Joins the message with the cause's message when there is a cause, giving "outer :
		// inner".
		String message = 
			exception.getCause() != null ? 
				String.format("%s : %s", exception.getMessage(), exception.getCause().getMessage()) : 
				exception.getMessage();
					
		return message;
	}
	
}
