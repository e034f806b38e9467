/*
 * Holds one mail message's metadata, writes it to record bytes and reads the raw header bytes back
 * from a cached file when needed. serialize and readFrom convert the fields to and from record
 * bytes. getData loads the header from a .hdr or .eml file named after uid and caches it in data.
 * Subject, date, label and charset are decoded from those bytes on first use and then kept in
 * fields. The flag bits decide the list icon, whether a screen shows the body, and what
 * prepareRemove keeps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class MessageItem extends Item2 {
  /**
   * Bit values OR-ed into the inherited flags field and tested by getIcon, prepareRemove and
   * createScreen.
   */
  static final int FLAG_HAS_BODY = 256;
  static final int FLAG_WHOLE_PENDING = 512;
  static final int FLAG_DELETED = 1024;
  static final int FLAG_ON_SERVER = 2048;
  static final int FLAG_MULTIPART = 4096;
  static final int FLAG_PARTIAL = 8192;
  static final int FLAG_BODY_PENDING = 16384;

  /**
   * Message size in bytes; loadMessage replaces it with totalSize when a body was stored.
   */
  int size = 0;
  /**
   * Length of the header part of the .eml file; -1 is passed to readFileBytes as a negative limit,
   * so the whole file is read.
   */
  int headerLength = -1;
  /**
   * Number used in the cache file name; -1 means there is no cached file.
   */
  long uid = -1;
  /**
   * 0 for the .hdr and .bdy file pair, 1 for a single .eml file.
   */
  byte format = 0;
  String messageId = "";
  String label = null;
  /**
   * -2 means not yet looked up and -1 that none was found; any other value is the index from
   * MailMan.findCharsetIndex.
   */
  int charset = -2;
  String subject = null;
  String date = null;
  long accountId = 0L;
  /**
   * Raw header bytes and how many of them count; dataLength may be smaller than data.length.
   */
  protected int dataLength;
  protected byte[] data;

  /**
   * Returns up to maxBytes bytes starting at startOffset, or null when the file is missing, not
   * longer than the offset, read short or failing; a negative maxBytes means no limit. For a
   * 30-byte file, offset 10 and maxBytes 8, sz goes from 20 to 8, the skip loop reads 8 and then 2
   * bytes, and the last read fills the 8-byte array.
   */
  static byte[] readFileBytes(String filename, int maxBytes, int startOffset) {
    byte[] buf = null;
    if (BaseStore.fileExists(filename)) {
      BaseStore st = null;
      try {
        st = BaseStore.openFile(filename, 2);
        int sz = st.getSize() - startOffset;
        if (sz > 0) {
          if (maxBytes >= 0 && sz > maxBytes) sz = maxBytes;
          byte[] buf0 = new byte[sz];
          int skip = startOffset;
          int skipped;
          // Skipping works by reading into the same array, at most its length per call.
          while (skip > 0) {
            skipped = skip;
            if (skipped > buf0.length) skipped = buf0.length;
            skip -= st.read(buf0, 0, skipped);
          }
          // The array is returned only when a single read call fills it completely.
          if (st.read(buf0, 0, sz) == sz) buf = buf0;
        }
      } catch (Throwable e) {
      }
      if (st != null) st.close();
    }
    return buf;
  }

  /**
   * Finds the header in the raw data and decodes its encoded words with the message charset. A
   * negative count from the decoder makes it build the String from the raw bytes in the default
   * encoding. Returns fallback when there is no data, the header is absent or parsing throws.
   */
  String decodeText(byte[] header, String fallback) {
    String text = null;
    byte[] content = getData();
    final int len = getDataLength();
    if (content != null && len > 0) {
      int[] range = new int[2];
      try {
        // range receives the value's start offset and its length.
        if (MessageCanvas.matchHeader(content, 0, len, header, range)) {
          final int valStart = range[0];
          final int contentLen = range[1];
          if (contentLen > 0) {
            char[] out = new char[contentLen];
            int q = MessageCanvas.decodeEncodedWords(content, valStart, contentLen, out, 0, getCharset());
            if (q >= 0) text = new String(out, 0, q);
          }
          if (text == null) text = new String(content, valStart, contentLen);
        }
      } catch (Throwable ignore) {}
    }
    if (text == null) text = fallback;
    return text;
  }

  // Copy item: deep copy of an item with a complete body, otherwise null
  Item2 createCopy() throws Throwable {
    // The copy goes through serialize and readFrom, so it carries the metadata but not data.
    // Clearing messageId and FLAG_ON_SERVER means prepareRemove will not keep the copy as a server
    // item.
    if ((flags & FLAG_HAS_BODY) != 0 && (flags & FLAG_PARTIAL) == 0) {
      MessageItem newitem = new MessageItem();
      ExposedByteStream stream = serialize();
      // The whole buffer is passed, but readFrom stops after the version 5 fields, so unused
      // capacity at its end is never read.
      if (newitem.readFrom(stream.getBuffer(), stream.getBuffer().length)) { newitem.messageId = ""; newitem.flags &= ~FLAG_ON_SERVER; return newitem; }
    }
    return null;
  }

  // Get charset
  int getCharset() {
    // Looked up once from the charset parameter of the Content-Type header. A missing value or any
    // failure stores -1, and getCharset does not look again.
    if (charset == -2) {
      byte[] b = getData();
      int len = getDataLength();
      if (b != null && len > 0) {
        try {
          String field[] = new String[2];
          String value;
          int pos = MessageCanvas.parseHeaderValue(b, 0, len, MessageCanvas.contentTypeHeader, field);
          if (pos >= 0 && (value = MessageCanvas.findHeaderValue(b, pos, len - pos, MessageCanvas.charsetParam, false)) != null) charset = MailMan.findCharsetIndex(value);
        } catch (Throwable ignore) {}
      }
      if (charset == -2) charset = -1;
    }
    return charset;
  }

  String getFrom() { return decodeText(MessageCanvas.fromHeader, ""); }

  // Deserialize header from stream
  boolean readFrom(byte[] record, int length) throws Throwable {
    // Record layout: flags int, id long, version byte, size int, uid long, messageId UTF. Version
    // 1 then has a data length and inline bytes, and later versions have the label. From version 3
    // accountId follows, and from 5 headerLength and format. A version 2 record thus ends after
    // the label and keeps headerLength -1 and format 0.
    ByteArrayInputStream bis = new ByteArrayInputStream(record, 0, length);
    DataInputStream dis = new DataInputStream(bis);
    flags = dis.readInt();
    id = dis.readLong();
    final byte ver = dis.readByte();
    size = dis.readInt();
    uid = dis.readLong();
    messageId = dis.readUTF();
    if (ver == 1) {
      dataLength = dis.readInt();
      if (dataLength > 0) {
        data = new byte[dataLength];
        // The only false result: inline data shorter than its stated length.
        if (dis.read(data, 0, dataLength) != dataLength) return false;
      }
      else data = null;
    } else label = dis.readUTF();
    if (ver >= 3) {
      accountId = dis.readLong();
      if (ver >= 5) { headerLength = dis.readInt(); format = dis.readByte(); }
    }
    return true;
  }

  String getDate() {
    if (date == null) date = decodeText(MessageCanvas.dateHeader, "");
    return date;
  }

  // Can this item be removed; may drop its cached file
  boolean prepareRemove(int mode) {
    // Mode 50 forgets the uid without touching the file. Otherwise old-format .hdr and .bdy files
    // are deleted. A .eml file and its uid survive only while safeEmlFile is non-zero.
    if (mode == 50) uid = -1L;
    else if (uid >= 0) {
      boolean deleteFile = true;
      String path = BaseStore.getPath();
      String fileName;
      // For the old format the .hdr file is removed here, and fileName then names the .bdy file,
      // which the next step removes.
      if (format < 1) { fileName = path + uid + ".hdr"; if (BaseStore.fileExists(fileName)) BaseStore.remove(fileName); fileName = path + uid + ".bdy"; }
      else { fileName = path + uid + ".eml"; if (Setting.getInt("safeEmlFile", 0) != 0) deleteFile = false; }
      if (deleteFile) { uid = -1L; if (BaseStore.fileExists(fileName)) BaseStore.remove(fileName); }
    }
    // Items still on the server are kept except for mode 100. Mode 0 also marks them deleted.
    if (mode != 100 && (flags & FLAG_ON_SERVER) != 0) {
      if (mode == 0) flags |= FLAG_DELETED;
      flags &= ~FLAG_HAS_BODY;
      return false;
    }
    return true;
  }

  /**
   * Applies a finished download: it clears the pending flags, sets size, uid and message id, and
   * switches to the .eml format. data holds the header followed by the body, and dataLength is
   * capped at headerSize so only the header counts. For example, headerSize 400 and dataSize 1500
   * give dataLength 400, and the 1100 body bytes from offset 400 are parsed only when the header
   * named no charset. The result is always true.
   */
  boolean loadMessage(int size, String messageId, long uid, int totalSize, int headerSize, boolean download, boolean partial, byte[] data, int dataSize) {
    flags &= ~(FLAG_WHOLE_PENDING | FLAG_BODY_PENDING);
    headerLength = headerSize;
    this.size = size;
    this.uid = uid;
    // The body counts only when the stored file reaches at least to the header end.
    if ((download || partial) && totalSize - headerSize >= 0) {
      this.size = totalSize;
      flags |= FLAG_HAS_BODY;
      if (partial) flags |= FLAG_PARTIAL;
    }
    this.messageId = messageId;
    format = 1;
    this.data = data;
    dataLength = dataSize;
    if (headerSize < dataLength) dataLength = headerSize;
    try {
      if (getCharset() < 0 && (flags & FLAG_HAS_BODY) != 0) {
        if (dataSize - headerLength > 0) {
          MessageCanvas parser = new MessageCanvas(this);
          parser.parsePart(this.data, 0, headerLength, this.data, headerLength, dataSize - headerLength, 0, (byte)0, false, 2 | (partial ? 1 : 0));
          if (parser.parts.size() > 0) charset = ((MessageCanvas.Part)parser.parts.elementAt(0)).encoding;
        }
      }
    } catch (Throwable ignore) {}
    // Label, subject and date are cached now because the raw data is released below.
    try { getLabel(); } catch (Throwable ignore) { label = ""; }
    // if content-type is multipart - show extra icon
    try { if (decodeText(MessageCanvas.contentTypeHeader, "").trim().regionMatches(true, 0, "multipart/mixed", 0, 15)) flags |= FLAG_MULTIPART; } catch (Throwable ignore) {}
    // release the raw data
    this.data = null; dataLength = 0;
    return true;
  }

  /**
   * Built once from subject and date, unless readFrom already filled it. For example, the subject
   * Quarterly report for May becomes Quarterly report [date].
   */
  String getLabel() {
    if (label != null) return label;
    label = getSubject();
    // The label is at most 16 subject characters followed by " [date]".
    if (label.length() > 16) label = label.substring(0, 16);
    label = label + " [" + getDate() + "]";
    return label;
  }

  int getDataLength() { return dataLength; }

  /**
   * Picks the MessageCanvas mode: 0 when a body is flagged and size is positive, otherwise 1. The
   * getData call here may read the header file, and a cleared FLAG_HAS_BODY stays cleared on the
   * item.
   */
  ScreenHandler createScreen(int index) {
    // without cached data the body flag is dropped unless bit 1 of the access flags is set
    if (((BaseStore.getAccessFlags() & 1) == 0) && (getData() == null)) flags &= ~FLAG_HAS_BODY;
    if (((flags & FLAG_HAS_BODY) != 0) && size > 0) {
      return new MessageCanvas(this, index, 0);
    }
    else {
      return new MessageCanvas(this, index, 1);
    }
  }

  /**
   * Returns the cached bytes or loads the whole .hdr file for format 0, or the first headerLength
   * bytes of the .eml file for format 1. A failed read leaves data null, so the next call tries
   * again; with uid -1 the result is null.
   */
  byte[] getData() {
    if (data != null) return data;
    if (uid != -1) {
      data = readFileBytes(BaseStore.getPath() + uid + (format < 1 ? ".hdr" : ".eml"), format < 1 ? -1 : headerLength, 0);
      if (data != null) dataLength = data.length;
    }
    return data;
  }

  /**
   * The tests run in order and the first match wins, so a deleted item shows the deleted icon
   * whatever other bits are set. The partial and no-body cases pick an attachment variant when
   * FLAG_MULTIPART is set.
   */
  Image getIcon() {
    if ((flags & FLAG_DELETED) != 0) return MailMan.loadImage("emaildel.png");
    else if ((flags & (FLAG_WHOLE_PENDING | FLAG_BODY_PENDING)) != 0) return MailMan.loadImage("emailwaitbody.png");
    else if ((flags & FLAG_PARTIAL) != 0) {if ((flags & FLAG_MULTIPART) != 0) return MailMan.loadImage("emailnobdatt.png"); else return MailMan.loadImage("emailpart.png");}
    else if ((flags & FLAG_HAS_BODY) == 0) {if ((flags & FLAG_MULTIPART) != 0) return MailMan.loadImage("emailnobdatt.png"); else return MailMan.loadImage("emailnobody.png");}
    else if ((flags & 0x10) != 0) {if ((flags & FLAG_MULTIPART) != 0) return MailMan.loadImage("emailselatt.png"); else return MailMan.loadImage("emailsel.png");}
    else if ((flags & FLAG_MULTIPART) != 0) return MailMan.loadImage("emailatt.png");
    else return MailMan.loadImage("email.png");
  }

  /**
   * Writes the version 5 layout that readFrom parses, with headerLength and format last.
   */
  ExposedByteStream serialize() throws Throwable {
    // Only a capacity estimate. label must be non-null here, because writeUTF cannot write null.
    ExposedByteStream stream = new ExposedByteStream(25 + messageId.length() + 2 + label.length() + 2 + 4 + 1 + 32);
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(flags);
    out.writeLong(id);
    // Always version 5, so readFrom takes the label path and never the inline-data path.
    final byte ver = 5;
    out.writeByte(ver);
    out.writeInt(size);
    out.writeLong(uid);
    out.writeUTF(messageId);
    out.writeUTF(label);
    out.writeLong(accountId);
    out.writeInt(headerLength);
    out.writeByte(format);
    out.flush();
    return stream;
  }

  /**
   * A missing or unreadable Subject header is cached as No subject, which getLabel then builds on.
   */
  String getSubject() {
    if (subject == null) subject = decodeText(MessageCanvas.subjectHeader, "No subject");
    return subject;
  }
}
