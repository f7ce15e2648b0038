/*
 * Passes through the text that comes before a pattern and stops there, leaving the pattern and
 * everything after it in the shared source for the next processor. Each read scans what it got
 * with a state machine that is reset on every call. Text before a full or partial match goes to
 * the caller, and the rest is pushed back. A partial match at the very start of a read is settled
 * by handlePartialPattern, which reads ahead to decide whether that prefix is the pattern or
 * ordinary text. isFinished turns true once the pattern is found.
 */
package com.obtaren.msms.common.compression;

import java.io.IOException;

import org.apache.log4j.Logger;

/*
 * Passes the chars of the stream through until the pattern is reached.
 * The pattern itself is pushed back to the stream for the next processor.
 */
public class TillPatternReachedProcessor implements ICompressionProcessor
{
    private InputSource stream;
    
	private StateMachine stateMachine = null;
	
	static int bufferSize = 32;
	
	private boolean isFinished = false;
	
	Logger logger = Logger.getLogger(TillPatternReachedProcessor.class);
	
	
	public TillPatternReachedProcessor(InputSource stream, String pattern)
	{
		
		this.stream = stream;
		
		stateMachine = StateMachine.createStateMachineForContainsPattern(pattern);
	}
	
	@Override
	public int read(char[] data, int offset, int length) throws IOException, CompressionProcessException
	{
		// After the pattern has been found, every call returns 0 so the reader moves on to the
		// next processor.
		if (isFinished)
			return 0;
			
		int n = stream.read(data, offset, length);
		
		// Zero or -1 from the source is passed up unchanged, and the processor stays unfinished.
		if (n <= 0)
		{
		    logger.error("Read returned illegal number of bytes. n:" + n);
		    
			return n;
		}
		
		stateMachine.reset();
		StateMachine.STATE_TYPE state = null;
		
		int i = 0;
		
		for(i = 0; i < n; i++)
		{
			state = stateMachine.transition(data[offset+i]);
			
			if (state == StateMachine.STATE_TYPE.ACCEPTING_STATE)
			{
			    if (logger.isDebugEnabled())
                {
                    logger.debug("Reach finite state - break.");
                }
			    
				isFinished  = true;
				// Counting the accepting char makes i the number of chars scanned, so i minus the
				// pattern length is the amount of text before the pattern.
				i++;
				break;
			}
		}
		
		// Example: "abc" plus a 26-char pattern plus "de", read as 31 chars, accepts at index 28.
		// i becomes 29 and consumed is 26, so 3 chars are returned and 28 pushed back. When the
		// read ends in a partial match, consumed is the length of that match instead.
		int numberBytesNotInThePattern = i - stateMachine.getNumberOfCharsConsumed(); 
		
		if (numberBytesNotInThePattern > 0)
		{
			// The pushback covers the pattern or partial match and everything after it.
			stream.pushBack(data, offset + numberBytesNotInThePattern, n -numberBytesNotInThePattern);
			
			if (logger.isDebugEnabled())
            {
                logger.debug("There are bytes to return. return-to-caller:" + numberBytesNotInThePattern);
            }
			
			return numberBytesNotInThePattern; //return some of the bytes we got - skip partial pattern 
		}
		
		//Now nunberBytesNotInThePattern must be zero - the pattern starts at the first bytes in the buffer
		if (state == StateMachine.STATE_TYPE.ACCEPTING_STATE)
		{
		    if (logger.isDebugEnabled())
            {
                logger.debug("no bytes to return to caller - return 0.");
            }
		    
			// The pattern begins the data, so all n chars go back and 0 is returned with
			// isFinished already set.
			stream.pushBack(data, offset, n);
			
			return 0;
		}
		
		// Here the read ended part-way through a match with nothing before it, e.g. only "<comp"
		// when the compressed opening is the pattern. The return value says how many of those
		// chars are plain text.
		numberBytesNotInThePattern = handlePartialPattern(n);
		
		//Need to push back data.
		stream.pushBack(data, offset+numberBytesNotInThePattern, n- numberBytesNotInThePattern);
		
		// Zero means the look-ahead completed the pattern. The pushback just above runs after
		// handlePartialPattern's own pushback, so these chars land in front and stream order is
		// kept.
		if (numberBytesNotInThePattern == 0)
		{
		    isFinished = true;
		}		
		
		return numberBytesNotInThePattern;
	}

	/**
	 * Continues the state machine from where read left it, reading chunks and saving all of them
	 * for pushback. A char that advances the match adds nothing to the count. A char that breaks
	 * the match adds the chars it discarded plus one; for example, 5 matched chars followed by a
	 * restart at the pattern's first char adds 5. Reading goes on until acceptance or a nonzero
	 * count, which is clamped to maxToReturn. End of stream raises CompressionProcessException.
	 */
	private int handlePartialPattern(int maxToReturn) throws IOException, CompressionProcessException
	{
	    if (logger.isDebugEnabled())
	    {
	        logger.debug("handle partial pattern.");
	    }
	    
		StringBuilder dataToReturnToStream = new StringBuilder();
		char[] buffer = new char[bufferSize];
		
		StateMachine.STATE_TYPE state = StateMachine.STATE_TYPE.INTERNAL_STATE;
		int numberCharsNotInPattern = 0;
		
		while (state != StateMachine.STATE_TYPE.ACCEPTING_STATE && numberCharsNotInPattern == 0)
		{
			int n = stream.read(buffer);
			
			if (n <= 0)
			{
			    logger.error("Read returned illegal number of bytes - throw IO. n=" + n);
			    
			    throw new CompressionProcessException("Failed to read more bytes from stream.");
			}
		
			if (logger.isDebugEnabled())
			{
			    logger.debug("Read returned n:" + n);
			}
			
			// Every char read is kept so that it can be returned to the stream whatever the
			// outcome.
			dataToReturnToStream.append(buffer,0,n);
			
			int prevNumberOfCharsConsumed = stateMachine.getNumberOfCharsConsumed();
			
			for(int i = 0; i < n; i++)
			{
				state = stateMachine.transition(buffer[i]);
				
				if (state == StateMachine.STATE_TYPE.ACCEPTING_STATE)
				{
				    if (logger.isDebugEnabled())
	                {
	                    logger.debug("Reach finite state during partial - break.");
	                }
				    
					break;
				}
				
				int numberOfCharsConsumed = stateMachine.getNumberOfCharsConsumed(); 
				numberCharsNotInPattern += prevNumberOfCharsConsumed - numberOfCharsConsumed + 1;
				
				if (logger.isDebugEnabled())
				{
					logger.debug("New number of chars not in the pattern: " + numberCharsNotInPattern );
				}
				
				prevNumberOfCharsConsumed = numberOfCharsConsumed;
				
								
				if (numberCharsNotInPattern >= maxToReturn)
				{
				    if (numberCharsNotInPattern > maxToReturn)
				    {
				        numberCharsNotInPattern = maxToReturn;
				    }
					
					break;
				}
			}
		}
		
		if (logger.isDebugEnabled())
        {
            logger.debug("There are byte to return to caller. n:" + numberCharsNotInPattern);
        }
	
		// Pushing back before returning lets the caller's later pushback of its own prefix land
		// ahead of this look-ahead.
		char[] dataToReturnAsArray = dataToReturnToStream.toString().toCharArray();
		
		//Need to push back data.
		stream.pushBack(dataToReturnAsArray, 0, dataToReturnAsArray.length);
		
		return numberCharsNotInPattern;
	}

	@Override
	public void close() throws IOException {}

	@Override
	public boolean isFinished()
	{
		return isFinished;
	}
}
