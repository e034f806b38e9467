/*
 * Byte output stream that hands out its internal array; only the first size() bytes are valid.
 */
import java.io.ByteArrayOutputStream;

class ExposedByteStream extends ByteArrayOutputStream {
	public ExposedByteStream(int size)
	{
		super(size);
	}

	byte[] getBuffer() { return buf; }

}
