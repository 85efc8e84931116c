package com.torrazo.xpa.axis2.provider;

public class ServiceGenerator 
{
	public String buildJar(byte[] wsdlContent){
		return "TODO";
	}
}
