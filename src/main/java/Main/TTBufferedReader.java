package Main;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Line reader over a FileInputStream that buffers at most 1000 chars. Bytes are read as
 * single-byte chars, or in Unicode mode as two-byte little-endian units after a two-byte mark.
 */
public class TTBufferedReader {
	
    private FileInputStream in;
    private boolean mUnicode;
    private boolean mFirstLine;

    private char cb[];
    private int nChars, nextChar;

    private static final int INVALIDATED = -2;
    private static final int UNMARKED = -1;
    private int markedChar = UNMARKED;
    private int readAheadLimit = 0; /* Valid only when markedChar > 0 */

    /** If the next character is a line feed, skip it */
    private boolean skipLF = false;

    /** The skipLF flag when the mark was set */
    private boolean markedSkipLF = false;

    private static int defaultExpectedLineLength = 80;

    /**
     * Creates a buffering character-input stream that uses an input buffer of
     * 1000 characters.
     */
    public TTBufferedReader(FileInputStream fi,boolean Unicode) {
    	in = fi;
	cb = new char[1000];
	nChars = 0;
	nextChar = 0;
	mUnicode=Unicode;
	mFirstLine=true;
    }

    /** Checks to make sure that the stream has not been closed */
    private void ensureOpen() throws IOException {
	if (in == null)
	    throw new IOException("Stream closed");
    }



    public int read(char cbuf[], int off, int len) throws IOException {
    	return 0;
    }


    /**
     * Reads a line of text.  A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
     * followed immediately by a linefeed.
     *
     * @param ignoreLF  If true, the next '\n' will be skipped
     *
     * @return     A String containing the contents of the line, not including
     *             any line-termination characters, or null if the end of the
     *             stream has been reached
     *
     * @exception  IOException  If an I/O error occurs
     */
     String readLine(boolean ignoreLF) throws IOException {
 		char tempstr[]=null;
 		// tijdelijke string gebruiken voor gedeeltelijk terugkomende regels
 
 		boolean omitLF = ignoreLF || skipLF;
 		boolean fillDone=false;
 	
 	    bufferLoop:
 		for (;;) {
 	
 		    if (nextChar >= nChars)
 		    {
		    	fill();
		    	// End of stream: any pending partial line is returned once, and after that null.
		    	if (nextChar >= nChars) {
 			   /* EOF */
 				if (tempstr != null)
 					return new String(tempstr);
 				else
 					return null;
 			    }
 			    fillDone = true;
 		    }
 		    boolean eol = false;
 		    char c = 0;
 		    int i;
 	
 		    /* Skip a leftover '\n', if necessary */
 		    if (omitLF && (cb[nextChar] == '\n'))
 			nextChar++;
 		    // A '\n' left by a previous '\r' was dropped just above, so "\r\n" ends one line
 		    // instead of adding an empty one.
 		    skipLF = false;
 		    omitLF = false;
 	
 		charLoop:
 		    for (i = nextChar; i < nChars; i++) {
 			c = cb[i];
 			if ((c == '\n') || (c == '\r')) {
 			    eol = true;
 			    break charLoop;
 			}
 		    }
 	
 		    int startChar = nextChar;
 		    nextChar = i;
 	
 		    if (eol) {
 			String str;
			
 			if(tempstr == null){
 			    str = new String(cb, startChar, i - startChar);
 			}else{
 				char tstr[]= new char[tempstr.length+(i - startChar)];
 				int teller = 0;
 				for(int j = 0;j<tempstr.length;j++){
 					tstr[teller] = tempstr[j];
 					teller++;
 				}
 				for(int j = startChar;j<i;j++){
 					tstr[teller] = cb[j];
 					teller++;
 				}
 				str = new String(tstr);
 			}
 			
 			// Step past the terminator. After '\r', the next call drops a following '\n', even
 			// when that '\n' arrives in the next fill.
 			nextChar++;
 			if (c == '\r') {
 			    skipLF = true;
 			}
 			return str;
 		    }else{
	 			// No terminator before the buffer end: keep the characters read so far and loop to
	 			// refill.
	 			if(tempstr == null){
	 				tempstr = new char[i - startChar];
	 				int teller = 0;
	 				for(int j = startChar;j<i;j++){
	 					tempstr[teller] = cb[j];
	 					teller++;
	 				}
	 			}else{
	 				tempstr = (new String(tempstr) + new String(cb, startChar, i - startChar)).toCharArray();
	 			}
			}
 		}
     }


    /**
     * Reads a line of text.  A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
     * followed immediately by a linefeed.
     *
     * @return     A String containing the contents of the line, not including
     *             any line-termination characters, or null if the end of the
     *             stream has been reached
     *
     * @exception  IOException  If an I/O error occurs
     */
    public String readLine() throws IOException {
	return readLine(false);
    }


    /**
     * Skips characters.
     *
     * @exception  IOException  If an I/O error occurs
     */
    public long skip(long n) throws IOException {
	if (n < 0L)
	    throw new IllegalArgumentException("skip value is negative");
	ensureOpen();
	long r = n;
	// Skips within the buffer and refills as needed. It stops early at end of stream, so the
	// return value can be less than n.
	while (r > 0) {
	    if (nextChar >= nChars)
		fill();
	    if (nextChar >= nChars)	/* EOF */
		break;
	    // A '\n' pending after '\r' is dropped without counting toward n.
	    if (skipLF) {
		skipLF = false;
		if (cb[nextChar] == '\n') {
		    nextChar++;
		}
	    }
	    long d = nChars - nextChar;
	    if (r <= d) {
		nextChar += r;
		r = 0;
		break;
	    }
	    else {
		r -= d;
		nextChar = nChars;
	    }
	}
	return n - r;
    }

    /**
     * Tells whether this stream is ready to be read; always true.
     *
     * @exception  IOException  If an I/O error occurs
     */
    public boolean ready() throws IOException {
	return true;
    }

    /**
     * Tells whether this stream supports the mark() operation, which it does not.
     */
    public boolean markSupported() {
	return false; /* Mark not supported */
    }

    /**
     * Closes the stream and releases any system resources
     * associated with it.  Closing a previously-closed stream,
     * however, has no effect.
     *
     * @exception  IOException  If an I/O error occurs
     */
    public void close() throws IOException {
	if (in == null)
	    return;
	in.close();
	in = null;
	cb = null;
    }
    
	/**
	 * Replaces the buffer contents with the next read. At end of stream nextChar and nChars are
	 * left unchanged, which callers detect as nextChar >= nChars.
	 */
	private void fill() throws IOException {
		byte bytes[];
		if(mUnicode){
			// 2000 bytes decode to at most 1000 chars, the size of cb.
			bytes=new byte[2000];
		}else{
			bytes=new byte[1000];
		}
		int nr = 0;

		// Retries while read returns 0; a return of -1 ends the loop as end of stream.
		do {
			// The first Unicode fill drops two bytes before the data.
			if(mFirstLine && mUnicode)
			{
				 // skip the two byte order mark bytes
				 in.read();
				 in.read();
				 nr = in.read(bytes);
				 mFirstLine = false;
			}else{
				 nr = in.read(bytes);
			}
		} while (nr == 0);
		if (nr > 0) {
			nextChar = 0;
			if(mUnicode){
				nChars = nr/2;
			    for(int i=0;i<nr/2;i++){
			    	// Little-endian: the odd byte is the high half, so bytes 0x41, 0x00 give 'A'.
			    	cb[i] = (char)(UByte.ByteToShort(bytes[i*2+1]) << 8 | UByte.ByteToShort(bytes[i*2]));
			    }
			}else{
			    nChars = nr;
			    for(int i=0;i<nr;i++){
			    	cb[i] = (char)UByte.ByteToShort(bytes[i]);
			    }
			}
		}
    }


}
