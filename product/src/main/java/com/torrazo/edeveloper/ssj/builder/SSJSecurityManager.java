package com.torrazo.edeveloper.ssj.builder;

import java.io.ByteArrayOutputStream;
import java.security.Permission;

/**
 * Installed by Wsdl2JavaImpl while the deploy tool runs, with System.err pointed at os. It lets
 * everything through, but turns System.exit into a SecurityException whose message is what the
 * tool wrote.
 */
public class SSJSecurityManager extends SecurityManager
{
	public static ByteArrayOutputStream os = new ByteArrayOutputStream();

	@Override
	public void checkPermission(Permission perm)
	{
	}

	@Override
	public void checkPermission(Permission perm, Object context)
	{
	}

	@Override
	public void checkExit(int status)
	{
		String message = os.toString().trim();
		os.reset();
		throw new SecurityException(message);
	}
}
