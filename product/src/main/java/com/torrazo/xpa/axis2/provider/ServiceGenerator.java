package com.torrazo.xpa.axis2.provider;

import java.io.File;
import java.nio.file.Files;

import com.torrazo.xpa.axis2.consumer.Axis2ConsumerGenerator;

/**
 * Builds an Axis2 service archive (.aar) from WSDL bytes the way Axis2ConsumerGenerator builds a
 * client jar: WSDL2Java for the server side with services.xml (ADB), then the generated Ant build.
 */
public class ServiceGenerator extends Axis2ConsumerGenerator
{
	/**
	 * @return the path of the built service archive, or null when generation or the build fails
	 */
	public String buildJar(byte[] wsdlContent){
		try {
			File folder = Files.createTempDirectory("Axis2Service").toFile();
			File wsdlFile = new File(folder, "service.wsdl");
			Files.write(wsdlFile.toPath(), wsdlContent);
			if (generateJarFromWSDL(wsdlFile.getPath(), folder.getPath() + File.separator)) {
				return getJarFilePath();
			}
		} catch (Exception e) {
			// reported as null below
		}
		return null;
	}

	@Override
	protected String[] getWsdl2JavaOptions(){
		return new String[] { "-ss", "-sd" };
	}
}
