package com.torrazo.edeveloper.ssj.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Takes the Java source files (*.java) of a folder, as SsjClientHelper.compileWsdl lists them.
 */
public class JavaFileFilter implements FileFilter
{
	public boolean accept(File file)
	{
		return file.isFile() && file.getName().endsWith(".java");
	}
}
