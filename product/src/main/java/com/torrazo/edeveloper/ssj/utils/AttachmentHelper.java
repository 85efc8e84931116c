/*
 * Pairs an attachment type string with its content, held as a ByteArrayInputStream that the
 * constructors or setDetails set from a stream or a byte array. getData drains that stream into a
 * new array, so the stream position moves to the end and a second call without a reset returns an
 * empty array. createByteArray does the same chunked copy for any stream passed in.
 */
package com.torrazo.edeveloper.ssj.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentHelper {
	private String Type_;
	private ByteArrayInputStream InputStream_;
	private static final int BUFFER_SIZE = 32000;
/*
 * Constructor gets input stream and type (attachment id)
 */
	public AttachmentHelper( String type , InputStream inputStream)
	{
		Type_ = type;
		// The stream must already be a ByteArrayInputStream, or this cast throws
		// ClassCastException; setDetails has the same rule.
		InputStream_ = (ByteArrayInputStream) inputStream;
	}	
	public AttachmentHelper( String type , byte[] data)
	{
		Type_ = type;
		InputStream_ = new ByteArrayInputStream( data);
	}	
	public boolean setDetails(String type , InputStream inputStream) {
		
		// The result is always true, since nothing is checked.
		boolean returnValue = true;
		
		Type_ = type;
		InputStream_ = (ByteArrayInputStream) inputStream;				
		return returnValue;
	}
	public boolean setDetails(String type , byte[] data) {
		
		boolean returnValue = true;
		
		Type_ = type;
		InputStream_ = new ByteArrayInputStream( data);				
		return returnValue;
	}
	public ByteArrayInputStream getInputputStream() {
		return InputStream_;
	}		
	public String getType() {
		return Type_;
	}
	public byte[] getData() throws IOException{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();		
		int read;
		byte[] byteChunk = new byte[BUFFER_SIZE];
		
		// Reads at most 32000 bytes per pass, so a 70000-byte attachment is copied in three chunks
		// of 32000, 32000 and 6000.
		while ((read = InputStream_.read(byteChunk)) != -1) {			
			byteArrayOutputStream.write(byteChunk, 0, read);
			byteArrayOutputStream.flush();
        }
		return byteArrayOutputStream.toByteArray();
	}
	public static byte[] createByteArray(InputStream inputStream) throws IOException{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();		
		int read;
		byte[] byteChunk = new byte[BUFFER_SIZE];
		
		while ((read = inputStream.read(byteChunk)) != -1) {			
			byteArrayOutputStream.write(byteChunk, 0, read);
			byteArrayOutputStream.flush();
        }
		return byteArrayOutputStream.toByteArray();
	}
}
