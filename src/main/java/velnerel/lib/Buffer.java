/*
 * A little-endian byte buffer with one cursor, focus, shared by reads and writes. The put methods
 * write at focus, refuse to pass the fixed capacity max_len, and raise length to the furthest byte
 * written. The get methods read from focus and refuse to pass length. Strings are stored as
 * default-charset bytes followed by a 0 terminator.
 */
package velnerel.lib;

import java.io.IOException;
import java.io.InputStream;

public class Buffer
{
	/**
	 * length counts valid bytes, max_len is the capacity, and focus is the next read or write
	 * position.
	 */
	int length;
	int max_len;
	int focus;
	public byte[] buffer;

	int available(){return max_len - length;};
	void clear(){focus = 0;length=0;};
		
	public Buffer(int max_len)
	{
		this.max_len = max_len;
		this.length = 0;
		this.focus = 0;
		
		this.buffer = new byte[max_len];
	}

	public Buffer(InputStream is)
	{
		try 
		{
			// Sized from available() and filled by one read(); if fewer bytes arrive, the tail
			// stays zero. If available() throws, buffer stays null and the next line throws.
			buffer = new byte[is.available()];
			is.read(buffer);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		max_len = buffer.length;
		length = max_len;
		this.focus = 0;
	}
	
	public Buffer(String path)
	{
		// max_len is left at 0 here, so a buffer loaded from assets can be read but every put
		// throws.
		try (InputStream is = Gcanvas.mC.getAssets().open(path))
		{
			length = is.available();
			buffer = new byte[length];
			is.read(buffer);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public Buffer(byte[] buf)
	{
		buffer = buf;
		max_len = buffer.length;
		length = max_len;
		this.focus = 0;
	}
	
	public void put(byte src[])
    {
        put(src, 0, src.length);
    }
        
    public void put(byte src[], int srcOffset, int srcLength)
    {
    	// The check comes before copying, so an overflowing put leaves the buffer and focus
    	// unchanged.
    	if( focus + srcLength > max_len )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + max_len);
    	}
    	System.arraycopy(src, srcOffset, buffer, focus, srcLength);   	
        focus += srcLength;
        if ( focus > length ) length = focus;
    }
        
    public void put(short src[])
    {
        for(int i = 0; i < src.length; i++)
        	put(src[i]);
    }
    
    public void put(int src[])
    {
        for(int i = 0; i < src.length; i++)
        	put(src[i]);
    }
    
    public void put(String str)
    {
		put(str.getBytes());
		// The terminator is checked separately, so if the bytes fit but the 0 does not, the bytes
		// stay written and then the exception is thrown.
		put((byte)0);
    }

	public void put(boolean src)
    {
    	if( focus + 1 > max_len )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + max_len);
    	}
        buffer[focus++] = (byte) (src ? 1 : 0);
        if ( focus > length ) length = focus;
    }

	public void put(byte src)
    {
    	if( focus + 1 > max_len )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + max_len);
    	}
    	buffer[focus++] = src;
		if ( focus > length ) length = focus;
    }
    
    public void put(short v)
    {
    	if( focus + 2 > max_len )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + max_len);
    	}
    
        // Low byte first: 0x1234 is stored as 0x34 then 0x12.
        buffer[focus++] = (byte)(v & 0xff);
        buffer[focus++] = (byte)(v >> 8);
        if ( focus > length ) length = focus;
    }
        
    public void put(int v)
    {
    	if( focus + 4 > max_len )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + max_len);
    	}
        // Stores 0x11223344 as 44 33 22 11; the byte cast drops the sign bits that >> 24 drags in.
        buffer[focus++] = (byte)((v & 0x00ff) >> 0);
        buffer[focus++] = (byte)((v & 0xff00) >> 8);        
        buffer[focus++] = (byte)((v & 0xff0000) >> 16);                        
        buffer[focus++] = (byte)((v & 0xff000000) >> 24);                        
        if ( focus > length ) length = focus;
    }
    
    public void put(long v)
    {
    	if( focus + 8 > max_len )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + max_len);
    	}
        buffer[focus++] = (byte)((v & 0x00000000000000ffL) >> 0);
        buffer[focus++] = (byte)((v & 0x000000000000ff00L) >> 8);        
        buffer[focus++] = (byte)((v & 0x0000000000ff0000L) >> 16);                        
        buffer[focus++] = (byte)((v & 0x00000000ff000000L) >> 24);                        
        buffer[focus++] = (byte)((v & 0x000000ff00000000L) >> 32);     
        buffer[focus++] = (byte)((v & 0x0000ff0000000000L) >> 40);     
        buffer[focus++] = (byte)((v & 0x00ff000000000000L) >> 48);     
        buffer[focus++] = (byte)((v & 0xff00000000000000L) >> 56);     

        if ( focus > length ) length = focus;
    }
   
    byte[] getBuffer()
    {
    	// Returns a copy of only the first length bytes, not the whole capacity.
    	byte tmp[] = new byte[length];
    	System.arraycopy(buffer, 0, tmp, 0, length);
    	return tmp;
    }
    
    public void get(byte dst[])
    {
        get(dst, 0, dst.length);
    }
        
    public void get(byte dst[], int dstOffset, int dstLength)
    {
        // Reads are bounded by length, the data written or loaded, not by capacity.
        if( focus + dstLength > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}
     	System.arraycopy(buffer, focus, dst, dstOffset, dstLength);        
        focus += dstLength;
    }
        
    public void get(short dst[])
    {
        for(int i = 0; i < dst.length; i++)
        	dst[i] = getShort();
    }
        
    public void get(int dst[])
    {
        for(int i = 0; i < dst.length; i++)
        	dst[i] = getInt();
    }
    
    /**
     * The 0 terminator is left out of the string, and focus moves past it.
     */
    public String getString()
    {
    	int at = 0;
    	// The scan for 0 checks no bound, so unterminated data running to the array end throws
    	// ArrayIndexOutOfBoundsException before the length check.
    	while( buffer[ focus + at ] != 0 )
    	{
    		at++;
    	}
    	
    	// at now counts the terminator: for "ab\0" it is 3, the string takes 2 bytes, and focus
    	// advances 3.
    	at++;

    	if( focus + at > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}
    	
    	String str = new String( buffer, focus, at - 1);
    	    			   	
    	focus += at;
    	return str;
    }

    public byte get()
    {
    	if( focus + 1 > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}    	
    	return buffer[focus++];
    }
    
    public boolean getBool()
    {
    	if( focus + 1 > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}    	
    	// Only a byte of exactly 1 reads as true; any other nonzero byte is false.
    	return buffer[focus++] == 1 ? true : false;
    }
    
    public byte getByte()
    {
    	if( focus + 1 > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}    	
    	return buffer[focus++];
    }
    
    public short getShort()
    {
     	if( focus + 2 > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}    	
    	
        // Java evaluates operands left to right, so the first focus++ is the low byte; bytes 0x34,
        // 0x12 give 0x1234.
        return (short)( (buffer[focus++] & 0xff) | (buffer[focus++] << 8) );
    }
    
	public int getInt()
    {
     	if( focus + 4 > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}    	
    	
        int v = 0;
        // Masking with 0xff stops a negative byte from sign-extending over the higher bytes.
        v |= ((buffer[focus++] & 0xff) << 0);
        v |= ((buffer[focus++] & 0xff) << 8);
        v |= ((buffer[focus++] & 0xff) << 16);
        v |= ((buffer[focus++] & 0xff) << 24);            
        return v;
    }
    
    
    public long getLong()
    {
     	if( focus + 8 > length )
    	{
    		throw new IllegalArgumentException("Buffer overflow!!! " + length);
    	}    	
    	
        long v = 0;
        // Widening to long before the shift is needed because an int shift by 32 or more wraps
        // around and would overwrite the low bytes.
        v |= ((long)(buffer[focus++] & 0xff) << 0);
        v |= ((long)(buffer[focus++] & 0xff) << 8);
        v |= ((long)(buffer[focus++] & 0xff) << 16);
        v |= ((long)(buffer[focus++] & 0xff) << 24);            
        v |= ((long)(buffer[focus++] & 0xff) << 32);            
        v |= ((long)(buffer[focus++] & 0xff) << 40);            
        v |= ((long)(buffer[focus++] & 0xff) << 48);            
        v |= ((long)(buffer[focus++] & 0xff) << 56);            
        return v;
    }
}
