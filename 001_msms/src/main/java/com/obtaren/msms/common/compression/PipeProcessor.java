/*
 * Last processor of the chain; it passes the shared source through unchanged.
 */
package com.obtaren.msms.common.compression;

import java.io.IOException;

/*
 * Passes the rest of the stream through unchanged.
 */
public class PipeProcessor implements ICompressionProcessor
{

    InputSource stream;

    public PipeProcessor(InputSource stream)
    {
        this.stream = stream;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException,
            CompressionProcessException
    {
        return stream.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException
    {
        
    }

    @Override
    public boolean isFinished()
    {
        // It never reports finished, so the reader keeps using it and passes its zero or -1 on to
        // the caller unchanged.
        return false;
    }

}
