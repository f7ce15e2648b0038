package com.obtaren.msms.common.compression;

import java.io.IOException;

public interface ICompressionProcessor
{
	/**
	 * The processor will decide what chars to produce, it can return the same char or produce more chars.
	 * In case of buffering the processor will read some chars from the stream, this means that the processor will parse
	 * the last chars of the stream and will throw an iOException when more stream is not available
	 * This might be a problem to the opposite entity that call read and read when more bytes are available
	 * To handle these problems the processor can amit an empty array or zer number of bytes and mark an isFinished method
	 * so the opposite entity can stop reading from stream because processor is finished and get the eof by using managers close method, by something else..
	 */
	abstract int read(char[] cbuf, int off, int len) throws IOException, CompressionProcessException;

	/**
	 * True once read will give no more chars; CompressedSAXReader then closes the processor and
	 * takes the next. A read of 0 or less while not finished is handed to the caller.
	 */
	abstract boolean isFinished();
	
	/**
	 * The shared InputSource is closed by CompressedSAXReader after the processors, not here.
	 */
	public abstract void close() throws IOException;
}
