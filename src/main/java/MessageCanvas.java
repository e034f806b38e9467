import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Canvas for reading a message.
 */
class MessageCanvas extends Canvas implements CommandListener, ScreenHandler, Runnable {
  /**
   * HTML entity names and their replacement characters.
   */
  static final String[] entities = {
    "NBSP", " ", "AMP", "&", "LT", "<", "GT", ">",
    "REG", "\u00ae", "COPY", "\u00a9", "TRADE", "\u2122"
  };

  /**
   * References needed from another screen.
   */
  Display display;
  ScreenHandler handler;
  FolderItem draft;                     // empty message draft for reply
  MessageCanvas viewer;

  /**
   * The message contents.
   */

  int index;                            // index in folder
  MessageItem message;                  // message object
  byte[] body;                          // loaded message body
  int bodyLength;                       // message body length
  Vector parts;                         // text parts to display
  Vector attachments;                   // attachment parts
  int selectedCharset;                  // charset chosen for display (-1 for the part's own)
  int partIndex;                        // current part index in parts
  int offset;                           // offset in message part
  Command replyCommand;                 // command also triggered by key 5

  /**
   * Layout settings.
   */

  Font font;
  int textWidth;
  int width, height;
  int lineHeight;
  int scrollOffset;
  int totalHeight;
  int firstLine;
  Vector lines;

  /**
   * Current settings.
   */

  boolean partial;                      // only a part of the message was downloaded
  int scrollStep;                       // number of lines to scroll
  int attachmentCount;
  String title;
  String statusMessage;                 // status message to display at bottom

  /**
   * Reading states.
   */

  boolean atTop;                        // currently at top of message?
  int state;                            // the current message state

  /**
   * HTML conversion state.
   */

  byte[] htmlData;                      // buffer converted in place
  int htmlStart;                        // first byte of the converted text
  int readPos;                          // next byte to read
  int writePos;                         // next byte to write
  int htmlEnd;                          // end of the HTML input

  // tags from this index on have their content dropped
  static int blockTagStart = 3;
  static String[] blockTags = {
    "BR", "P", "TD",                                  // tags that break the line
    "TITLE", "SCRIPT", "APPLET", "STYLE", "COMMENT"   // tags whose content is dropped
  };

  /**
   * Header and parameter names.
   */

  static byte[] fromHeader = {'f', 'r', 'o', 'm'};
  static byte[] dateHeader = {'d', 'a', 't', 'e'};
  static byte[] subjectHeader = {'s', 'u', 'b', 'j', 'e', 'c', 't'};
  static byte[] contentTypeHeader = {'c', 'o', 'n', 't', 'e', 'n', 't', '-', 't', 'y', 'p', 'e'};
  static byte[] transferEncodingHeader = {'c', 'o', 'n', 't', 'e', 'n', 't', '-', 't', 'r', 'a', 'n',
    's', 'f', 'e', 'r', '-', 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g'};
  static byte[] dispositionHeader = {'c', 'o', 'n', 't', 'e', 'n', 't', '-', 'd', 'i', 's', 'p', 'o',
    's', 'i', 't', 'i', 'o', 'n'};
  static byte[] charsetParam = {'c', 'h', 'a', 'r', 's', 'e', 't'};
  static byte[] boundaryParam = {'b', 'o', 'u', 'n', 'd', 'a', 'r', 'y'};
  static byte[] filenameParam = {'f', 'i', 'l', 'e', 'n', 'a', 'm', 'e'};

/**
 * Convert HTML to text.
 * @param b the buffer containing the HTML, converted in place
 * @param offset the byte position where the HTML starts
 * @param bufLen the HTML length
 * @param flags unused
 * @return the new length of the text
 */
int stripHtml (byte[] b,
 int offset, int bufLen, int flags) {
  StringBuffer tag = new StringBuffer (16);
  htmlData = b;
  writePos = offset;
  readPos = offset;
  htmlStart = offset;
  htmlEnd = offset + bufLen;
  convertHtml (tag);
  // Because writing never runs ahead of reading, the stripped text always fits in the original
  // range; the returned length is never larger than bufLen.
  return writePos - offset;
}

/**
 * Respond to a key repeat event.
 * @param keyCode the key code for the pressed key
 */
protected void keyRepeated (int keyCode) {
  keyPressed (keyCode);
}

/**
 * Accept an entry from another screen.
 * @return always false
 */
public boolean acceptEntry (int index, Item2 item) {
  return false;
}

/**
 * Constructor.
 * @param message the message to view
 */
public MessageCanvas (MessageItem message) {
  this.message = message;

  // set up list and parts arrays
  parts = new Vector (4, 2);
  attachments = new Vector (4, 2);
}

/**
 * Constructor.
 * @param message the message to view
 * @param index the message index in the current folder
 * @param viewFlag 0 to load and show the body, otherwise show only the headers
 */
public MessageCanvas (MessageItem message, int index, int viewFlag) {
  statusMessage = null;
  title = message.getLabel ();
  state = 0;
  attachmentCount = 0;
  atTop = true;
  this.message = message;
  partial = (this.message.flags & MessageItem.FLAG_PARTIAL) != 0;
  this.index = index;

  // set up list and parts arrays
  lines = new Vector (16, 2);
  parts = new Vector (4, 2);
  attachments = new Vector (4, 2);

  // set up reading variables
  partIndex = 0;
  selectedCharset = -1;
  firstLine = 0;
  offset = 0;

  // no reply draft yet
  draft = null;

  // prepare the font
  scrollStep = Setting.getInt ("keySelect", 0) == 0 ? 1 : 10;
  int sizeIndex = Setting.getInt ("fontSize", 0);
  font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
    sizeIndex == 0 ? Font.SIZE_SMALL :
    sizeIndex == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
  lineHeight = font.getHeight ();

  // figure out the canvas dimensions once at startup
  width = textWidth = getWidth ();
  // Four pixels are kept free on the right for the scroll bar, which is drawn at width - 2 and
  // width - 3.
  textWidth -= 4;
  height = getHeight ();

  // add back and charset commands
  addCommand (new Command (MailMan.localize ("mi00"), Command.BACK, 2));
  for (int i = 0; i < MailMan.charsetNames.size (); i++) {
    addCommand (new Command (MailMan.getCharsetName (i), Command.SCREEN, 4 + i));
  }

  if (viewFlag == 0) {
    // view menu commands
    if (partial) addCommand (new Command (MailMan.localize ("mi08"), Command.SCREEN, 1));
    addCommand (new Command (MailMan.localize ("mi09"), Command.SCREEN, 3));
    addCommand (new Command (MailMan.localize ("in00"), Command.SCREEN, 50));
    addCommand (new Command (MailMan.localize ("in01"), Command.SCREEN, 51));
    addCommand (new Command (MailMan.localize ("mi10"), Command.SCREEN, 52));
    if (this.message.format < 1) {
      addCommand (replyCommand = new Command (MailMan.localize ("in02"), Command.SCREEN, 98));
    }

    // update the message flags
    this.message.flags &= ~0x10;

    // open the message body
    if (Setting.getInt ("showLoading", 1) != 1) run ();
  } else {
    // show only the headers
    state = 1;
    // The header-only view sets the state to shown straight away, with the headers as its single
    // part and without any of the viewing commands.
    parts.addElement (new Part (this.message.getData (), 0, this.message.getDataLength (), -1));
    scrollTo (0, false);
  }
}

/**
 * Paint the screen.
 * @param g the graphics to draw with
 */
public void paint (Graphics g) {
  // start clean
  g.setGrayScale (255);
  g.fillRect (0, 0, width, height);

  if (state > 0) {
    int lineTop = 0;
    int lineBottom;
    int lineCount = lines.size ();

    if (partIndex == 0 && atTop) {
      // draw the title bar
      Font nameFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont (nameFont);
      int labelHeight = nameFont.getHeight () - 1;

      // optional attachment count
      int labelWidth = 0;
      if (attachments.size () > 0) {
        String countText = Integer.toString (attachments.size ());
        labelWidth = nameFont.stringWidth (countText) + 1;
        g.setGrayScale (0);
        g.fillRect (0, 0, labelWidth, labelHeight);
        g.setGrayScale (128);
        g.drawLine (labelWidth, 0, labelWidth, labelHeight);
        g.setGrayScale (255);
        g.drawString (countText, 0, 0, Graphics.LEFT | Graphics.TOP);
        labelWidth += 1;
      }

      g.setGrayScale (0);
      g.fillRect (labelWidth, 0, width - labelWidth, labelHeight);
      g.setGrayScale (128);
      g.drawLine (0, labelHeight, width, labelHeight);
      g.setGrayScale (255);
      g.drawString (title, labelWidth, 0, Graphics.LEFT | Graphics.TOP);
      lineTop += lineHeight;
    }

    // draw scroll thumb
    g.setGrayScale (168);
    g.drawLine (width - 2, lineTop, width - 2, height);
    int thumbPos =
      totalHeight <= 0 ? 0 :
      (height - lineTop - 5) * scrollOffset / totalHeight;
    g.setGrayScale (96);
    g.drawRect (width - 3, lineTop + thumbPos, 2, 2);

    if (partIndex < parts.size ()) {
      // draw text lines in current part
      g.setGrayScale (0);
      g.setFont (font);
      StringBuffer line = new StringBuffer (256);

      // draw text lines
      Part part = (Part)parts.elementAt (partIndex);
      Decoder reader = part.reader;
      int end = statusMessage != null ? height - lineHeight : height;
      for (int i = 0; i + firstLine < lineCount; i++) {
        if (lineTop + lineHeight > end) break;
        lineBottom = lineTop + lineHeight;
        Line thisLine = (Line)lines.elementAt (i + firstLine);

        if (thisLine.start <= thisLine.end) {
          // next line has some characters
          reader.pos = thisLine.start;
          line.setLength (0);
          char c;
          // A line includes the character at its end position, which is why the test is <= rather
          // than <.
          while (reader.pos <= thisLine.end && (c = reader.nextChar ()) != '\0') {
            line.append (c);
          }
          g.drawString (line.toString (), 0, lineTop, Graphics.LEFT | Graphics.TOP);
        }
        lineTop = lineBottom;
      }

      // Flag 1 marks a part cut off by truncation; "..." is shown only when a free line is left
      // below the text.
      if ((part.flags & 1) != 0 &&
        lineTop + lineHeight <= height) {
        // part is incomplete
        g.setColor (0xff0000);
        g.drawString ("...", 0, lineTop, Graphics.LEFT | Graphics.TOP);
      }

      if (statusMessage != null) {
        g.setColor (0xff0000);
        g.drawString (statusMessage, 0, height - lineHeight + 1,
          Graphics.LEFT | Graphics.TOP);
      }
    }
  } else {
    g.setGrayScale (0);
    g.setFont (font);
    g.drawString (state < 0 ? "Error!" : MailMan.localize ("in04"),
      width / 2, (height - lineHeight) / 2,
      Graphics.HCENTER | Graphics.TOP);
  }
}

/**
 * Handle key press event.
 * @param keyCode the key code for the pressed key
 */
protected void keyPressed (int keyCode) {
  int action = getGameAction (keyCode);
  int change = 0;
  if (keyCode == KEY_NUM5) {
    // key 5 invokes the command bound to it; the header-only view has none
    if (message.format < 1 && replyCommand != null) {
      commandAction (replyCommand, this);
    }
  } else if (keyCode == KEY_NUM2 || action == Canvas.UP) {
    // key 2 to scroll up
    change = -scrollStep;
  } else if (keyCode == KEY_NUM8 || action == Canvas.DOWN) {
    // key 8 to scroll down
    change = scrollStep;
  } else if (keyCode == KEY_NUM3) {
    // key 3 to scroll up by page
    change = -(11 - scrollStep);
  } else if (keyCode == KEY_NUM9) {
    // key 9 to scroll down by page
    change = 11 - scrollStep;
  } else if (keyCode == -13) {
    change = -10;
  } else if (keyCode == -14) {
    change = 10;
  } else if (keyCode == -20) {
    change = -10;
  } else if (keyCode == -21) {
    change = 10;
  }  else if (keyCode == KEY_NUM1) {
    // key 1 to scroll to top
    partIndex = 0;
    atTop = true;
    scrollTo (0, false);
  }

  if (change != 0) scrollTo (change, false);
}

/**
 * Is a character a digit?
 * @param c the character to test
 * @return true if the character is a digit
 */
boolean isDigit (int c) {
  return (c >= '0' && c <= '9');
}

/**
 * Find a parameter value in a set of MIME headers.
 * @param b the byte array containing the headers
 * @param offset the offset where the headers start
 * @param len the total header length
 * @param target the parameter name
 * @param decode if encoded-words should be decoded
 * @return the parameter value, or null if no such parameter is present
 */
static String findHeaderValue (byte[] b, int offset, int len,
 byte[] target, boolean decode) {
  // set up end pointer and target search variables
  int end = offset + len - 1;
  int targetLen = target.length;

  // scan character by character
  int i = offset;
  for (; i <= end; i++) {
    // skip starting spaces (line continuations)
    int c = 0;
    while (i <= end && (c = b[i]) >= 0 && c <= ' ') i++;
    if (i <= end) {
      // check next name
      int j;
      // A failed match still moves i forward, so the next name is looked for after the bytes that
      // did not match.
      for (j = 0; j < targetLen && i <= end; j++, i++) {
        int h = b[i];
        int t = target[j];
        if (t != h &&
          (h < 'A' || h > 'Z' || t != (h + ('a' - 'A')))) break;
      }
      // The '=' must come right after the name, and i < end makes sure there is a byte after it to
      // read as the value or an opening quote.
      if (i < end && j >= targetLen && b[i] == '=') {
        i++;

        // found the parameter, extract its value
        // decide if value has quoting
        int delimiter = '\0';
        if (b[i] == '"') {
          delimiter = '"';
          i++;
        }

        // extract value
        String[] v = new String[1];
        int finish = readToken (b, i, end, (byte)delimiter, v, 0, decode);

        // check correct ending
        if (finish == i) return null;
        // For a quoted value readToken stops on the closing quote; running out of bytes before it
        // returns null.
        if (delimiter == 0 || b[finish] == delimiter) return v[0];
        else return null;
      }
    }
  }

  return null;
}

/**
 * Decode a transfer encoding into bytes or characters.
 * @param b the byte array containing the encoded data
 * @param offset the offset where the data starts
 * @param len the data length
 * @param encoding the encoding type (0, 'Q' or 'B')
 * @param charset the character set to use when decoding to characters
 * @param chars the buffer that gets characters if bytes is null
 * @param bytes the buffer that gets bytes, or null
 * @param resultOffset the offset at which the decoding will be placed
 * @param flags 1 to drop control characters, 2 to clean up whitespace
 * @return the resulting length of the decoding, negative if not possible
 */
static int decodeBody (byte[] b, int offset, int len, byte encoding,
 int charset, char[] chars,
 byte[] bytes, int resultOffset, int flags) {
  int i = offset;
  int last = offset + len - 1;
  int j = resultOffset;
  int lastJ = resultOffset;
  int encode = -1;
  String charTable = MailMan.getCharsetLabel (charset);
  if (charset < 100 && charTable == null) {
    // undefined charset name, treat data as ASCII
    charset = -1;
  }
  int bits = 0;
  int bitCount = 0;
  boolean whiteSpace = true;
  boolean leadingSpace = true;
  int oldChar = 0;
  int repeat = 0;
  int[] utf = new int[4];
  int nextUtf = 0;
  int lead = 0;

  // set up the encoding variable
  if (encoding == 0) encode = 0;
  else if (encoding == 'q' || encoding == 'Q') encode = 1;
  else if (encoding == 'b' || encoding == 'B') encode = 2;
  if (encode < 0) return -1;

  // convert
  while (i <= last) {
    int c;
    if (encode == 1) {
      // quoted printable encoding
      c = b[i++];
      // A trailing "=" that is the last byte or the one before it is taken literally, so there are
      // never fewer than two bytes to read as hex digits.
      if (c == '=' && i < last) {
        c = 0;
        int count = 0;
        do {
          int h = b[i] & 0xff;
          if (h >= '0' && h <= '9') c = c * 16 + (h - '0');
          else if (h >= 'A' && h <= 'F') c = c * 16 + ((h - 'A') + 10);
          else {
            // A non-hex byte straight after "=" means a soft line break: everything up to and
            // including the newline is dropped.
            if (count == 0) {
              // soft line break or bad quote sequence, skip to newline
              while (i <= last && b[i] != '\n') i++;
              if (i <= last) i++;
            }
            break;
          }
          i++;
          count++;
        } while (count < 2 && i <= last);
        // A decoded value of 0 is skipped, so "=00" yields no character and a NUL never reaches
        // the output.
        if (c == 0) continue;
        // The byte is sign-extended here and masked back to 0..255 further down, so this step has
        // no effect on the stored value.
        c = (byte)c;
      }
    } else if (encode == 2) {
      // base64 encoding
      int h = b[i++] & 0xff;
      boolean special = false;
      if (h >= 'A' && h <= 'Z') h -= 'A';
      else if (h >= 'a' && h <= 'z') h = (h - 'a') + 26;
      else if (h >= '0' && h <= '9') h = (h - '0') + 52;
      else if (h == '+') h = 62;
      else if (h == '/') h = 63;
      else if (h == '=') {
        // padding, just reset bit count
        bitCount = 0;
        continue;
      } else if (h <= 32) {
        // whitespace has no influence
        special = true;
      } else {
        // unknown encoding character
        return -1;
      }

      // add the 6 bits to the bit buffer
      if (!special) {
        // Old bits are never masked off; only the low 8 bits after the shift are used, so the
        // extra high bits do no harm.
        bits = (bits << 6) | (h & 0x3f);
        bitCount += 6;
      }

      if (bitCount >= 8) {
        // at least one byte is available
        int bitView = bits;
        // Example: after two characters bitCount is 12; shifting right by 4 takes the oldest 8
        // bits, and the 4 bits left over stay for the next character.
        if (bitCount > 8) bitView >>= bitCount - 8;
        bitCount -= 8;
        c = bitView & 0xff;
      } else {
        // need to add more bits to the buffer
        continue;
      }
    } else {
      // no transfer encoding, take the byte as it is
      c = b[i++];
    }

    // convert the next character
    c = c & 0xff;

    // drop control characters if this was requested
    if ((flags & 1) != 0) {
      // The test c >= 0 always holds after the 0xff mask, so every byte below 32 is dropped,
      // newlines included.
      if (c >= 0 && c < 32) continue;
    }
    if ((flags & 2) != 0) {
      // remove all initial whitespace
      if (leadingSpace) {
        if (c >= 0 && c <= 32) continue;
        else leadingSpace = false;
      }

      // remove all carriage returns and repeat whitespace characters
      if (c == '\r') continue;
      else if (c == '\n') whiteSpace = true;
      else if (c >= 0 && c <= 32) {
        if (whiteSpace) continue;
        else {
          c = ' ';
          whiteSpace = true;
        }
      } else whiteSpace = false;

      // remove characters that repeat too many times
      if (c == oldChar) {
        repeat++;
        // A run of equal characters is cut short: at most 2 newlines in a row and at most 6 of any
        // other character are kept.
        if ((c == '\n' && repeat > 1) ||
          (repeat > 5)) continue;
      } else {
        oldChar = c;
        repeat = 0;
      }
    }

    if (bytes != null) {
      // copy to bytes
      bytes[j++] = (byte)c;
    } else {
      if (charset > -1) {
        // apply character conversion
        if (charset >= 100) {
          // decode utf-8 characters
          if (nextUtf == 0) {
            // UTF-8 follow bytes are stored from the top of utf down: for a three-byte sequence,
            // utf[2] holds the first follow byte and utf[1] the second.
            lead = c;  // utf-8 lead character
          } else {
            utf[--nextUtf] = c;  // utf-8 follow character
            // nextUtf counts down as follow bytes arrive, and the character is put together once
            // it reaches 1; the stored count is one more than the number of follow bytes.
            if (nextUtf > 1) {
              // have more UTF8 characters coming up that we
              // still need to read
              continue;
            }
          }

          if (lead < 0x80) c = (char)c;
          else if (lead < 0xc2) c = '?';
          else if (lead < 0xe0) {
            // need two characters total
            if (nextUtf == 0) {
              nextUtf = 2;
              continue;
            }
            c = (lead & 0x1f) << 6 |
                (utf[1] & 0x7f);
          } else if (lead < 0xf0) {
            // need three characters total
            if (nextUtf == 0) {
              nextUtf = 3;
              continue;
            }
            c = (lead & 0xf) << 12 |
                (utf[2] & 0x7f) << 6 | (utf[1] & 0x7f);
          } else c = '?';
          nextUtf = 0;
          lead = 0;
        } else if (c >= 0x80) {
          // character table lookup
          if (c < 0x100) c = charTable.charAt (c - 0x80);
          else c = '?';
        }
      }

      // store character into array of chars
      chars[j++] = (char)c;
    }
    // lastJ marks the end just after the last visible character, so that flag 2 can trim trailing
    // blanks.
    if (c > ' ') lastJ = j;
  }

  // trim trailing whitespace if this was requested.
  if ((flags & 2) != 0) {
    j = lastJ;
  }

  return j - resultOffset;
}

/**
 * Read the next HTML byte, skipping carriage returns.
 * @return the byte read, or 0 at the end of the input
 */
int nextByte () {
  int c;
  do {
    // Returning 0 at the end means a NUL byte inside the HTML also ends the conversion. The end
    // still counts as a byte read, so a step back after a peek at the end lands on the end again.
    if (readPos >= htmlEnd) { readPos++; return 0; }
    c = htmlData[readPos++] & 0xff;
  } while (c == '\r');
  return c;
}

/**
 * Convert the HTML in place, dropping tags and collapsing whitespace.
 * @param tag the buffer for tag names
 * @return 0 at the end of the input, -2 for an unterminated construct
 */
int convertHtml (StringBuffer tag) {
  boolean outputCharacters = true;
  int c;

  // scan for characters
  while ((c = nextByte ()) != 0) {
    if (c == '<') {
      // attempt to read tag between < and >
      c = nextByte ();
      if (c == '!') {
        c = nextByte ();
        if (c == '-') {
          c = nextByte ();
          if (c == '-') {
            // The comment scanner moves through states 0, 1 and 2 while reading "--", and reaches
            // 3 on the '>' that follows; extra dashes keep it in state 2.
            int scanState = 0;  // inside comment
            do {
              // scan for -->
              c = nextByte ();
              // An unterminated comment simply ends the scan at the end of the input, which then
              // drops everything after "<!--".
              if (c == 0) {
                break;
              }
              switch (scanState) {
                case 0:
                  if (c == '-') scanState++;
                  break;
                case 1:
                  scanState = c == '-' ? 2 : 0;
                  break;
                case 2:
                  scanState = c == '>' ? 3 : (c == '-' ? 2 : 0);
                  break;
              }
            } while (scanState != 3);
            continue;
          }
        }
        // Other "<!" declarations, such as DOCTYPE, are skipped up to the next '>', and -2 is
        // returned if there is none.
        do {
          if (c == '>') break;
          else {
            c = nextByte ();
            if (c == 0) return -2;
          }
        } while (true);
        continue;
      } else if (c == '/' || isLetter (c) || c == '_') {
        // attempt to read a tag
        tag.setLength (0);
        boolean end = false;
        if (c == '/') {
          end = true;
          c = nextByte ();
        }
        // A '/' followed by a character that is not a letter leaves the tag name empty, and no
        // block tag has an empty name.
        if (isLetter (c) || c == '_') tag.append ((char)c);

        // read the rest of the tag name
        while (true) {
          c = nextByte ();
          if (!isWordChar (c)&&
            c != '-' && c != '_' && c != ':') {
            break;
          }
          tag.append ((char)c);
        }
        while (c > 0 && c <= ' ') c = nextByte ();

        // skip all attributes of a start tag
        if (!end) {
          while (isLetter (c) || c == '_') {
            do {
              c = nextByte ();
            } while (isLetter (c) || c == '-' || c == '_' || c == ':');
            while (c > 0 && c <= ' ') c = nextByte ();
            if (c == '=') {
              // skip to start of attribute value
              c = nextByte ();
              while (c > 0 && c <= ' ') c = nextByte ();

              // read the attribute value quoted or raw
              if (c == '"' || c == '\'') {
                // read quoted attribute value
                int delimiter = c;
                do {
                  c = nextByte ();
                  if (c == 0) return -2;
                } while (c != delimiter);
                c = nextByte ();
              } else {
                while (c != '>' && c > ' ') {
                  if (c == 0) return -2;
                  c = nextByte ();
                }
              }
              while (c > 0 && c <= ' ') c = nextByte ();
            }
          }
        }

        // skip the '>' after a '/'
        if (c != '>') {
          if (c == '/') c = nextByte ();
        }

        // look up the tag
        String tagName = tag.toString ().toUpperCase ();
        int tagIndex;
        for (tagIndex = 0; tagIndex < blockTags.length;
          tagIndex++) {
          if (blockTags[tagIndex].equals (tagName)) break;
        }
        // Index 0 is BR, the only start tag that breaks the line; P and TD break it only on their
        // closing tags below.
        boolean lineBreak = tagIndex == 0;

        // do we need to output characters?
        if (end) {
          // Block tags are not nested: closing any of TITLE, SCRIPT, APPLET, STYLE or COMMENT
          // turns output back on, even if another one was opened later.
          if (tagIndex >= blockTagStart && tagIndex < blockTags.length) {
            // keep all characters again
            outputCharacters = true;
          }

          // closing BR, P and TD break the line
          if (tagIndex < blockTagStart) {
            lineBreak = true;
          }
        } else {
          if (tagIndex >= blockTagStart && tagIndex < blockTags.length) {
            // drop all characters
            outputCharacters = false;
          }
        }

        // output newline (one should suffice)
        if (outputCharacters && lineBreak && htmlStart < writePos &&
          htmlData[writePos - 1] != '\n') {
          htmlData[writePos++] = '\n';
        }
        continue;
      } else {
        readPos--;
        c = '<';
      }
    }

    // skip control characters other than line feeds
    if (c != '\n' && c < ' ') continue;

    // separate from the preceding text
    if (htmlStart < writePos &&
      (htmlData[writePos - 1] <= 0 || htmlData[writePos - 1] > ' ')) {
      htmlData[writePos++] = (byte)' ';
    }

    // add characters until next tag start
    for (; c != 0; c = nextByte ()) {
      if (c == '<') {
        // check if this is a valid tag
        int next = nextByte ();
        // nextByte steps over CRs, so when a CR follows the '<' this single step back does not
        // reach the byte that was peeked.
        readPos--;
        if (next == '!' || next == '/' || isLetter (next)) {
          readPos--;
          break;
        }
      }

      if (outputCharacters) {
        // change all whitespace into single spaces
        if (c > 0 && c <= ' ') {
          if (htmlStart < writePos &&
            (htmlData[writePos - 1] <= 0 || htmlData[writePos - 1] > ' ')) {
            htmlData[writePos++] = (byte)' ';
          }
        } else {
          // add a single character
          htmlData[writePos++] = (byte)c;
        }
      }
    }
  }

  return 0;
}

/**
 * Lay out one line of the current part.
 * @param currentStart the position where the line starts
 * @return the line
 */
Line layoutLine (int currentStart) {
  Decoder reader = ((Part)parts.elementAt (partIndex)).reader;

  // skip start whitespace
  reader.pos = currentStart;
  reader.skipSpaces ();
  int nextStart = reader.pos;
  int remainingWidth = textWidth;
  int i = nextStart, lastBreak = -1;

  // check for fit and remember all potential wrapping positions
  while (true) {
    char c = reader.nextChar ();
    // '\0' is the reader's end marker, so the line ends where the data ends.
    if (c == '\0') break;
    else if (c == '\n') {
      // complete a line
      lastBreak = i;
      break;
    } else {
      // check fit and remember space locations
      int width = font.charWidth (c);
      if (remainingWidth >= width) {
        if (c == ' ') lastBreak = i;
        // i moves to the start of the character just read, so the break positions point at the
        // character before the one that did not fit.
        i = reader.charStart;
        remainingWidth -= width;
      } else {
        // A word wider than the whole line has no space to break at and is cut at the last
        // character that fits.
        if (lastBreak < 0) lastBreak = i;
        // rewind to the break position
        reader.pos = lastBreak;
        // and skip the character there
        reader.nextChar ();
        break;
      }
    }
  }
  // At the end of the data the line reaches up to the last character read.
  if (lastBreak < 0 || reader.atEnd ()) lastBreak = i;

  // remove trailing whitespace
  reader.skipSpaces ();

  // set up the line object
  Line line = new Line ();
  line.start = nextStart;
  // A line that holds no character ends before its start, so a line of one character is drawn.
  line.end = remainingWidth < textWidth ? lastBreak : lastBreak - 1;
  // next is -1 when nothing is left to read, which stops both the first-screen layout and the
  // layout of later lines.
  line.next = reader.atEnd () ? -1 : reader.pos;

  return line;
}

/**
 * Load the message body.
 * @return true if a message body was loaded
 */
boolean loadBody () {
  state = 0;
  offset = 0;
  partIndex = 0;
  bodyLength = 0;
  body = null;

  // remove any existing parts
  parts.removeAllElements ();
  attachments.removeAllElements ();

  // attempt to read the whole body, then a limited part of it
  String filename = BaseStore.getPath ();
  filename += message.uid;
  // Message types below 1 keep the body in a .bdy file read from offset 0; other types read the
  // .eml file from bodyOffset.
  filename += message.format < 1 ? ".bdy" : ".eml";
  if ((body = MessageItem.readFileBytes (filename, -1, message.format < 1 ?
    0 : message.headerLength)) != null) {
    bodyLength = body.length;
  } else {
    // If the whole body cannot be read, only the first 15000 bytes are read and the message is
    // then treated as partial.
    if ((body = MessageItem.readFileBytes (filename, 15000,
      message.format < 1 ? 0 : message.headerLength)) != null) {
      partial = true;
      bodyLength = body.length;
    }
  }
  if (bodyLength == 0) {
    return false;
  }

  return true;
}

/**
 * Is a character a letter or a digit?
 * @param c the character to test
 * @return true if the character is a letter or a digit
 */
boolean isWordChar (int c) {
  return isDigit (c) || isLetter (c);
}

/**
 * Open the message body.
 */
void openBody () {
  // parse the message body
  parsePart (message.getData (), 0, message.getDataLength (), body,
    0, bodyLength, 0,
    (byte)0, false, 2 | (partial ? 1 : 0));
  if (parts.size () > 0) {
    selectedCharset = ((Part)parts.elementAt (0)).encoding;
  }
}

/**
 * Show this screen again.
 */
public void showList () {
  draft = null;
  viewer = null;
  display.setCurrent (this);
  setCommandListener (this);
  if (state == 0) {
    // load the body after the loading screen was painted
    repaint ();
    display.callSerially (this);
  }
}

/**
 * Show this screen.
 * @param display the display to use
 * @param handler the screen to return to
 */
public void show (Display display, ScreenHandler handler) {
  this.display = display;
  this.handler = handler;
  showList ();
}

/**
 * Read a token from a buffer into a string.
 * @param b the byte array containing characters
 * @param start the starting read offset
 * @param end the last byte
 * @param finish termination character or 0 for none
 * @param values the string array for the values
 * @param index the array index to set
 * @param decode if encoded-words should be decoded
 * @return the offset where the read has stopped, or the start
 *         offset if there was no token available
 */
static int readToken (byte[] b, int start, int end, byte finish,
 String[] values, int index, boolean decode) {
  int tokenStart = -1;
  int tokenEnd = -1;
  int i = start;

  // scan until the terminator or an illegal character
  while (i <= end) {
    int c = b[i];
    // With a finish character, every byte up to it belongs to the token, so a quoted value may
    // contain spaces and any punctuation.
    if (finish != 0 && c != finish) {
      // inside a quoted value
    } else if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') &&
      (c < '0' || c > '9') && c != '-' && c != '.') {
      break;
    }

    if (tokenStart < 0) tokenStart = i;
    tokenEnd = i;
    i++;
  }

  // save token text if we found one
  if (tokenStart >= 0) {
    // set name to token substring
    int tokenLength = tokenEnd - tokenStart + 1;
    char[] chars;
    int decodeLen;
    // The new char[] is never null; that test exists only so the array can be assigned inside the
    // condition.
    if (decode && (chars = new char[tokenLength]) != null &&
      (decodeLen = decodeEncodedWords (b, tokenStart, tokenLength,
        chars, 0, -1)) >= 0) {
      values[index] = new String (chars, 0, decodeLen);
    } else {
      values[index] = new String (b, tokenStart, tokenLength);
    }
  }

  return i;
}

/**
 * Parse a body part and add its text parts and attachments.
 * @param hdrs the buffer with the part headers
 * @param hdrsOffset the header start
 * @param hdrsLen the header length
 * @param data the buffer with the part body
 * @param dataOffset the body start
 * @param bodyLen the body length
 * @param charset the charset inherited from the parent part
 * @param encoding the transfer encoding inherited from the parent part
 * @param isAlt if only a score for choosing an alternative is wanted
 * @param flags part flags (1 = incomplete, 2 = clean up whitespace)
 * @return the score if isAlt is set, -1 for a non-text attachment, otherwise 0
 */
int parsePart (byte[] hdrs, int hdrsOffset, int hdrsLen, byte[] data,
 int dataOffset, int bodyLen, int charset, byte encoding,
 boolean isAlt, int flags) {
  Part attachment = null;
  byte[] endPattern = null;
  String[] values = new String[2];

  // check for content transfer encoding
  byte contentEncoding = encoding;
  int nextHdrs = parseHeaderValue (hdrs, hdrsOffset, hdrsLen, transferEncodingHeader, values);
  if (nextHdrs >= 0 && values[0] != null) {
    // A transfer-encoding header that is present but neither quoted-printable nor base64 resets
    // the encoding to none instead of keeping the inherited one.
    contentEncoding = 0;
    if (values[0].regionMatches (true, 0, "quoted-printable", 0, 16)) {
      contentEncoding = 'Q';
    } else if (values[0].regionMatches (true, 0, "base64", 0, 6)) {
      contentEncoding = 'B';
    }
  }

  // check for content-type, charset, and boundary information
  // charset will be considered for this entire part
  int messageCharset = charset;
  boolean text = false;
  boolean html = false;
  boolean multi = false;
  boolean alternative = false;
  boolean email = false;
  values[0] = null;
  values[1] = null;
  int value;
  if ((value = parseHeaderValue (hdrs, hdrsOffset, hdrsLen, contentTypeHeader, values)) < 0) {
    // no content type, then it's text/plain
    text = true;
  } else if (values[0] != null) {
    // got type/subtype, extract the rest
    messageCharset = MailMan.findCharsetIndex (
      findHeaderValue (hdrs, value, hdrsLen - (value - hdrsOffset), charsetParam, false));
    if (messageCharset == -1) {
      // use parent charset if none was available
      messageCharset = charset;
    }

    // evaluate the type and subtype
    String type = values[0].trim ();
    String subType = values[1];
    if (subType != null) subType = subType.trim ();
    if (type.regionMatches (true, 0, "text", 0, 4)) {
      text = true;
      if (subType == null || subType.length () <= 0) {
        // no subtype, plain is the default
      } else if (subType.regionMatches (true, 0, "plain", 0, 5)) {
        // plain text
      } else if (subType.regionMatches (true, 0, "html", 0, 4)) {
        html = true;
        text = false;
      } else {
        // other text subtypes are not shown as text
        text = false;
      }
    } else if (type.regionMatches (true, 0, "multipart", 0, 9)) {
      // multipart, extract the boundary
      multi = true;
      String boundary = findHeaderValue (
        hdrs, value, hdrsLen - (value - hdrsOffset), boundaryParam, false);
      if (boundary == null) {
        // no valid boundary found, ignore the part
        return 0;
      }
      // The byte pattern includes the leading "--" of every delimiter line. For example, boundary
      // "xyz" gives the five bytes "--xyz".
      endPattern = ("--" + boundary).getBytes ();

      // check for alternative multipart
      if (subType != null && subType.length () > 0) {
        alternative = subType.regionMatches (true, 0, "alternative", 0, 11);
      }
    } else if (type.regionMatches (true, 0, "message", 0, 7)) {
      // embedded email message
      email = true;
    }
  }

  // check for filename
  values[0] = null;
  values[1] = null;
  // A multipart is never saved as a file; the disposition is checked only on leaf parts.
  if (!multi &&
    (value = parseHeaderValue (hdrs, hdrsOffset, hdrsLen, dispositionHeader, values)) >= 0 &&
    values[0] != null && (values[0].trim ().regionMatches (true, 0, "attachment", 0, 10) ||
    (!text && !html))) {
    // got a disposition field that has attachment or non-
    // text type, treat it as a file
    if ((flags & 1) == 0) {
      String filename = findHeaderValue (hdrs, value, hdrsLen - (value - hdrsOffset), filenameParam, true);
      if (filename == null || filename.length () <= 0) {
        filename = "filename.unk";
      }
      // add the part to the attachment array as a new part
      attachments.addElement (attachment = new Part (data, dataOffset, bodyLen, contentEncoding));
      attachment.name = filename;
      if (email) attachment.flags |= 4;
    }
    // A non-text attachment returns -1; as a score this is always lower than any text alternative.
    if (!email && (!text && !html)) {
      // not text; ignore the rest of the part
      return -1;
    }
  }

  if (text || html) {
    // handle plain text and HTML text
    if (isAlt) {
      // score for choosing an alternative
      if (text) return 100;
      else if (html) return 50;
      else return 0;
    } else {
      // see if we need to decode the encoding
      boolean decoded = false;
      if (contentEncoding != 0) {
        // remove content transfer encoding
        decoded = true;
        // Decoding writes back into the same buffer at the same start; this works because decoded
        // output is never longer than its input, so the write position never passes the read
        // position.
        bodyLen = decodeBody (data, dataOffset, bodyLen, contentEncoding, -1, null, data, dataOffset, flags & 2);
      }
      if (html) {
        // convert html, then clean up the result
        decoded = false;
        // HTML is stripped after the transfer encoding is removed, because the tags are only
        // visible in the decoded bytes.
        bodyLen = stripHtml (data, dataOffset, bodyLen, 0);
      }

      if (!decoded) {
        // copy the bytes, applying the whitespace flags
        bodyLen = decodeBody (data, dataOffset, bodyLen, (byte)0, -1, null, data, dataOffset, flags & 2);
      }

      // add the body part
      Part part = new Part (data, dataOffset, bodyLen, messageCharset);
      parts.addElement (part);
      part.flags |= flags | (html ? 8 : 0);
      if (attachment != null) {
        // The attachment shares its bytes with the text part, which are now decoded and cleaned in
        // place, so flag 2 has them read again from the file when the attachment is saved.
        attachment.flags |= 2;

        // show the attachment name with the part
        part.name = attachment.name;
        part.flags |= 0x10;
      }
    }
  } else if (email) {
    // message/rfc822 message
    if (isAlt) {
      return 75;
    }

    // remove the transfer encoding of the message
    if (contentEncoding != 0) {
      bodyLen = decodeBody (data, dataOffset, bodyLen, contentEncoding, -1, null, data, dataOffset, 0);
    }

    // find the end of the message headers
    int headersEnd = dataOffset;
    // An embedded message is split at its first blank line, and its headers and body are parsed as
    // a part of their own.
    while (headersEnd <= dataOffset + bodyLen - 4 &&
      !(data[headersEnd] == '\r' && data[headersEnd + 1] == '\n' &&
      data[headersEnd + 2] == '\r' && data[headersEnd + 3] == '\n'))
      headersEnd++;
    if (headersEnd <= dataOffset + bodyLen - 4) {
      // The parent's charset and encoding are passed down rather than the ones found for this
      // part; the inner headers set their own values.
      parsePart (data, dataOffset, headersEnd - dataOffset,
        data, headersEnd + 4, bodyLen - (headersEnd + 4 - dataOffset),
        charset, encoding, false, flags);
    }
    return 0;
  } else if (multi) {
    // handle multipart content
    if (isAlt) return 0;
    if (endPattern == null || endPattern.length == 0) return 0;

    // parse each part; for alternatives keep the best scoring one
    int patternLen = endPattern.length;
    int partStart = -1;
    int i = dataOffset;
    int last = dataOffset + bodyLen - 1;
    int bestTextLength = 0;
    int bestPartStart = 0, bestPartLen = 0;
    int bestPartBodyStart = 0, bestPartBodyLen = 0;
    int bestFlags = 0;
    for (; i <= last; i++) {
      // check for the boundary pattern
      int j = 0;
      int t = i;
      while (j < patternLen && t <= last && data[t] == endPattern[j]) {
        j++; t++;
      }

      // see if the current part ends at this location
      if (j >= patternLen || (partStart != 0 && t >= last)) {
        boolean incompletePart = j < patternLen;
        int partFlags = incompletePart ? (flags | 1) : flags;

        int start = 0, startLen = 0;
        int lastText = 0, lastLen = 0;

        // check if the current part had a start
        int partLen;
        if (partStart != -1 && (partLen = i - partStart) > 0) {
          // find the end of the part headers
          int end = partStart;
          // The header block ends at the first blank line (CR LF CR LF); a part with no blank line
          // before the next boundary is skipped entirely.
          while (end <= i - 3 &&
            !(data[end] == '\r' && data[end + 1] == '\n' &&
            data[end + 2] == '\r' && data[end + 3] == '\n')) end++;
          if (end <= i - 3) {
            int headersEnd = end + 4;
            start = partStart;
            startLen = headersEnd - partStart;
            lastText = partStart + startLen;
            lastLen = partLen - startLen;

            if (startLen >= 0 && lastLen > 0 &&
             // skip an incomplete alternative once one was found
             (!alternative || !incompletePart || bestPartBodyLen <= 0)) {
              int length = parsePart (
                data, start, startLen, data, lastText, lastLen,
                charset, encoding, alternative, partFlags);
              // Scores come from parsePart with isAlt set: plain text 100, message 75, HTML 50, so
              // plain text wins over HTML when both are present.
              if (alternative && length > bestTextLength) {
                bestTextLength = length;
                bestPartStart = start;
                bestPartLen = startLen;
                bestPartBodyStart = lastText;
                bestPartBodyLen = lastLen;
                bestFlags = partFlags;
              }
            }
          }
        }

        // no further boundary, stop
        if (incompletePart) {
          break;
        }

        // closing boundary ends the multipart
        i += patternLen;
        // A boundary followed by "--" is the closing delimiter, and any epilogue after it is
        // ignored.
        if (i <= last - 1 && data[i] == '-' && data[i + 1] == '-') {
          break;
        }

        // skip the line break after the boundary
        while (i <= last && (data[i] == '\n' || data[i] == '\r')) i++;
        partStart = i;
      }
    }

    // The winning alternative is parsed a second time with isAlt false; the scoring pass did not
    // decode or add any parts.
    if (alternative && bestPartBodyLen > 0) {
      // add only the chosen alternative
      parsePart (data, bestPartStart, bestPartLen,
        data, bestPartBodyStart, bestPartBodyLen,
        charset, encoding, false, bestFlags);
    }
    // Each part is parsed in place, so later parts are read from the same data buffer that earlier
    // parts already rewrote; only the byte range of each part is changed.
    return 0;
  }

  return 0;
}

/**
 * Handle menu selection.
 * @param c the command that was invoked
 * @param d the displayable from which the command was invoked
 */
public void commandAction (Command c, Displayable d) {
  boolean update = true;
  boolean rebuild = false;
  // Each command is identified by its priority, so every priority must be unique on this screen: 1
  // and 2 for returning, 3 for reply, 4 onwards for charsets, 50 to 53 for views, and 98 to 299
  // for saving.
  int id = c.getPriority ();
  if (id == 1) {
    message.flags &= ~MessageItem.FLAG_DELETED;
    message.flags |= MessageItem.FLAG_WHOLE_PENDING;
    // For id 1 the list screen decides whether to go back; if it accepts the entry, handling goes
    // on as the plain return with id 2.
    if (!handler.acceptEntry (index, message)) return;
    id = 2;
  }

  if (id == 3) {
    // figure out the recipient of the reply
    try {
      String[] address = splitAddress (message.getFrom ());
      if (address[1].length () <= 0) return;

      // new blank message to the reply address
      draft = new FolderItem (true);
      draft.toAddress = address[1];
      draft.subject = "Re: " + message.getSubject ();
      ComposeScreen compose = draft.compose (0);
      compose.menu = new MenuList (2);
      if (compose.menu == null) return;
      compose.show (display, this);
    } catch (Throwable t) {
      // nothing
    }
    return;
  }

  if (id >= 4 &&
   id < 4 + MailMan.charsetNames.size ()) {
    selectedCharset = id - 4;
    if (selectedCharset >= MailMan.charsetLabels.size ()) {
      // Charset commands beyond the table-based labels select UTF-8 through the value 100.
      selectedCharset = 100;
    }
    rebuild = true;
  } else if (id == 2) {
    // return to the list
    message = null;
    handler.showList ();
    return;
  } else if (id == 51) {
    // show the text from the current position in a text box
    Part part = ((Part)parts.elementAt (partIndex));
    if (part.reader != null) {
      Decoder reader = part.reader;
      StringBuffer buffer = new StringBuffer (544);
      reader.pos = offset;
      buffer.setLength (0);
      // The text box shows at most 512 characters, starting from the first line on screen.
      for (int i = 0; i < 512; i++) {
        char ch = reader.nextChar ();
        if (ch == '\0') break;
        buffer.append (ch);
      }
      if (buffer.length () > 0) {
        TextBox r = new TextBox (MailMan.localize ("in01"),
          buffer.toString (), 4096, 0);
        r.addCommand (new Command (MailMan.localize ("mi00"), Command.BACK, 53));
        display.setCurrent (r);
        r.setCommandListener (this);
      }
    }
    return;
  } else if (id == 53) {
    // return from text box
    showList ();
    return;
  } else if (id == 52) {
    new MessageCanvas (message, index, 1).show (display, this);
    return;
  } else if (id == 50) {
    // show the raw message
    if (loadBody ()) {
      state = 1;

      // add the header and body part of the message
      parts.addElement (new Part (message.getData (), 0, message.getDataLength (), -1));
      parts.addElement (new Part (body, 0, bodyLength, -1));
    }
  } else if (id >= 198 &&
      id < 300) {
    // write the message or an attachment to the chosen store
    boolean failed = true;
    Part attachment = null;
    // Ids 198 and 199 save the whole message, and ids 200 and up save the attachment with index id
    // - 200; they come back from requestPart as the menu id plus 100.
    boolean wholeMessage = id < 200;
    boolean reopen = wholeMessage;
    if (!wholeMessage) {
      attachment = (Part)attachments.elementAt (id - 200);
      // Flag 2 marks an attachment whose bytes were cleaned in place, so the body is read again to
      // get the raw bytes, which are then decoded with the attachment's own encoding.
      if ((attachment.flags & 2) != 0) {
        // force re-open of the body
        reopen = true;
        attachment.data = null;
      }
    }

    // reload the body if needed
    if ((!reopen) || loadBody ()) {
      String storage = null;
      BaseStore store = null;
      try {
        storage = FileBrowser.getInstance ().selectedPath.trim ();

        if (!wholeMessage && attachment.encoding != 0) {
          // remove encoding for this part
          attachment.length = decodeBody (
            body, attachment.start, attachment.length,
            (byte)attachment.encoding, -1, null, body,
            attachment.start, 0);
          attachment.encoding = 0;
        }
        store = BaseStore.openFile (storage, 17);

        // write the data to the file
        if (wholeMessage) {
          // write headers and body
          store.write (message.getData (), 0, message.getDataLength ());
          store.write (body, 0, body.length);
        } else {
          // write only attachment data
          store.write (body, attachment.start, attachment.length);
        }
        failed = false;
        // Setting storage to null prevents the written file from being deleted below.
        storage = null;  // keep the written file
      } catch (Throwable t) {
        // storage is kept around to delete upon failure
      }
      if (store != null) store.close ();
      // After a failure the file that was only partly written is removed.
      if (storage != null) BaseStore.remove (storage);
      // After an attachment is decoded into the reloaded body, the body is read once more.
      if (reopen && (wholeMessage || loadBody ())) {
        // parse the reloaded body again
        openBody ();
        state = 1;
      }
    }

    if (failed) {
      update = false;
      MailMan.showError (MailMan.localize ("e02"));
    } else {
      FileBrowser.getInstance ().close ();
    }
  } else if ((id >= 100 &&
      id < 198) || id == 98) {
    // get attachment name
    String name;
    if (id >= 100) {
      Part attachment = (Part)attachments.elementAt (id - 100);
      name = attachment.name;
    } else {
      name = message.uid + ".eml";
    }

    // ask the app to choose where to save this part
    FileBrowser.getInstance ().open (
      this, 301, id + 100, true, display, name);
    return;
  }

  if (update) {
    // scroll to top of new message and repaint
    scrollTo (0, rebuild);
    showList ();
  }
}

/**
 * Decode encoded words in a header value.
 * @param b the byte array containing the value
 * @param offset the offset where the value starts
 * @param len the value length
 * @param chars the buffer that gets the decoded characters
 * @param resultOffset the offset at which the decoding will be placed
 * @param charset the character set for bytes outside encoded words
 * @return the resulting length of the decoding, negative if not possible
 */
static int decodeEncodedWords (byte[] b, int offset, int len, char[] chars,
 int resultOffset, int charset) {
  if (len < 0 || chars == null) return -1;
  else if (len == 0) return 0;

  int j = resultOffset;
  int lastJ = resultOffset;
  int i = offset;
  int last = offset + len - 1;
  String charTable = MailMan.getCharsetLabel (charset);
  if (charset < 100 && charTable == null) {
    // undefined charset name, treat data as ASCII
    charset = -1;
  }

  // utf-8 decoding variables
  int[] utf = new int[4];
  int nextUtf = 0;
  int lead = 0;

  // scan for encoded words character by character
  while (i <= last) {
    // Encoded words follow the MIME header form: =?charset?encoding?text?=.
    if (i < last && b[i] == '=' && b[i + 1] == '?') {
      // see if we have an encoded word
      int pos = i + 2;
      int h = pos;
      while (pos < last && b[pos] != '?') pos++;
      int charsetLen = pos - h;
      if (pos < last) {
        int charsetIndex = MailMan.findCharsetIndex (new String (b, h, charsetLen));
        pos += 1;
        int encoding = b[pos++];
        // An encoded word with an unknown charset is not decoded; its bytes are copied as plain
        // characters.
        if (charsetIndex != -1 && pos < last && b[pos] == '?') {
          pos += 1;
          h = pos;
          while (pos < last && (b[pos] != '?' || b[pos + 1] != '=')) pos++;
          if (pos < last) {
            int encodedLen = pos - h;
            pos += 2;
            // drop whitespace between adjacent encoded words
            if (lastJ >= 0) j = lastJ;
            int added = decodeBody (b, h, encodedLen, (byte)encoding,
              charsetIndex, chars, null, j, 1);
            if (added >= 0) {
              if (encoding == 'q' || encoding == 'Q') {
                // replace underscores with spaces
                for (int k = j; k < j + added; k++) {
                  if (chars[k] == '_') chars[k] = ' ';
                }
              }
              j += added;
              lastJ = j;
              i = pos;
              continue;
            }
          }
        }
      }
    }

    // add a character that is not part of an encoded word
    int c = b[i++] & 0xff;
    // Control characters outside encoded words are dropped, which also removes the CR LF of folded
    // header lines.
    if (c < 32) continue;

    // set up charset-aware character conversion
    if (charset >= 100) {
      // decode utf-8 characters
      if (nextUtf == 0) {
        lead = c;  // utf-8 lead character
      } else {
        utf[--nextUtf] = c;  // utf-8 follow character
        if (nextUtf > 1) {
          // have more UTF8 characters coming up that we
          // still need to read
          continue;
        }
      }

      // process the utf-8 characters after collecting the bytes
      if (lead < 0x80) c = (char)c;
      else if (lead < 0xc2) c = '?';
      else if (lead < 0xe0) {
        // need two characters total
        if (nextUtf == 0) {
          nextUtf = 2;
          continue;
        }
        c = (lead & 0x1f) << 6 |
            (utf[1] & 0x7f);
      } else if (lead < 0xf0) {
        // need three characters total
        if (nextUtf == 0) {
          nextUtf = 3;
          continue;
        }
        c = (lead & 0xf) << 12 |
            (utf[2] & 0x7f) << 6 | (utf[1] & 0x7f);
      } else {
        c = '?';
      }

      // reset for the next character
      lead = 0;
      nextUtf = 0;
    } else if (c >= 0x80 && charset > -1) {
      // character table lookup
      if (c < 0x100) c = charTable.charAt (c - 0x80);
      else c = '?';
    }

    // add the character
    chars[j++] = (char)c;
    // A space written after an encoded word leaves lastJ set, so the next encoded word can write
    // over it.
    if (c > 32) {
      lastJ = -1;
    }
  }

  return j - resultOffset;
}

/**
 * Find a header in a buffer.
 * @param b the byte array containing characters
 * @param offset the starting read offset
 * @param len the header length
 * @param target the target header field name
 * @param posLen the array that gets the field content position and length
 * @return true if a header was found
 */
static boolean matchHeader (byte[] b, int offset, int len,
 byte[] target, int[] posLen) {
  int i = offset;
  int last = offset + len - 1;
  int j;
  int targetLen = target.length;
  boolean fieldFound = false;
  boolean broken = false;
  int lastEnd = offset;

  // scan character by character
  while (i <= last && !fieldFound && !broken) {
    // check next header name
    for (j = 0; j < targetLen && i <= last; j++, i++) {
      int h = b[i];
      int t = target[j];
      // Matching ignores case only for input letters, so the target must be given in lower case,
      // as all the static header names are.
      if (t != h &&
        (h < 'A' || h > 'Z' || t != (h + ('a' - 'A')))) break;
    }
    // The name must be directly followed by ':'; a longer header that merely starts with the
    // target, such as "date-x", does not match.
    if (i <= last && j >= targetLen && b[i] == ':') {
      i++;

      // found the header
      // skip space characters
      while (i <= last && b[i] == ' ') {
        i++;
      }

      fieldFound = true;
      posLen[0] = i;
    }

    // skip to the end of this header, including continuation lines
    broken = false;
    while (true) {
      // The end of a header is CR LF not followed by a space or tab; a folded continuation line
      // belongs to the same field.
      if (i > last || b[i] == '\r') {
        lastEnd = i;
        if (++i > last) break;
        if (b[i] == '\n') {
          if (++i > last || (b[i] != '\t' && b[i] != ' ')) break;
        } else {
          // A CR that is not followed by LF stops the whole scan, and any field found so far is
          // still returned.
          broken = true;
          break;
        }
      } else {
        i++;
      }
    }
  }

  if (fieldFound) {
    // The length reaches up to the CR of the last line, so a folded value includes its inner CR LF
    // and indentation.
    posLen[1] = lastEnd - posLen[0];
    return true;
  } else {
    return false;
  }
}

/**
 * Read a type/subtype pair from a header.
 * @param b the byte array containing characters
 * @param off the starting read offset
 * @param len the header length
 * @param target the header field name
 * @param result the array that gets the type and subtype separately
 * @return the offset where the type/subtype ends, -1 if not found
 */
static int parseHeaderValue (byte[] b, int off, int len,
 byte[] target, String[] result) {
  int[] posLen = new int[2];
  if (!matchHeader (b, off, len, target, posLen)) return -1;
  int i = posLen[0];
  int length = posLen[1];
  if (length <= 0) return -1;

  // get type and subtype
  int last = i + length - 1;
  int end = readToken (b, i, last, (byte)0, result, 0, false);

  // set subtype if there was a separator
  if (b[end] == '/') {
    end = readToken (b, end + 1, last, (byte)0, result, 1, false);
  }

  return end;
}

/**
 * Load and parse the message body.
 */
public void run () {
  if (state == 0) {
    try {
      // Any exception while loading or parsing leaves the screen in the error state (-1) instead
      // of passing the exception on.
      if (loadBody ()) {
        openBody ();
        scrollTo (0, false);
        state = 1;
        message.flags &= ~MessageItem.FLAG_MULTIPART;
        if ((attachmentCount = attachments.size ()) > 0) {
          // add the attachment commands
          message.flags |= MessageItem.FLAG_MULTIPART;
          addCommand (new Command (MailMan.localize ("in03"), Command.SCREEN, 99));
          // At most 50 attachment commands are added, which keeps their priorities within
          // 100..149.
          for (int i = 0; i < attachmentCount && i < 50; i++) {
            addCommand (new Command (((Part)attachments.elementAt (i)).name, Command.SCREEN, 100 + i));
          }
        }
      } else {
        state = -1;
      }
    } catch (Throwable t) {
      state = -1;
    }
    repaint ();
  }
}

/**
 * Scroll the view.
 * @param change 0 to lay out the current part from its start,
 *               otherwise the lines to scroll (1 = one line, more = a page)
 * @param rebuild if the reader must be created again
 * @return 1 if the view changed, 2 at either end
 */
int scrollTo (int change, boolean rebuild) {
  int partCount = parts.size ();
  if (partIndex >= partCount) {
    return 2;
  }
  Part part = (Part)parts.elementAt (partIndex);
  if (part.reader == null || rebuild) {
    statusMessage = null;
    // A selected charset overrides the part's own for every part; a value of 100 or more selects
    // UTF-8 decoding.
    part.reader = new Decoder (part.data, part.start, part.length,
      selectedCharset < 0 ? part.encoding : selectedCharset, part.flags);
    if ((part.flags & 0x10) != 0) {
      statusMessage = part.name;
    } else if ((part.flags & 4) != 0) {
      statusMessage = MailMan.localize ("in05");
    }
  }
  int remaining = height;
  // Example: a height of 160 with 16-pixel lines gives 10 page lines, or 9 when a status line is
  // shown.
  int pageLines = height / lineHeight;
  if (statusMessage != null && pageLines > 1) {
    pageLines--;
  }
  if (change == 0) {
    // lay out the first screen of the part
    int pos = part.reader.pos = part.start;
    firstLine = 0;
    offset = pos;
    lines.removeAllElements ();
    for (; remaining >= lineHeight; remaining -= lineHeight) {
      Line line = layoutLine (pos);
      lines.addElement (line);
      if (line.next < 0) {
        break;
      }
      pos = line.next;
    }
  } else if (change > 0) {
    // A single-line step is ignored while the title bar is shown; that first key press only hides
    // the bar.
    if (!atTop || change > 1) {
      int step = pageLines;
      if (change == 1) {
        step = 1;
      } else if (atTop) {
        // Leaving the title bar moves one line less, because the bar has already pushed the first
        // page down by one line.
        step--;
      }
      // lay out the lines needed for the next screen
      int lineCount = lines.size ();
      // Lines are laid out only as far as the new screen needs, so long parts are never laid out
      // in full.
      int needed = firstLine + step + pageLines - lineCount;
      Line line = (Line)lines.elementAt (lineCount - 1);
      for (int k = 0; k < needed && line.next >= 0; k++) {
        lines.addElement (line = layoutLine (line.next));
      }
      int newCount = lines.size ();
      // A step that would run past the last line moves on to the next part, which is then laid out
      // from its start.
      if (firstLine + step >= newCount) {
        // move on to the next part
        if (partIndex + 1 >= partCount) {
          return 2;
        }
        atTop = false;
        // The reader is dropped when leaving a part, so the part is decoded again with the current
        // charset when it is shown next.
        part.reader = null;
        partIndex++;
        offset = 0;
        return scrollTo (0, false);
      }
      firstLine += step;
      offset = ((Line)lines.elementAt (firstLine)).start;
    }
    atTop = false;
  } else {
    if (firstLine <= 0) {
      if (partIndex == 0) {
        if (atTop) {
          return 2;
        }
        // show the title bar again
        atTop = true;
        repaint ();
        return 1;
      }
      // move back to the previous part
      part.reader = null;
      partIndex--;
      offset = 0;
      return scrollTo (0, false);
    }
    if (change == -1) {
      firstLine--;
    } else {
      firstLine -= pageLines;
      if (firstLine < 0) {
        atTop = true;
        firstLine = 0;
      }
    }
    offset = ((Line)lines.elementAt (firstLine)).start;
  }

  // compute the scroll thumb position over all parts
  totalHeight = 0;
  // The thumb position is measured in bytes over all parts, not in lines. For example, at byte 300
  // of the second part after a first part of 1000 bytes, the offset is 1300.
  scrollOffset = offset - part.start;
  for (int k = 0; k < partCount; k++) {
    Part other = (Part)parts.elementAt (k);
    totalHeight += other.length;
    if (k < partIndex) {
      scrollOffset += other.length;
    }
  }
  repaint ();
  return 1;
}

/**
 * Split an address into display name and mail address.
 * @param address the address text
 * @return the name and the mail address, empty if not found
 */
static String[] splitAddress (String address) {
  String[] result = {"", ""};
  String text = address.trim ();
  int length = text.length ();
  if (length != 0) {
    if (text.charAt (0) == '"') {
      // quoted display name
      int quote = text.indexOf ('"', 1);
      // An opening quote with no closing quote gives an empty name and an empty address.
      if (quote < 1) {
        return result;
      }
      result[0] = text.substring (1, quote).trim ();
      if (quote + 1 >= length) {
        return result;
      }
      text = text.substring (quote + 1).trim ();
      if (text.length () == 0) {
        return result;
      }
    } else {
      int space = text.indexOf (' ');
      if (space > 0) {
        result[0] = text.substring (0, space).trim ();
        text = text.substring (space).trim ();
      }
    }
    // address in angle brackets
    int open = text.indexOf ('<');
    if (open >= 0) {
      open++;
      int close = text.indexOf ('>', open);
      // Angle brackets must hold at least 3 characters; otherwise the address stays empty and only
      // the name is returned.
      if (close < open || close - open < 3) {
        return result;
      }
      text = text.substring (open, close).trim ();
    }
    result[1] = text;
  }
  return result;
}

/**
 * Is a character a letter?
 * @param c the character to test
 * @return true if the character is an ASCII letter
 */
boolean isLetter (int c) {
  return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
}

/**
 * Inner class to hold body part information.
 */
class Part {
  int flags;
  byte[] data;
  int start;
  int length;
  int encoding;
  String name;
  Decoder reader;

  /**
   * Constructor, sets the data fields.
   * @param data the data array
   * @param start the start position in the array
   * @param length the part data length
   * @param encoding the transfer encoding or charset
   */
  Part (byte[] data, int start, int length, int encoding) {
    flags = 0;
    reader = null;

    this.data = data;
    this.start = start;
    this.length = length;
    this.encoding = encoding;
  }
}

/**
 * Decodes the characters of a text part.
 */
class Decoder {
  int pos;                    // current read position
  int end;                    // end of array position
  int charset;                // character set for conversion
  int charStart;              // start of the last character read
  String charTable;           // table for > 0x80 chars
  byte[] data;                // associated data array
  int decodeFlags;            // configured in constructor
  int[] utfBuffer = new int[4];
  StringBuffer entityName;

  /**
   * Constructor.
   * @param data the data array
   * @param start the start position
   * @param length the data length
   * @param charset the character set
   * @param flags the part flags (8 = decode HTML entities)
   */
  Decoder (byte[] data, int start, int length,
   int charset, int flags) {
    this.data = data;
    pos = start;
    charStart = start;
    end = start + length;

    // set up the table for table-based charsets
    this.charset = charset;
    if (this.charset < 100) {
      charTable = MailMan.getCharsetLabel (this.charset);
      if (charTable == null) this.charset = -1;
    }

    this.decodeFlags = flags;

    // set up entity name builder
    if ((this.decodeFlags & 8) != 0) {
      entityName = new StringBuffer (10);
    }
  }

  /**
   * Is the end of the data reached?
   * @return true if there are no characters left
   */
  boolean atEnd () {
    if (pos < end) return false;

    return true;
  }

  /**
   * Read the next character and move on.
   * @return the character read, or '\0' if there are no
   *         characters left to read
   */
  char nextChar () {
    int c, h;
    int ulen = 0;
    int lead = 0;

    charStart = pos;
    while ((c = readByte ()) != 0) {
      // Entities are decoded only for parts with flag 8, which marks text that came from HTML.
      if ((decodeFlags & 8) != 0 && c == '&') {
        // decode an entity that starts with '&'
        c = readByte ();
        if (c == '#') {
          // read a numeric entity in decimal or hex
          int radix = 10;
          int value = 0;
          h = readByte ();
          if (h == 'x' || h == 'X') {
            radix = 16;
            h = readByte ();
          }

          // read until first invalid character
          while (true) {
            if (h >= '0' && h <= '9') h -= '0';
            else if (h >= 'A' && h <= 'F') h = (h - 'A') + 10;
            else if (h >= 'a' && h <= 'f') h = (h - 'a') + 10;
            else break;
            // There is no range check, so a large numeric entity overflows and is later cut down
            // to a char.
            value = value * radix + h;
            h = readByte ();
          }
          c = value;
        } else if (isLetter (c)) {
          // read an entity name
          int h2 = c;
          int i = 0;
          entityName.setLength (0);
          entityName.append ((char)h2);
          do {
            // break on ';' or a non-word character
            h2 = readByte ();
            if (h2 == ';' || !isWordChar (h2)) break;
            entityName.append ((char)h2);
            i++;
          } while (i < 10);

          // convert the entity name
          String entity = entityName.toString ().toUpperCase ();
          for (i = 0; i < entities.length; i += 2) {
            if (entities[i].equals (entity)) {
              c = entities[i + 1].charAt (0);
              break;
            }
          }
          // An unknown entity name turns into '?'; the ';' that ends it is consumed and dropped.
          if (i >= entities.length) c = '?';
        }
      } else if (charset >= 100) {
        // decode utf-8 characters
        if (ulen == 0) {
          lead = c;  // utf-8 lead character
        } else {
          utfBuffer[--ulen] = c;  // utf-8 follow character
          // Follow bytes are kept in ulen, which is local, so a multi-byte character is decoded
          // within a single nextChar call.
          if (ulen > 1) continue;
        }

        // process the utf-8 characters after collecting the bytes
        if (lead < 0x80) c = (char)c;
        else if (lead < 0xc2) c = '?';
        else if (lead < 0xe0) {
          // need two characters total
          if (ulen == 0) {
            ulen = 2;
            continue;
          }
          c = (lead & 0x1f) << 6 |
              (utfBuffer[1] & 0x7f);
        } else if (lead < 0xf0) {
          // need three characters total
          if (ulen == 0) {
            ulen = 3;
            continue;
          }
          c = (lead & 0xf) << 12 |
              (utfBuffer[2] & 0x7f) << 6 | (utfBuffer[1] & 0x7f);
        } else {
          c = '?';
        }

        // reset for the next character
        lead = 0;
        ulen = 0;
      } else if (c >= 0x80 && charset > -1) {
        // character table lookup
        if (c < 0x100) c = charTable.charAt (c - 0x80);
        else c = '?';
      }

      // skip carriage returns, turn other control characters into spaces
      if (c != '\r') {
        // Other control characters and bytes up to 32 turn into spaces, so the layout breaks lines
        // only at '\n'.
        if (c != '\n' && c >= 0 && c <= 32) {
          c = ' ';
        }
        return (char)c;
      }
    }

    return '\0';
  }

  /**
   * Read a byte from the array.
   * @return the byte read, or 0 if there were no more bytes
   */
  int readByte () {
    if (pos >= end) return 0;

    // convert the bytes into an unsigned integer
    return data[pos++] & 0xff;
  }

  /**
   * Skip spaces, but not line feeds.
   */
  void skipSpaces () {
    // Bytes of 0x80 or more are negative and are never skipped as spaces.
    while (pos < end && data[pos] != 0x0a && data[pos] >= 0 &&
      data[pos] <= ' ') pos++;
  }
}

class Line {
  int start;  // starting character position
  int end;  // ending character position
  int next;  // first position in next line, -1 at the end
}
}
