/*
 * Consumes the stream up to and including a given pattern and then emits a fixed substitute text
 * in its place. The first read does the removal and fails with CompressionProcessException if the
 * stream ends first. Later reads hand out the substitute and return 0 once it is used up, which is
 * also when isFinished turns true.
 */
package com.obtaren.msms.common.compression;

import java.io.IOException;

import org.apache.log4j.Logger;

/*
 * Remove pattern.
 * If pattern is not found throw an exception so the com does'nt remove good data (raw xml).
 */
public class ReplaceProcessor implements ICompressionProcessor
{
	private InputSource stream = null;
	/**
	 * Held as an InputSource buffer so that its read position tracks how much of the substitute
	 * has been emitted.
	 */
	private InputSource.Buffer substitute;
	private boolean isPatternRemoved = false;
	private StateMachine stateMachine = null;
	/**
	 * Chunk size for the removal scan, shared by all instances.
	 */
	static int bufferSize = 32;
	
	static Logger logger = Logger.getLogger(ReplaceProcessor.class);
		
	public ReplaceProcessor(InputSource stream, String pattern, String substitute)
	{
		this.stream = stream;
		
		this.substitute = stream.new Buffer(substitute.toCharArray());
		
		stateMachine = StateMachine.createStateMachineForContainsPattern(pattern);
	}

	/**
	 * Reads chunks and feeds every char to the state machine until it accepts; chars before the
	 * pattern and the pattern itself are dropped. For example, with the 26-char compressed opening
	 * at the start of a 32-char read, acceptance comes at index 25 and the 6 chars after it are
	 * pushed back.
	 */
	private boolean removePattern() throws IOException
	{
		StateMachine.STATE_TYPE state = StateMachine.STATE_TYPE.START_STATE;
		
		char[] buffer = new char[bufferSize];
		
		int total = 0;
		int i = 0;
		int lastConsumed = 0;
		
		while(state != StateMachine.STATE_TYPE.ACCEPTING_STATE)
		{
			total = stream.read(buffer);
			
			if (total <= 0)
			{
				logger.error("Failed to read more bytes from stream. n:" + total);
				return false;
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug("Read bytes from stream. n:" + total);
			}
			
			for(i = 0; i < total; i++)
			{
				state = stateMachine.transition(buffer[i]);
				
				if (state == StateMachine.STATE_TYPE.ACCEPTING_STATE)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Reach the finite state - break.");
					}
					
					break;
				}
				
				// This check only logs; it does not change what is removed.
				if (stateMachine.getNumberOfCharsConsumed() <= lastConsumed)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("There are some bytes till pattern - may be a problem.");
					}
				
					lastConsumed = stateMachine.getNumberOfCharsConsumed();
				}
			}					
		}
		
		// Only the part of the last chunk that follows the accepting char goes back to the stream.
		stream.pushBack(buffer,i+1, total-i-1);
		
		return true;
	}

	@Override
	public int read(char[] data, int offset, int length)
			throws IOException, CompressionProcessException
	{
		if (! isPatternRemoved)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Remove the pattern.");
			}
			
			isPatternRemoved = removePattern();
			
			if (! isPatternRemoved)
				throw new CompressionProcessException("Failed to remove pattern.");
		}
		
		if (! substitute.isMoreToRead())
		{
		    if (logger.isDebugEnabled())
            {
                logger.debug("Nothing more to read - return 0.");
            }
		    
			return 0;
		}
		
		int n = substitute.read(data, offset, length);
		
		if (logger.isDebugEnabled())
        {
            logger.debug("Return chars to caller. n:" + n);
        }
		
		return n;
	}

	@Override
	public void close() throws IOException {}

	@Override
	public boolean isFinished()
	{	    
		return ! substitute.isMoreToRead();
	}
}
