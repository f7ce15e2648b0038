/*
 * Wraps a Reader with a pushback store so that processors can return characters they read but did
 * not use. Pushed-back text is kept as a list of buffers with the newest in front. Every read
 * serves that store before touching the reader, so the next consumer sees returned characters in
 * their original stream order. A push back first reuses already-read space in the front buffer
 * before adding a new buffer.
 */
package com.obtaren.msms.common.compression;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * Add possibility to push back data. 
 * This is needed because of the uncompress. 
 * We cannot tell how many chars the caller expects.
 * If n chars were read and were not consumed we have to push them back - read them again from the stream.
 * 
 */
public class InputSource
{
    
	/* We will return the chars that were returned but not consumed, so next read of this 
	 * source will return them and not the characters from the reader*/
	
	private Reader reader = null;
	
	/**
	 * Pushback store; while it holds anything, the underlying reader is not read.
	 */
	private Buffers returnedChars = new InputSource.Buffers();
	
	private static Logger logger = Logger.getLogger(InputSource.class);
	
	public InputSource(Reader reader) 
	{
		this.reader = reader;
	}
	
	public int read(char[] data) throws IOException
	{
		return this.read(data, 0,data.length);
	}
	
	/**
	 * Keeps reading into data from index 0 until at least minChars chars are there, with minChars
	 * capped at data.length. For example, minChars 10 with reads of 6 then 4 returns 10. If a read
	 * yields zero or -1, the partial total is returned, or that value itself if nothing was read
	 * yet.
	 */
	public int read(char[] data, int minChars) throws IOException
	{
		int total = 0;
		
		if (minChars > data.length)
		    minChars = data.length; //bad request
		
		while(total < minChars)
		{
			int n = read(data, total, data.length - total);
			
			if (n <= 0)
			{
				if (total > 0)
					return total;
				else
					return n;
			}
				
			total += n;
		}
		
		return total;
	}
	
	/**
	 * Each call is served either from pushback or from the reader, never both, so it can return
	 * fewer than length chars even when more input exists.
	 */
	public int read(char[] data, int offset, int length) throws IOException
	{
		if (returnedChars.available())
		{
			int n = returnedChars.read(data, offset, length);
			
			if (logger.isDebugEnabled())
				logger.debug("Return data from the retuned-buffer." + new String(data, offset, length));
			
			return n;
		}
		
		return reader.read(data, offset, length);
	}
	
	
	public String dumpPushbackData()
	{
		return returnedChars.toString();
	}
	
	/**
	 * Zero or negative lengths are ignored; otherwise the chars are copied into the store, so the
	 * caller may reuse its array.
	 */
	public void pushBack(char[] data, int offset, int length)
	{
		if (length <= 0)
			return;
		
		if (logger.isDebugEnabled())
		{
		    logger.debug("Return the string to stream:" + new String(data, offset, length));
		}
		
		returnedChars.add(data, offset, length);
	}
	
	/**
	 * One pushed-back chunk: chars before position have been read, and chars from position on are
	 * still pending.
	 */
	class Buffer
	{
		private char[] buffer;
		private int position = 0;
		
		public Buffer(char[] data, int offset, int length)
		{
			this.buffer = Arrays.copyOfRange(data,  offset, offset+length);
			this.position = 0; //next to read
		}
		
		public Buffer(char[] data)
		{
			this(data,0,data.length);
		}
		
		public Buffer(String s)
		{
			buffer = s.toCharArray();
			position = 0; //next to read
		}
		
		/**
		 * Writes data into the already-read slots just before position, last char first, so that
		 * the written text reads back ahead of the pending text. For example, "abcdef" at position
		 * 3 given "xyz" becomes "xyzdef" at position 0. Returns how many trailing chars of data
		 * fit, and zero if nothing has been read yet.
		 */
		public int add(char[] data, int offset, int length)
		{
			if (position == 0)
				return 0;
			
			int numCopied = 0;
			
			while(position > 0 && numCopied < length)
			{
				this.buffer[position-1] = data[offset + length - numCopied - 1];
				position--;
				numCopied++;
			}
			
			return numCopied;
		}
		
		/**
		 * Copies pending chars until length is reached or the buffer runs out, and returns that
		 * count.
		 */
		public int read(char[] data, int offset, int length)
		{
			int total = 0;
			
			for(int i = 0; i < length; i++)
			{
				data[offset +i] = buffer[position];
				position++;
				total++;
				if (! isMoreToRead())
					break;
			}
			
			return total;
		}
		
		public boolean isMoreToRead()
		{
			return position < buffer.length;
		}
		
		@Override
		public String toString()
		{
			return new String(buffer, position, buffer.length - position);
		}
	}
	
	class Buffers
	{
		List<Buffer> buffers = new LinkedList<Buffer>();
		
		/**
		 * Trailing chars that fit into the front buffer's read slots go there. The leading
		 * remainder, length minus n chars, becomes a new front buffer, so the whole pushed text
		 * still comes before older pending text.
		 */
		public void add(char[] data, int offset, int length)
		{
		    int n = addToExistingBuffer(data, offset, length);
		    
		    if (length == n)
		        return;
		    
			buffers.add(0, new Buffer(data, offset, length-n));
		}
		
		public boolean available()
		{
			return !buffers.isEmpty();
		}
		
		public void add(char[] data)
		{
			add(data,0,data.length);
		}
		
		public int read(char[] data)
		{
			return read(data, 0, data.length);
		}
		
		/**
		 * Drains front buffers in order until length is met. The last buffer touched goes back to
		 * the front if it still has pending chars, and exhausted buffers are discarded.
		 */
		public int read(char[] data, int offset, int length)
		{
			int total = 0;
			
			Buffer buffer = null;
			
			while(!buffers.isEmpty() && total < length)
			{
				buffer = buffers.remove(0);
				total += buffer.read(data,offset+total, length - total);
			}
			
			if (buffer != null)
			{
				if (buffer.isMoreToRead())
					buffers.add(0, buffer);
			}
			
			return total;
		}
		
		private int addToExistingBuffer(char[] data, int offset, int length)
		{
			if (buffers.size() == 0)
				return 0;
			
			Buffer buffer = buffers.get(0);
			return buffer.add(data,offset,length);
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			
			for (Buffer buffer : buffers)
			{
				sb.append(buffer.toString());
				sb.append(" ");
			}
			
			return sb.toString();
		}
	}
	
	public void close() throws IOException 
	{
		reader.close();
	}
}
