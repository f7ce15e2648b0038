/*
 * Rewrites a character stream so that a compressed return element comes out as a plain return
 * element, by running a fixed chain of processors over one shared InputSource. The constructor
 * queues the processors in order: pass text through up to the compressed element's opening text,
 * swap that opening for "<return>", uncompress the content, swap the closing text for "</return>",
 * then pipe the rest. read drains the current processor and moves to the next one only when the
 * current one reports finished. Because of this, whatever one processor pushes back is the first
 * thing the next one reads.
 */
package com.obtaren.msms.common.compression;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * Reader that replaces the compressed return element of the stream with an uncompressed return element.
 * The input is handled by a chain of processors, each one used until it is finished.
 */
public class CompressedSAXReader extends Reader
{
    /**
     * The single source that every processor reads from and pushes back into; closing it closes
     * the wrapped reader.
     */
    private InputSource stream;

	private List<ICompressionProcessor> processors = new LinkedList<ICompressionProcessor>();
	/**
	 * Processor currently being drained; it is null before the first read and between processors.
	 */
	private ICompressionProcessor processor = null;
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
	    try{
    	    while(processor != null || ! processors.isEmpty())
    		{
    			if (processor == null)
    				processor = processors.remove(0);
    			
    			if (logger.isDebugEnabled())
                {
                    logger.debug("read called - processor index" + (5-processors.size()));
                }
    			
    			// A positive count goes straight to the caller; zero or -1 means this processor
    			// has nothing to give right now.
    			int n = processor.read(cbuf, off, len);
    			
    			if (n > 0)
    			{
    			    if (logger.isDebugEnabled())
    			    {
    			        logger.debug("Data returned from CompressedSAXREader:" + new String(cbuf, off, n));
    			    }
    			    return n;
    			}	
    			
    			// A finished processor is closed, with any close error ignored, and dropped so
    			// that the next loop pass takes the next one from the list.
    			if (processor.isFinished())
    			{
    			    if (logger.isDebugEnabled())
                    {
                        logger.debug("processor finished - close it and switch to new processor.");
                    }
    			    
    			    try{
    					processor.close();
    				}catch(Exception ex){}
    				
    				processor = null;
    			}
    			else
    			{
    				// An unfinished processor that returns zero or -1 ends this call with that
    				// value. This is how end of stream reaches the caller once PipeProcessor is
    				// current, since it never reports finished.
    				if (n <= 0)
    				{
    				    logger.error("read failed - retgurned negetive number - return it.");
    					return n;
    				}
    			}
    		}
    		
    	    logger.error("No more processors - throw IO exception");
    	    
    		throw new IOException("No more bytes.");
	    }
        catch (CompressionProcessException e)
        {
            logger.error("Caught a Compression exception - throw IOException,",e);
            
            // Reader.read may only throw IOException, so the processor error is rethrown as one,
            // keeping only its message.
            throw new IOException(e.getMessage());
        }
	}


	@Override
	public void close() throws IOException
	{
	    // Processors still queued mean the chain stopped early; each is closed, then the current
	    // one, then the shared source.
	    if (! processors.isEmpty())
	        logger.warn("Not all processors used - probably the compressed element was not found. numProcessorsLeft:" + processors.size());
	    
		for (ICompressionProcessor processor : processors)
		{
			processor.close();
		}
		if (this.processor != null)
			this.processor.close();
		
		stream.close();
	}
	
	/**
	 * The first char of each opening pattern must not recur within it, otherwise StateMachine
	 * rejects the pattern when the processors are built.
	 */
	static final String COMPRESSION_ELEMENT = "<compressed_return value=\"";
	static final String RETURN_ELEMENT = "<return>";
	
	static final String CLOSED_COMPRESSION_ELEMENT = "\"/>";
	static final String CLOSED_RETURN_ELEMENT = "</return>";
	
	static Logger logger = Logger.getLogger(CompressedSAXReader.class);
	
	public CompressedSAXReader(Reader reader)
	{
        this.stream = new InputSource(reader);
        
		processors.add(new TillPatternReachedProcessor(stream, COMPRESSION_ELEMENT));
		
		processors.add(new ReplaceProcessor(stream, COMPRESSION_ELEMENT, RETURN_ELEMENT));
		
		processors.add(new UncompressProcessor(stream));
		
		processors.add(new ReplaceProcessor(stream, CLOSED_COMPRESSION_ELEMENT, CLOSED_RETURN_ELEMENT));
		
		processors.add(new PipeProcessor(stream));
	}
}
