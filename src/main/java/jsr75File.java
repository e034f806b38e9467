import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

class jsr75File extends BaseStore {

	/**
	 * These three are set only on instances returned by open.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	private FileConnection connection = null;

	public String[] listNames(String path)
	{
		FileConnection conn = null;

		try {
			conn = openConnection(path);
			Enumeration enumerator = conn.list();
			String[] result = null;
			int iCount = 0;
			// The entries are counted first to size the array, then listed again to fill it. An
			// empty directory returns null, not an empty array.
			while (enumerator.hasMoreElements()) { iCount++; enumerator.nextElement(); }
			if (iCount > 0) result = new String[iCount];
			enumerator = conn.list();
			for (int i = 0; i < iCount; i++)
			{
				String temp = (String) enumerator.nextElement();

				// directory entries end with '/', so look for the separator before it
				int j = temp.lastIndexOf('/');
				// For "mail/sub/" the last '/' is at 8 = length-1, so the search moves back to 4
				// and gives "sub/", returned as "sub\". "a.eml" has no '/' and stays as it is.
				if (j + 1 >= temp.length()) j = temp.substring(0, j).lastIndexOf('/');
				if (j > 0) temp = temp.substring(j + 1);
				
				result[i] = temp.replace('/', '\\');
			}
			conn.close();

			return result;
		}

		catch (Throwable ex) {
			// conn is null if openConnection threw; the inner catch absorbs the resulting
			// exception.
			try { conn.close(); } catch (Throwable ex2) { }
			return null;
		}
	}

	public void close()
	{
		try {
			if (inputStream != null) inputStream.close();
		} 
		catch (Throwable ex) { }
		// Each close is guarded on its own, so one failing stream does not keep the others open.
		try {
			if (outputStream != null) outputStream.close();
		}
		catch (Throwable ex) { }

		inputStream = null;
		outputStream = null;

		// connection is null on an instance that was never opened; the exception is swallowed.
		try { connection.close(); } 
		catch (Throwable ex) { }
	}

	public String getStorePath()
	{
		return Setting.getString("emlStorePath", "");
	}

	public jsr75File()
	{
		inputStream = null;
		outputStream = null;
	}

	public int read(byte[] buffer, int offs, int length) throws IOException
	{
		// Needs an instance opened with mode bit 2; otherwise inputStream is null.
		return inputStream.read(buffer, offs, length);
	}

	public boolean exists(String name)
	{
		try {
			FileConnection filecon = openConnection(name);
			boolean result = filecon.exists();
			filecon.close();
			return result;
		}
		catch (Throwable ex) {
			return false;
		}
	}

	public String[] listRoots()
	{
		try {
			String[] result = null;
			int iCount = 0;
			Enumeration enumerator = FileSystemRegistry.listRoots();
			while (enumerator.hasMoreElements()) { iCount++; enumerator.nextElement(); }
			if (iCount > 0) result = new String[iCount];
			enumerator = FileSystemRegistry.listRoots();
			for (int i = 0; i < iCount; i++) result[i] = ((String) enumerator.nextElement()).replace('/', '\\');

			return result;
		}

		catch (Throwable ex) {
			return null;
		}
	}

	public void write(byte[] buffer, int offs, int length) throws IOException
	{
		// Copies into a 1024-byte buffer and flushes each chunk: 2500 bytes go out as 1024, 1024
		// and 452.
		byte[] temp = new byte[1024];
		int j = 0, toSend = 0;
		
		while (length > 0)
		{
			toSend = length;
			if (toSend > temp.length) toSend = temp.length;

			for (j = 0; j < toSend; j++, offs++) temp[j] = buffer[offs];

			outputStream.write(temp, 0, toSend);
			outputStream.flush();

			length -= toSend;
		}

	}

	public int available()
	{
		try {
			FileConnection filecon = openConnection(getStorePath());
			// Free space of the volume holding the store path, cut to int; -1 on any failure.
			int result = (int) filecon.availableSize();
			filecon.close();
			return result;
		}
		catch (Throwable ex) {
			return -1;
		}
	}

	public void delete(String name)
	{
		FileConnection filecon = null;
		try {
			filecon = openConnection(name);
			filecon.delete();
			filecon.close();
		}
		catch (Throwable ex) {
			try { filecon.close(); } catch (Throwable ex2) { }
		}
	}

	public int getSize()
	{
		// Returns 0 when there is no connection or the size query fails.
		try { return (int) connection.fileSize(); } catch (Throwable ex) { return 0; }
	}

	public int getStoreType() { return 1; }

	/**
	 * Mode bits: 0x10 creates the file, 2 opens for reading, 1 opens for writing. With neither 1
	 * nor 2 set, the connection is closed again and null is returned.
	 */
	public BaseStore open(String name, int mode)
	{
		// A fresh instance owns the connection; the caller must close it.
		jsr75File result = new jsr75File();

		try {
			result.connection = openConnection(name);
			// Like the record store, writing a file replaces any file of that name.
			if ((mode & 0x10) != 0) { if (result.connection.exists()) result.connection.delete(); result.connection.create(); }
			if ((mode & 2) != 0) result.inputStream = result.connection.openInputStream();
			if ((mode & 1) != 0) result.outputStream = result.connection.openOutputStream();
			// Closes the connection before returning null, so nothing stays open.
			if ((result.inputStream == null) && (result.outputStream == null)) { result.close(); return null; }
		} catch (Throwable ex) { result.close(); return null; }

		return result;
	}

	public FileConnection openConnection(String path) throws IOException
	{
		String safePath = path.replace('\\', '/');
		return (FileConnection) Connector.open("file:///" + safePath);
	}



}
