/*
 * Turns a run of Base64 text read from an InputSource into decoded characters. fillInflater reads
 * chars into a shared buffer, and Base64Tokenizer cuts them into 4-char groups, skipping 5-char
 * entities and stopping at a closing double quote. The MIME decoder turns those groups into bytes
 * for the Inflater, and read inflates the bytes and decodes them with the default charset. Chars
 * the tokenizer cannot use yet are pushed back to the stream, and the bytes of a split character
 * wait in pendingBytes for the next read. read signals the end by returning 0 and setting
 * isFinished, and close ends the Inflater.
 */
package com.obtaren.msms.common.compression;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

import java.util.Base64;

public class UncompressProcessor implements ICompressionProcessor
{
    private InputSource stream;
    
    static int bufferSize = 32;
    
    /**
     * Shared with the tokenizer through setBuffer, so each stream read overwrites the chars the
     * tokenizer scans.
     */
    private char[] buffer = new char[bufferSize]; 
    
    private Inflater inflater;
    
    private Base64Tokenizer tokenizer = new Base64Tokenizer();
    
    private Base64.Decoder decoder = Base64.getMimeDecoder();
    
    private boolean isFinished = false;
    
    /**
     * REPLACE turns malformed or unmappable bytes into replacement characters instead of making
     * read throw.
     */
    private CharsetDecoder charDecoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    
    // Bytes of a character that was not complete at the end of the previous read.
    private byte[] pendingBytes = new byte[0];
    
    static Logger logger = Logger.getLogger(UncompressProcessor.class);

    public UncompressProcessor(InputSource stream)
    {
        this.stream = stream;
        this.inflater = new Inflater();
    }
    
    @Override
    public int read(char[] data, int offset, int length) throws IOException, CompressionProcessException
    {
        int total = 0;
        
        // Sized to length, so one call inflates at most one byte per requested char.
        byte[] uncompressedData = new byte[length];
        
        try
        {
            while (total < length)
            {
                int n = inflater.inflate(uncompressedData, total , length - total);
                total += n;
                // An empty inflate means the inflater wants more input or has stopped, so another
                // Base64 chunk is fed before retrying.
                if (n == 0)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("No more data in infleter - fill it.");
                    
                    int filled = fillInflater();
                    // fillInflater returns 0 only when the tokenizer has finished and yielded no
                    // group.
                    if (filled == 0)
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("No data to fill the infleter - end processing.");
                        
                        break; //end of input stream
                    }
                }
            }
        }
        catch (DataFormatException e)
        {
            logger.error("Failed to uncompress data." , e);
            throw new CompressionProcessException("Failed to uncompress bytes.");
        }
        
        if (total == 0)
        {
            if (logger.isDebugEnabled())
                logger.debug("Nothing to return to the user - return 0.");
            
            isFinished = true;
            return 0;
        }
        
        // Puts the bytes left over from the previous call first, e.g. the first byte of a two-byte
        // UTF-8 character, so that character is decoded whole.
        ByteBuffer in = ByteBuffer.allocate(pendingBytes.length + total);
        in.put(pendingBytes).put(uncompressedData, 0, total);
        in.flip();
        
        CharBuffer out = CharBuffer.wrap(data, offset, length);
        // With endOfInput false, an incomplete trailing sequence is left unread in the buffer
        // instead of being replaced.
        charDecoder.decode(in, out, false);
        
        // Whatever decode did not consume becomes the prefix for the next read.
        pendingBytes = new byte[in.remaining()];
        in.get(pendingBytes);
        
        // Counts the chars written, which can be 0 while isFinished stays false if every byte is
        // still pending.
        return out.position() - offset; 
    }

    private int fillInflater() throws IOException, CompressionProcessException
    {
        String base64 = null;
        
        // Once the tokenizer has finished, this loop is skipped and base64 stays null.
        while (!tokenizer.isFinished)
        {
            int n = stream.read(buffer, 5);
            // If the stream ends before the tokenizer sees its closing quote, this is reported as
            // an error rather than as end of data.
            if (n <= 0)
            {
                logger.error("Failed to read data from stream.");
                throw new CompressionProcessException("End of the value attributes of the compressed data was not reached.");
            }
            
            tokenizer.setBuffer(buffer, n);
            
            base64 = buildBase64(tokenizer);
            
            if (tokenizer.getUnusedIndex() > -1)
            {
                // Example: with 5 chars read and one full group, the unused index is 4 and the one
                // trailing char goes back to the stream.
                stream.pushBack(buffer, tokenizer.getUnusedIndex(), n - tokenizer.getUnusedIndex());
            }
            
            if (!base64.isEmpty())
                break; // if no data found continue to read from the stream
        }


        if (base64 != null && !base64.isEmpty())
        {
            
            if (logger.isDebugEnabled())
                logger.debug("decode base64 data:" + base64);
            
            // Each 4-char group decodes to at most 3 bytes, which replace the inflater's input.
            byte[] compressedData = decoder.decode(base64);
            inflater.setInput(compressedData);
            
            // Any positive value tells read to retry the inflate; only 0 means the end.
            return base64.length();
        }
        
        //check if all data read from the inflater and nothing to return to the users
        if (logger.isDebugEnabled())
            logger.debug("End of the base64 string.");
        
        return 0;
    }
    
    /**
     * Joins all complete groups of the current buffer into one string, which is empty when the
     * buffer held only entities, a partial group or the quote.
     */
    private String buildBase64(Base64Tokenizer tokenizer)
    {
        StringBuilder sb = new StringBuilder();
        
        String token = null;
        while ((token = tokenizer.getNextToken()) != null)
        {
            sb.append(token);
        }
        
        return sb.toString();
    }

    @Override
    public void close() throws IOException
    {
        // Ends the Inflater, after which read can no longer inflate.
        inflater.end();
    }
    
    /**
     * Scans one buffer at a time: index moves forward over groups and entities, and
     * unusedCharsIndex marks where the unused chars begin, or is -1 when the whole buffer was
     * used.
     */
    class Base64Tokenizer
    {
        
        private char[] buffer = null;
        
        private int length = 0;
        private int index = 0;
        private boolean isFinished = false;
        private int unusedCharsIndex = -1;
        
        Base64Tokenizer()
        {
        }
        
        Base64Tokenizer(char[] buffer , int length)
        {
            setBuffer(buffer, length);
        }
        
        /**
         * Resets the position and the unused index but not isFinished, so a finished tokenizer
         * stays finished.
         */
        void setBuffer(char[] buffer , int length)
        {
            this.buffer = buffer;
            this.length = length;
            this.index = 0;
            unusedCharsIndex = -1;
        }
        
        String getNextToken()
        {
            //base64 string encoded by groups of 3 bytes, each group is encoded in 4 chars
            while (index < length)
            {

                // The quote itself is left unused, so it is pushed back for whatever reads the
                // stream next.
                if (buffer[index] == '\"')
                {
                    isFinished = true;
                    unusedCharsIndex = index;

                    return null;
                }

                // Assumes every entity is exactly 5 chars long, like "&#10;".
                if (buffer[index] == '&')
                {
                    //special characters (such as \r\n must be skipped - they are encoded as "&#10;"
                    if (length - index >= 5)
                    {
                        // The entity is skipped whole, so it never lands inside a Base64 group.
                        index += 5;
                        continue;
                    }
                    else
                    {
                        // A cut-off entity is left for a later read to complete.
                        unusedCharsIndex = index;
                        return null;
                    }
                }

                if (length - index >= 4)
                {
                    index += 4;
                    return new String(buffer, index - 4, 4);
                }
                else
                {
                    // With fewer than 4 chars left, the partial group waits for more input.
                    unusedCharsIndex = index;
                    return null;
                }
            }
            
            return null;
        }

        boolean isFinished()
        {
            return isFinished;
        }

        int getUnusedIndex()
        {
            return unusedCharsIndex;
        }
    }

    @Override
    public boolean isFinished()
    {
        return isFinished ;
    }
}
