/*
 * Checked error raised when a processor cannot find or read expected content.
 */
package com.obtaren.msms.common.compression;

public class CompressionProcessException extends Exception
{
	public CompressionProcessException(String msg)
	{
		super(msg);
	}
}
