/*
 * Runs a mail session on a worker thread behind a progress form. In SMTP mode it sends every list
 * item whose flag bit 0x100 is set through the first loaded account. Otherwise it logs in to each
 * account's POP3 server, lists the mailbox and downloads, skips or deletes messages by their UIDL.
 * start shows the form and starts run, which drives the protocol through sendLine, readReply,
 * expectOk, expectReply, readNumber and readToken; these all share lineBuffer with its
 * bufferLength and position cursors, so a reply must be parsed before the next line is sent or
 * encoded. commandAction, on the UI thread, reaches the worker only through abortRequested,
 * rerunRequested and running, which also switch POP3 checking into a periodic mode that alerts the
 * user when a mailbox count changes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * a Form that is also its own CommandListener and worker Runnable, so the UI thread and the worker
 * thread work on the same fields
 */
class AboutScreen extends Form
   implements Runnable, CommandListener {

   /**
    * thread running run; commandAction checks isAlive on it and replaces it to start a periodic
    * run
    */
   Thread worker;
   /**
    * receives sent and downloaded messages through addOrUpdate and removeItem; its list head is
    * the default message list, and several steps check it for null
    */
   MenuList store;
   ScreenHandler callback;
   /**
    * head of the list walked for flagged messages to send, or searched for server UIDLs; after
    * each POP3 account of a normal check it is reset to the store's head
    */
   Item2 firstItem;
   /**
    * contacts looked up by id for RCPT TO; loaded on demand when a message has recipientIds, and
    * dropped at the end of each pass
    */
   RecordCache recipients;
   /**
    * the count shown after the slash by setProgressStatus: messages to send, or messages in the
    * mailbox
    */
   int total;
   /**
    * the gauge shows 100*progress/progressMax; the unit changes by phase: protocol steps while
    * sending, bytes for an attachment or a download, seconds while waiting
    */
   int progressMax, progress;
   Gauge gauge;
   StringItem statusItem;
   /**
    * last text passed to setStatus; the error log puts it before the message so the failing step
    * shows
    */
   String status;
   /**
    * set by commandAction on the UI thread and polled by readLine, the attachment loop, the
    * download loop and the waits
    */
   boolean abortRequested;
   boolean smtpMode;
   Display display;
   /**
    * this and bytesRead are never reset, so the totals logged at the end of each pass cover the
    * whole run
    */
   int bytesSent;
   int bytesRead;
   /**
    * bufferLength is the number of valid bytes in lineBuffer, position the parse cursor used by
    * readNumber, readToken and skipSpaces
    */
   int bufferLength, position;
   /**
    * shared by reply reading, sendLine and encodeData, so each use overwrites what the previous
    * one left
    */
   byte[] lineBuffer;
   /**
    * unread window of inBuffer; closeConnection zeroes both so no byte carries over to a new
    * connection
    */
   int inPos, inCount;
   byte[] inBuffer;
   /**
    * running is true only in periodic mode; rerunRequested makes run take one more pass after a
    * periodic run is stopped
    */
   boolean running, rerunRequested;
   /**
    * minutes between periodic passes, read from the emailWaiting setting with 15 as default
    */
   int intervalMinutes;
   /**
    * error-free periodic passes so far; at 0 the next STAT records each account's baseline count
    */
   int cycles;
   /**
    * the account's sendDelay in milliseconds, slept after each attachment chunk
    */
   int delayMs;
   /**
    * 1 while run waits for the account editor; refreshDisplay sets it back to 0
    */
   int waitState;
   /**
    * created on first use in notifyUser and stays null when no controller can be made
    */
   MediaController deviceAlerts;
   /**
    * 4096-byte buffer for the pieces of a downloaded message, allocated when a download starts
    */
   byte[] chunk = null;
   /**
    * summary of one pass, replaced at the start of every pass and shown as the final status;
    * notifyUser adds melody errors to it
    */
   StringBuffer log = null;

   /**
    * adds the gauge and the status line, makes this form current and starts run on a new worker
    * thread; it returns true in every case
    */
   boolean start() {
      append(gauge = new Gauge("", false, 100, 0));
      append(statusItem = new StringItem("", MailMan.localize("co02")));
      display.setCurrent(this);
      setCommandListener(this);
      (worker = new Thread(this)).start();
      return true;
   }

   // reads a reply, skipping "xyz-" continuation lines, and expects "xyz "
   boolean expectReply(DataInputStream in, byte b1, byte b2, byte b3)
      throws IOException {
      // a multi-line SMTP reply repeats its code with '-', so lines are read until one has the
      // code and a space; "250-a", "250-b", "250 ok" passes, while "550 no" throws with the reply
      // text as its message
      do {
         readReply(in);
      } while (bufferLength >= 4 && lineBuffer[0] == b1 &&
                  lineBuffer[1] == b2 && lineBuffer[2] == b3 &&
                  lineBuffer[3] == '-');
      if (bufferLength < 4 || lineBuffer[0] != b1 || lineBuffer[1] != b2 ||
            lineBuffer[2] != b3 || lineBuffer[3] != ' ') {
         throw new IOException(new String(lineBuffer, 0, bufferLength));
      }
      // parsing after a match starts behind the three digits and their space
      position = 4;
      return true;
   }

   /**
    * encodes value in header mode into lineBuffer with no output stream, dropping control chars; a
    * value that fills a 512-byte row makes encodeData return -1 and this throws. Result 1 means
    * nothing was escaped and the text goes in as is; otherwise it is wrapped as an encoded word,
    * so with a charset named X, "Hi there" becomes "=?X?Q?Hi=20there?="
    */
   void appendEncodedHeader(StringBuffer buf, String value, int codepage)
      throws IOException {
      int resultCode = encodeData(null, value, 1, true, null, 0, codepage);
      if (resultCode < 0) {
         throw new IOException("Error!");
      } else if (resultCode == 1) {
         buf.append(new String(lineBuffer, 0, bufferLength));
      } else {
         buf.append("=?");
         buf.append(MailMan.getCharsetName(codepage));
         buf.append("?Q?");
         buf.append(new String(lineBuffer, 0, bufferLength));
         buf.append("?=");
      }
   }

   /**
    * QUIT is sent whatever the protocol, since POP3 and SMTP both end with it, and each close is
    * tried on its own so one failure does not keep the others from running; every exception is
    * swallowed
    */
   void closeConnection(Connection conn, DataInputStream in,
                        DataOutputStream out) {
      inCount = inPos = 0;
      try {
         if (out != null) {
         try {
            sendLine(out, "QUIT");
         } catch (Throwable th) {}
         try {
            out.close();
         } catch (Throwable th) {}
      }} catch (Throwable th) {}
      try {
         if (in != null) {
            in.close();
         }
      } catch (Throwable th) {}
      try {
         if (conn != null) {
            conn.close();
         }
      } catch (Throwable th) {}
   }

   /**
    * sets no state; start needs display, which only the other constructor sets
    */
   AboutScreen() {
      super("");
   }

   /**
    * messageList, when given, replaces the store's list as the list to send from or to match
    * against; the BACK command has priority 1 and the POP3-only command priority 5, and
    * commandAction tells them apart only by these priorities
    */
   AboutScreen(String title, Display display, MenuList store,
               ScreenHandler callback,
               boolean smtpMode, Item2 messageList,
               RecordCache recipients) {
      super(title);
      this.smtpMode = smtpMode;
      deviceAlerts = null;
      abortRequested = false;
      this.display = display;
      this.store = store;
      if (messageList != null) {
         firstItem = messageList;
      } else {
         firstItem = this.store.store.head;
      }
      this.callback = callback;
      this.recipients = recipients;
      // receive window for readLine, refilled with at most 128 bytes per read
      inBuffer = new byte[128];
      running = false;
      addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 1));
      if (!this.smtpMode) {
         addCommand(new Command(MailMan.localize("co24"), Command.SCREEN, 5));
      }
   }

   /**
    * copies the line's bytes in the platform default encoding into lineBuffer and adds CR LF, so a
    * line may hold at most 638 bytes and any reply still in lineBuffer is overwritten; an empty
    * line sends just CR LF
    */
   void sendLine(DataOutputStream dataOut, String line) throws IOException {
      byte[] bytes = line.getBytes();
      int len = bytes.length;
      System.arraycopy(bytes, 0, lineBuffer, 0, len);
      lineBuffer[len++] = 13;
      lineBuffer[len++] = 10;
      writeBytes(lineBuffer, len, dataOut);
      bytesSent += len;
   }

   /**
    * returns the base64 of data with control chars dropped, as a new String made before the next
    * sendLine reuses lineBuffer; data long enough to fill a 512-char row throws
    */
   String encodeBase64(String data) throws IOException {
      int resultCode = encodeData(null, data, 2, true, null, 0, 0);
      if (resultCode < 0) {
         throw new IOException("Error!");
      }
      return new String(lineBuffer, 0, bufferLength);
   }

   /**
    * the leading space keeps a To line valid as a folded header after the ",\r\n" that run puts
    * between addresses; start is the index just after that space, and a null or empty name yields
    * only " <address>"
    */
   void appendAddress(StringBuffer buf, String name, String address,
                      int codepage)
      throws IOException {
      if (name != null && name.length() > 0) {
         int start = buf.append(' ').length();
         appendEncodedHeader(buf, name, codepage);
         // a plain name is quoted; an encoded word must stand unquoted to be decoded
         if (buf.charAt(start) != '=') {
            buf.insert(start, '"');
            buf.append('"');
         }
      }
      buf.append(" <");
      buf.append(address);
      buf.append('>');
   }

   // reads one line including its CR LF into buf, returns the number of bytes read; a line
   // longer than buf comes in pieces, one a call
   int readLine(DataInputStream in, byte[] buf, int len)
      throws IOException {
      int b;
      // bytes are appended to buf from index len, and the count returned excludes what was already
      // there
      int start = len;
      int foundFlag;
      // foundFlag counts toward a line end: CR sets it to 1, LF adds 1 and any other byte clears
      // it, so the loop stops once a LF follows a CR or another LF, or when buf is full; for
      // "+OK\r\n" it returns 5 with all bytes kept
      for (foundFlag = 0;;) {
         if (foundFlag == 2 || len == buf.length) {
            break;
         }
         if (inPos < inCount) {
            if ((b = inBuffer[inPos++]) == 13) {
               foundFlag = 1;
            } else if (b == 10) {
               ++foundFlag;
            } else {
               foundFlag = 0;
            }
            buf[len++] = (byte)b;
            ++bytesRead;
         } else {
            // waits by yielding until the stream reports bytes, checking abortRequested each turn
            // so a stalled server can be left with an IOException
            while (in.available() <= 0 || abortRequested) {
               if (abortRequested) {
                  throw new IOException(MailMan.localize("e05"));
               }
               Thread.yield();
            }
            // reads no more than available reports and no more than 128 bytes
            inCount = in.available();
            if (inCount > inBuffer.length) {
               inCount = inBuffer.length;
            }
            inPos = 0;
            inCount = in.read(inBuffer, 0, inCount);
         }
      }
      return len - start;
   }

   void readReply(DataInputStream in) throws IOException {
      // each reply starts at offset 0 of lineBuffer and resets the parse cursor; a reply longer
      // than 640 bytes arrives over several calls
      bufferLength = readLine(in, lineBuffer, 0);
      position = 0;
   }

   void writeBytes(byte[] bytes, int len, DataOutputStream dout)
      throws IOException {
      // a negative len sends the whole array, as the header writes in run do
      if (len < 0) {
         len = bytes.length;
      }
      dout.write(bytes, 0, len);
   }

   /**
    * passes true to updateProgress so the form is made current again even when the gauge has not
    * moved
    */
   synchronized void setStatus(String status) {
      statusItem.setText(this.status = status);
      updateProgress(true);
   }

   /**
    * the block argument is not read; setting waitState to 0 ends the half-second wait loop in run
    * that starts when the account editor is shown, and this form becomes current with its own
    * listener again
    */
   void refreshDisplay(int block) {
      display.setCurrent(this);
      setCommandListener(this);
      waitState = 0;
   }

   /**
    * the gauge shows a percentage: progress 3 of 8 gives 100*3/8 = 37, and progress at or past
    * progressMax shows 100; with progressMax 0 the gauge is left alone. The display is refreshed
    * only when the percentage changed or forceTxt is set, which limits redraws during byte-level
    * progress
    */
   synchronized void updateProgress(boolean forceTxt) {
      int value;
      if (progressMax > 0) {
         value = 100;
         if (progress < progressMax) {
            value = 100 * progress / progressMax;
         }
         if (gauge.getValue() != value) {
            forceTxt = true;
            gauge.setValue(value);
         }
      }
      if (forceTxt) {
         display.setCurrent(this);
      }
      Thread.yield();
   }

   public void commandAction(Command cmd, Displayable disp) {
      // any command first passes 10 to applyFlags on an existing alert controller, as run also
      // does when its alert loop ends
      if (deviceAlerts != null) {
         deviceAlerts.applyFlags(10);
      }
      switch (cmd.getPriority()) {
         // priority 5 exists only outside SMTP mode. An active run is asked to abort, and if it is
         // periodic, rerunRequested makes it take one more normal pass, since running is cleared
         // first. With nothing running, a new worker starts in periodic mode with cycles at 0 so
         // its first STAT records each account's baseline
         case 5:
            if (!smtpMode) {
               if (worker.isAlive() || running) {
                  abortRequested = true;
                  rerunRequested = true;
               } else {
                  intervalMinutes = Setting.getInt("emailWaiting", 15);
                  worker = new Thread(this);
                  rerunRequested = abortRequested = false;
                  running = true;
                  cycles = 0;
                  worker.start();
               }
            }
            break;
         case 1:
            // the assignment is always true, so BACK always sets abortRequested; the list is shown
            // at once only when the worker has already ended, otherwise the worker is left to
            // notice the flag
            if ((abortRequested = true) && !worker.isAlive()) {
               callback.showList();
            }
            break;
      }
   }

   void skipSpaces() {
      // never moves position past bufferLength
      while (position < bufferLength && lineBuffer[position] == ' ') {
         ++position;
      }
   }

   void expectOk(DataInputStream in)
      throws IOException {
      readReply(in);
      // a POP3 reply must start with "+OK" and hold at least 5 bytes, the CR LF included; position
      // 3 lets readNumber parse what follows, so "+OK 3 4521\r\n" yields 3 then 4521, while "-ERR"
      // throws with its text, which run logs
      position = 3;
      if (bufferLength < 5 || lineBuffer[0] != '+' ||
            lineBuffer[1] != 'O' || lineBuffer[2] != 'K') {
         throw new IOException(new String(lineBuffer, 0, bufferLength));
      }
   }

   synchronized void setProgressStatus(int i, String txt) {
      // builds e.g. "2/5" for message 2 of 5, with txt after a space when it is not empty
      StringBuffer buf = new StringBuffer();
      buf.append(i);
      buf.append('/');
      buf.append(total);
      if (txt.length() > 0) {
         buf.append(' ');
         buf.append(txt);
      }
      setStatus(buf.toString());
   }

   /**
    * one or more passes over the accounts: each pass resets the progress state, builds a new log
    * and ends with cleanup, then run stops, waits for the next periodic pass or alerts the user
    * about changes
    */
   public void run() {
      Account accounts = null;
      Connection connection = null;
      DataInputStream in = null;
      DataOutputStream out = null;
      BaseStore att = null;
      int attSize = 0;
      int totalMail = 0;
      int changes = 0;
      boolean hasError = false;
      abortRequested = false;
      try {
         // checkMailOnStart is a one-time delay in seconds consumed here; only delays over one
         // second are waited, in half-second steps so BACK can cut them short and go back to the
         // list
         int wait = MailMan.checkMailOnStart * 1000;
         MailMan.checkMailOnStart = 0;
         if (wait > 1000) {
            while (wait > 0 && !abortRequested) { Thread.sleep(500); wait -= 500; }
            if (abortRequested) {
               callback.showList();
               return;
            }
         }
         // the account list is loaded once per run; a failure leaves accounts null, which each
         // pass reports as an error
         RecordCache list = new RecordCache(7);
         list.load(!smtpMode ? 272 : 16);
         accounts = (Account)list.head;
      } catch (Throwable th) {}
      while (true) {
         Account item = accounts;
         // per-pass state is reset so each pass starts its gauge and counts from zero
         total = progressMax = inCount = inPos = progress = 0;
         status = ""; delayMs = 0;
         String msgName = null;
         BaseStore msgFile = null;
         try {
            log = new StringBuffer();
            if (item == null) {
               hasError = true;
               if (smtpMode) {
                  log.append(MailMan.localize("co03"));
               } else {
                  log.append(MailMan.localize("co04"));
               }
            }
            bufferLength = 0;
            // a fresh 640-byte buffer each pass; encodeData caps rows at 512 bytes, so a row plus
            // its soft break and CR LF still fits
            lineBuffer = new byte[640];
            while (item != null) {
               delayMs = item.sendDelay;
               long accountId = item.id;
               int count = 0;
               setTitle(item.emailAddress);
               if (smtpMode) {
                  boolean needRecipients = false;
                  // counts flagged messages and their progress steps: MAIL FROM, DATA, headers and
                  // final reply make four, plus one per RCPT TO; a message with a To address and
                  // two contact ids needs 4+1+2 = 7
                  for (Item2 it = firstItem; it != null; it = it.next) {
                     if ((it.flags & 0x100) != 0) {
                        FolderItem msg = (FolderItem)it;
                        count++;
                        progressMax += 4;
                        if (msg.toAddress.length() > 0) {
                           progressMax++;
                        }
                        if (msg.recipientIds != null) {
                           progressMax += msg.recipientIds.length;
                           needRecipients = true;
                        }
                        if (msg.recipientNames != null) {
                           progressMax += msg.recipientNames.size();
                        }
                     }
                  }
                  // with nothing flagged the account loop ends at once and no connection is opened
                  if (count == 0) {
                     log.append(MailMan.localize("co05"));
                     break;
                  }
                  // contacts are loaded only when some message names recipients by id and none
                  // were passed in
                  if (needRecipients && recipients == null) {
                     setStatus(MailMan.localize("co06"));
                     recipients = new RecordCache(6);
                     recipients.load(0);
                  }
               } else if (item.promptOnConnect && !running) {
                  waitState = 1;
                  AccountEditor ed = new AccountEditor(item, 0, 3);
                  ed.session = this; ed.show(display, null);
                  while (waitState == 1) {
                     Thread.sleep(500);
                  }
               }
               // the POP3 login runs for every POP3 check and, when smtpAuthMode is 1, before the
               // SMTP connection as well
               if (!smtpMode || item.smtpAuthMode == 1) {
                  // any earlier connection of this pass is closed, with QUIT, before a new one is
                  // opened
                  closeConnection(connection, in, out);
                  in = null;
                  out = null;
                  connection = null;
                  if (!smtpMode) {
                     log.append(item.emailAddress);
                  }
                  setStatus(MailMan.localize("co07"));
                  // Connector mode 3 is READ_WRITE and true asks for timeout exceptions; the
                  // scheme and port follow the account's SSL setting
                  connection = Connector.open((item.popSsl ? "ssl://" : "socket://") + item.popHost + ":"
                        + (item.popSsl ? item.popSslPort : item.popPort), 3, true);
                  in = ((InputConnection)connection).openDataInputStream();
                  out = ((OutputConnection)connection).openDataOutputStream();
                  // an abort raised while Connector.open blocked is forgotten here, so the session
                  // goes on
                  abortRequested = false;
                  expectOk(in);
                  setStatus(MailMan.localize("co09"));
                  sendLine(out, "USER " + item.userName);
                  expectOk(in);
                  setStatus(MailMan.localize("co10"));
                  sendLine(out, "PASS " + item.password);
                  expectOk(in);
               }
               // sending uses only this first account; the block ends with a break out of the
               // account loop
               if (smtpMode) {
                  closeConnection(connection, in, out);
                  out = null;
                  in = null;
                  connection = null;
                  setStatus(MailMan.localize("co11"));
                  connection = Connector.open((item.smtpSsl ? "ssl://" : "socket://") + item.smtpHost + ":"
                        + (item.smtpSsl ? item.smtpSslPort : item.smtpPort), 3, true);
                  in = ((InputConnection)connection).openDataInputStream();
                  out = ((OutputConnection)connection).openDataOutputStream();
                  abortRequested = false;
                  expectReply(in, (byte)'2', (byte)'2', (byte)'0');
                  // smtpAuthMode 2 and 3 use EHLO and AUTH LOGIN, lower modes plain HELO with no
                  // SMTP login
                  boolean useAuth = item.smtpAuthMode >= 2;
                  sendLine(out, (useAuth ? "EHLO" : "HELO") + " j2me.MailMan");
                  expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                  if (useAuth) {
                     setStatus(MailMan.localize("co12"));
                     sendLine(out, "AUTH LOGIN");
                     expectReply(in, (byte)'3', (byte)'3', (byte)'4');
                     setStatus(MailMan.localize("co09"));
                     // mode 3 sends the separate SMTP user name and password, mode 2 the POP3
                     // ones; each goes base64-encoded on its own line after a 334 prompt
                     sendLine(out, encodeBase64(item.smtpAuthMode == 3 ? item.smtpUserName : item.userName));
                     expectReply(in, (byte)'3', (byte)'3', (byte)'4');
                     setStatus(MailMan.localize("co10"));
                     sendLine(out, encodeBase64(item.smtpAuthMode == 3 ? item.smtpPassword : item.password));
                     expectReply(in, (byte)'2', (byte)'3', (byte)'5');
                  }
                  // from here total is the message count, so the status reads sent/total
                  total = count;
                  int sent = 0;
                  for (Item2 it = firstItem; it != null; it = it.next) {
                     if ((it.flags & 0x100) != 0) {
                        FolderItem msg = (FolderItem)it;
                        sent++;
                        setProgressStatus(sent, "");
                        String charset = msg.getCharset();
                        int codepage = MailMan.findCharsetIndex(charset);
                        // the attachment is opened before MAIL FROM so a missing file stops
                        // sending before any transaction starts; the break leaves the message loop
                        // and then the account loop, so later messages stay unsent
                        if (msg.attachmentPath.length() > 0) {
                           att = BaseStore.openFile(msg.attachmentPath, 2);
                           if (att == null) {
                              log.append(MailMan.localize("co13"));
                              log.append(" '");
                              log.append(msg.attachmentPath);
                              log.append("' ");
                              log.append(MailMan.localize("co14"));
                              hasError = true;
                              break;
                           }
                           attSize = att.getSize();
                        }
                        sendLine(out, "MAIL FROM:<" + item.emailAddress + '>');
                        expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                        progress++;
                        updateProgress(false);
                        // each contact whose id is in recipientIds gets a RCPT TO, in the order of
                        // the contact list rather than of recipientIds; when the number of matches
                        // differs from the number of ids, sending stops before DATA with the error
                        // logged
                        if (msg.recipientIds != null) {
                           int length = msg.recipientIds.length;
                           int found = 0;
                           for (Item2 node = recipients.head; node != null; node = node.next) {
                              ContactItem contact = (ContactItem)node;
                              boolean match = false;
                              for (int x = 0; x < length; x++) {
                                 if (contact.id == msg.recipientIds[x]) {
                                    match = true;
                                    break;
                                 }
                              }
                              if (match) {
                                 found++;
                                 sendLine(out, "RCPT TO:<" + contact.email + '>');
                                 expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                                 progress++;
                                 updateProgress(false);
                              }
                           }
                           if (found != length) {
                              log.append(MailMan.localize("co15"));
                              hasError = true;
                              break;
                           }
                        }
                        // recipientNames and recipientAddresses are read in step, so the address
                        // vector must hold at least as many entries as the name vector
                        int nameCount = msg.recipientNames != null ? msg.recipientNames.size() : 0;
                        for (int x = 0; x < nameCount; x++) {
                           sendLine(out, "RCPT TO:<" + (String)msg.recipientAddresses.elementAt(x) + '>');
                           expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                           progress++;
                           updateProgress(false);
                        }
                        if (msg.toAddress.length() > 0) {
                           sendLine(out, "RCPT TO:<" + msg.toAddress + '>');
                           expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                           progress++;
                           updateProgress(false);
                        }
                        sendLine(out, "DATA");
                        expectReply(in, (byte)'3', (byte)'5', (byte)'4');
                        progress++;
                        updateProgress(false);
                        // the To header gathers the To address, the matched contacts and the named
                        // recipients, separated by ",\r\n"; each address starts with a space, so
                        // every new line continues the header
                        StringBuffer buffer = new StringBuffer("To:");
                        boolean hasTo = false;
                        if (msg.toAddress.length() > 0) {
                           buffer.append(" <");
                           buffer.append(msg.toAddress);
                           buffer.append('>');
                           hasTo = true;
                        }
                        if (msg.recipientIds != null) {
                           int length = msg.recipientIds.length;
                           for (Item2 node = recipients.head; node != null; node = node.next) {
                              ContactItem contact = (ContactItem)node;
                              boolean match = false;
                              for (int x = 0; x < length; x++) {
                                 if (contact.id == msg.recipientIds[x]) {
                                    match = true;
                                    break;
                                 }
                              }
                              if (match) {
                                 if (hasTo) {
                                    buffer.append(",\r\n");
                                 }
                                 appendAddress(buffer, contact.userName, contact.email, codepage);
                                 hasTo = true;
                              }
                           }
                        }
                        for (int x = 0; x < nameCount; x++) {
                           if (hasTo) {
                              buffer.append(",\r\n");
                           }
                           appendAddress(buffer, (String)msg.recipientNames.elementAt(x),
                                 (String)msg.recipientAddresses.elementAt(x), codepage);
                           hasTo = true;
                        }
                        // From is left out when the account has no address; display names and the
                        // subject use the message's codepage, like the body
                        if (item.emailAddress.length() > 0) {
                           buffer.append("\r\nFrom:");
                           appendAddress(buffer, item.displayName, item.emailAddress, codepage);
                        }
                        if (msg.subject.length() > 0) {
                           buffer.append("\r\nSubject: ");
                           appendEncodedHeader(buffer, msg.subject, codepage);
                        }
                        // the send time is stored on the message as well as written to the Date
                        // header
                        msg.date = System.currentTimeMillis();
                        buffer.append("\r\nDate: ");
                        buffer.append(MailMan.formatDate(msg.date));
                        buffer.append("\r\nMIME-Version: 1.0");
                        buffer.append("\r\nContent-Type: ");
                        // with an attachment the text becomes the first part of a multipart/mixed
                        // body with boundary =PART0=, after a short preamble line
                        if (att != null) {
                           buffer.append("multipart/mixed; boundary=\"=PART0=\"\r\n\r\nMulti-part message!");
                           buffer.append("\r\n\r\n--=PART0=");
                           buffer.append("\r\nContent-Type: ");
                        }
                        buffer.append("text/plain");
                        if (charset.length() > 0) {
                           buffer.append("; charset=\"");
                           buffer.append(charset);
                           buffer.append('"');
                        }
                        buffer.append("\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
                        writeBytes(buffer.toString().getBytes(), -1, out);
                        bytesSent += buffer.length();
                        progress++;
                        updateProgress(false);
                        // between entries of bodyLines, sendLine writes "\r\n" plus its own CR LF,
                        // so consecutive entries are two line breaks apart; each entry is written
                        // raw, with LF turned into CR LF, and flag bit 0x1000 passes it through
                        // convertText first
                        for (int x = 0; x < msg.bodyLines.size(); x++) {
                           if (x > 0) {
                              sendLine(out, "\r\n");
                           }
                           String line = (String)msg.bodyLines.elementAt(x);
                           encodeData(out, (msg.flags & 0x1000) > 0 ? msg.convertText(line) : line, 0, false, null, 0, codepage);
                        }
                        // the signature follows three line breaks, the two given plus the one
                        // sendLine adds
                        if (item.signature.length() > 0) {
                           sendLine(out, "\r\n\r\n");
                           encodeData(out, (msg.flags & 0x1000) > 0 ? msg.convertText(item.signature) : item.signature,
                                 0, false, null, 0, codepage);
                        }
                        if (att != null) {
                           String fileName = msg.attachmentPath;
                           boolean unknownType = true;
                           int slash = fileName.lastIndexOf('/');
                           int backslash = fileName.lastIndexOf('\\');
                           int colon = fileName.lastIndexOf(':');
                           if (backslash > slash) {
                              slash = backslash;
                           }
                           if (colon > slash) {
                              slash = colon;
                           }
                           if (slash != -1) {
                              fileName = fileName.substring(slash + 1);
                           }
                           buffer.setLength(0);
                           buffer.append("\r\n\r\n--=PART0=");
                           buffer.append("\r\nContent-Type: ");
                           // the type comes from a list of ".ext:type" pairs split by spaces or
                           // newlines, with .eml placed ahead of the conttype setting; for
                           // "cat.JPG" the key ".jpg:" is found and, under the default setting,
                           // the text up to the next space, "image/jpeg", is used
                           int dot = fileName.lastIndexOf('.');
                           if (dot != -1) {
                              String types = ".eml:message/rfc822 "
                                    + Setting.getString("conttype", ".jpg:image/jpeg .gif:image/gif");
                              String ext = fileName.substring(dot).toLowerCase() + ':';
                              int extLen;
                              int found;
                              // a bare "." makes a key of length 2 and is skipped, and an empty
                              // type after the colon leaves unknownType set
                              if ((extLen = ext.length()) > 2 && (found = types.indexOf(ext)) >= 0) {
                                 int end = types.indexOf(' ', found);
                                 if (end < 0) {
                                    end = types.indexOf('\n', found);
                                 }
                                 if (end < 0) {
                                    end = types.length();
                                 }
                                 if (found + extLen < end) {
                                    buffer.append(types.substring(found + extLen, end));
                                    unknownType = false;
                                 }
                              }
                           }
                           if (unknownType) {
                              buffer.append("application/octet-stream");
                           }
                           buffer.append("; name=\"");
                           buffer.append(fileName);
                           buffer.append("\"\r\nContent-Disposition: attachment; filename=\"");
                           buffer.append(fileName);
                           buffer.append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n");
                           writeBytes(buffer.toString().getBytes(), -1, out);
                           bytesSent += buffer.length();
                           // the gauge switches to the file's bytes for the upload and is restored
                           // afterwards; the status shows the path and the size rounded up to
                           // kilobytes, so 1500 bytes shows as 2kb
                           if (attSize > 0) {
                              int savedMax = progressMax;
                              int savedProgress = progress;
                              progress = 0;
                              progressMax = attSize;
                              buffer.setLength(0);
                              buffer.append(msg.attachmentPath);
                              buffer.append(' ');
                              buffer.append((attSize + 1023) / 1024);
                              buffer.append("kb");
                              setStatus(buffer.toString());
                              // 60 bytes encode to exactly 80 base64 chars with no padding, and
                              // sendLine("") ends each chunk as one line; only the last chunk can
                              // be shorter and padded
                              byte[] bytes = new byte[60];
                              while (attSize > 0) {
                                 int read = att.read(bytes, 0, attSize < 60 ? attSize : 60);
                                 if (read > 0) {
                                    attSize -= read;
                                    encodeData(out, null, 2, false, bytes, read, -1);
                                    sendLine(out, "");
                                    progress += read;
                                    updateProgress(false);
                                    // abort is checked after each chunk, and the account's
                                    // sendDelay pauses between chunks
                                    if (abortRequested) {
                                       throw new IOException(MailMan.localize("e05"));
                                    }
                                    if (delayMs > 0) {
                                       Thread.sleep(delayMs);
                                    }
                                 }
                              }
                              progress = savedProgress;
                              progressMax = savedMax;
                           }
                           // the closing boundary is followed by CR LF, "." and CR LF, which also
                           // ends DATA
                           buffer.setLength(0);
                           buffer.append("\r\n\r\n--=PART0=");
                           buffer.append("--\r\n.");
                           sendLine(out, buffer.toString());
                           att.close();
                           att = null;
                        } else {
                           // writes CR LF, "." and CR LF to end DATA
                           sendLine(out, "\r\n.");
                        }
                        expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                        // after the 250 reply the flag bits 0xff00 are replaced by bit 0x200 and
                        // the id becomes the negative send time before the store is updated
                        msg.flags &= ~0xff00;
                        msg.flags |= 0x200;
                        msg.id = -System.currentTimeMillis();
                        if (store != null) {
                           store.addOrUpdate(msg);
                        }
                        progress++;
                        totalMail++;
                     }
                  }
                  log.append(MailMan.localize("co16"));
                  log.append(' ');
                  log.append(sent);
                  break;
               }
               // STAT gives the message count and total size, e.g. "+OK 3 4521"
               sendLine(out, "STAT");
               expectOk(in);
               int boxSize = readNumber();
               int boxBytes = readNumber();
               // in periodic mode counts are only compared and nothing is downloaded; the first
               // cycle records the count, a different count sets lastMessageCount to -5, and that
               // value counts as a change on every later cycle, which leads to the alert after the
               // pass
               if (running) {
                  if (cycles == 0) {
                     item.lastMessageCount = boxSize;
                  } else if (item.lastMessageCount == -5) {
                     changes++;
                  } else if (item.lastMessageCount != boxSize) {
                     changes++;
                     item.lastMessageCount = -5;
                  }
               } else if (boxSize > 0) {
                  setStatus(MailMan.localize("co17"));
                  chunk = new byte[4096];
                  byte[] buffer = new byte[4096];
                  progress = 0;
                  // before downloading, the gauge counts LIST and UIDL lines, one per message
                  // each, hence twice the box size
                  progressMax = boxSize * 2;
                  int startIndex = 1;
                  boolean indexDownload = true;
                  // when maxMessages is set and the box holds at least that many, only the newest
                  // maxMessages are handled, each queried with its own LIST and UIDL; 50 messages
                  // with maxMessages 20 handles messages 31 to 50. Otherwise the whole box is
                  // listed once up front
                  if (item.maxMessages > 0 && boxSize - item.maxMessages + 1 > 0) {
                     indexDownload = false;
                     startIndex = boxSize - item.maxMessages + 1;
                  }
                  int[] sizes = null;
                  String[] ids = null;
                  // arrays are indexed by message number, so slot 0 stays unused; numbers that do
                  // not run 1, 2, 3 in order, or a missing "." end line, set hasError
                  if (indexDownload) {
                     sizes = new int[boxSize + 1];
                     ids = new String[boxSize + 1];
                     sendLine(out, "LIST");
                     expectOk(in);
                     for (int i = 1; i <= boxSize && !hasError; i++) {
                        progress++;
                        updateProgress(true);
                        readReply(in);
                        int number = readNumber();
                        int size = readNumber();
                        if (number == i) {
                           sizes[i] = size;
                        } else {
                           hasError = true;
                        }
                     }
                     if (!hasError) {
                        readReply(in);
                        // the end line, "." and CR LF, is exactly 3 bytes
                        if (bufferLength == 3 && lineBuffer[0] == '.') {
                           sendLine(out, "UIDL");
                           expectOk(in);
                           for (int i = 1; i <= boxSize && !hasError; i++) {
                              progress++;
                              updateProgress(true);
                              readReply(in);
                              if (readNumber() == i) {
                                 ids[i] = readToken();
                              } else {
                                 hasError = true;
                              }
                           }
                           readReply(in);
                           if (bufferLength != 3 || lineBuffer[0] != '.') {
                              hasError = true;
                           }
                        } else {
                           hasError = true;
                        }
                     }
                  }
                  // a listing error ends the account loop, so later accounts are not checked in
                  // this pass
                  if (hasError) {
                     log.append("\nError in 'LIST'!");
                     hasError = true;
                     break;
                  }
                  int received = 0;
                  int deleted = 0;
                  // for the download phase, total and progressMax switch to the message count and
                  // the mailbox bytes
                  total = boxSize;
                  progressMax = boxBytes;
                  progress = 0;
                  for (int i = startIndex; i <= boxSize; i++) {
                     int startProgress = progress;
                     setProgressStatus(i, "");
                     boolean skipDownload = false;
                     boolean deleteAfterDownload = false;
                     boolean removeAfterDownload = false;
                     boolean download = item.downloadFull;
                     boolean requested = false;
                     boolean moreRequested = false;
                     MessageItem mail = null;
                     String messageId;
                     int size;
                     if (indexDownload) {
                        messageId = ids[i];
                        size = sizes[i];
                     } else {
                        sendLine(out, "LIST " + i);
                        expectOk(in);
                        if (readNumber() != i) {
                           log.append("\nError in 'LIST'!");
                           hasError = true;
                           break;
                        }
                        size = readNumber();
                        sendLine(out, "UIDL " + i);
                        expectOk(in);
                        if (readNumber() != i) {
                           log.append("\nError in 'LIST'!");
                           hasError = true;
                           break;
                        }
                        // a UIDL reply reads "+OK n id", and the id is the rest of the line
                        skipSpaces();
                        messageId = readToken();
                     }
                     // a server id is looked up in the local list, and a known message's flags
                     // decide: deleted ones are deleted on the server and locally without
                     // download, whole-pending ones are fetched in full even past the size limit,
                     // body-pending ones get more lines, and the rest are skipped, with a DELE
                     // when not marked as kept on the server
                     if (messageId.length() > 0) {
                        for (mail = (MessageItem)firstItem;
                              mail != null && !mail.messageId.equals(messageId);
                              mail = (MessageItem)mail.next) {}
                        if (mail != null) {
                           if ((mail.flags & MessageItem.FLAG_DELETED) != 0) {
                              deleteAfterDownload = true;
                              removeAfterDownload = true;
                              skipDownload = true;
                           } else if ((mail.flags & MessageItem.FLAG_WHOLE_PENDING) != 0) {
                              download = true;
                              requested = true;
                           } else if ((mail.flags & MessageItem.FLAG_BODY_PENDING) != 0) {
                              moreRequested = true;
                           } else {
                              skipDownload = true;
                              if ((mail.flags & MessageItem.FLAG_ON_SERVER) == 0) {
                                 deleteAfterDownload = true;
                              }
                           }
                        }
                     }
                     // limits use the listed size plus a tenth, so 20000 bytes gives 22000; a
                     // message under autoDownloadSize is fetched whole, one over maxDownloadSize
                     // is not unless requested, a negative freeSpace skips the storage check, and
                     // too little space ends the pass with an error
                     int maxSize = item.maxDownloadSize;
                     if (!skipDownload) {
                        int limit = size + size / 10;
                        if (size <= 0) {
                           download = false;
                        } else if (limit < item.autoDownloadSize) {
                           download = true;
                        }
                        if (download && limit > maxSize && !requested) {
                           download = false;
                        }
                        int free;
                        if (download && (free = BaseStore.freeSpace()) >= 0 && free < limit) {
                           throw new IOException(MailMan.localize("co19"));
                        }
                        int lines = 0;
                        boolean partial = false;
                        // without a full download, TOP fetches the headers plus topLines body
                        // lines when headers are wanted or more was requested; otherwise "TOP i 0"
                        // gets headers only
                        if (!download && (item.fetchHeaders || moreRequested)) {
                           lines = item.topLines;
                           partial = true;
                        }
                        sendLine(out, download ? "RETR " + i : "TOP " + i + ' ' + lines);
                        expectOk(in);
                        Throwable ex = null;
                        // a known message keeps its uid and file; a new one takes the current
                        // time, counted up until no .eml file has that name
                        long uid = mail == null ? -1L : mail.uid;
                        if (uid == -1L) {
                           uid = System.currentTimeMillis();
                           while (BaseStore.fileExists(BaseStore.getPath() + uid + ".eml")) uid++;
                        }
                        msgName = BaseStore.getPath() + uid + ".eml";
                        msgFile = BaseStore.openFile(msgName, 17);
                        int headerSize = -1, totalSize = 0;
                        int dataSize = 0, bodyCount = 0;
                        try {
                           boolean lineStart = true;
                           while (true) {
                              // the "." terminator is recognized only at a line start, and a
                              // leading '.' is removed by shifting the piece one byte left
                              int read = readLine(in, chunk, 0);
                              if (lineStart && read == 3 && chunk[0] == '.') {
                                 break;
                              }
                              if (lineStart && chunk[0] == '.') {
                                 System.arraycopy(chunk, 1, chunk, 0, --read);
                              }
                              msgFile.write(chunk, 0, read);
                              totalSize += read;
                              // pieces are copied into buffer while they fit in its 4096 bytes;
                              // buffer and dataSize go to loadMessage
                              if (dataSize + read < buffer.length) {
                                 System.arraycopy(chunk, 0, buffer, dataSize, read);
                                 dataSize += read;
                              }
                              // the first empty line at a line start ends the headers; headerSize
                              // includes it, and bodyCount counts that line and every later line
                              // start
                              if (headerSize == -1 && read <= 2 && lineStart) {
                                 headerSize = totalSize;
                              }
                              if (headerSize != -1 && lineStart) ++bodyCount;
                              // the next piece of a long line does not start a line
                              lineStart = chunk[read - 1] == '\n';
                              // each piece adds its length less two, leaving out the CR LF
                              progress += read - 2;
                              updateProgress(false);
                           }
                        } catch (Throwable th) {
                           // a failure during a header-only fetch, or before the header end
                           // arrived, ends the pass
                           if (!download || headerSize == -1) {
                              throw th;
                           }
                           // keep what arrived as a partial message and report the error afterwards
                           download = false;
                           partial = true;
                           ex = th;
                        }
                        msgFile.close();
                        if (mail == null) {
                           mail = new MessageItem();
                        }
                        if (headerSize == -1) headerSize = totalSize;
                        mail.flags &= ~MessageItem.FLAG_PARTIAL;
                        // a TOP reply whose body fits in the requested lines is complete: with 10
                        // lines asked, a blank line plus 4 body lines gives bodyCount 5, so the
                        // message is stored as whole
                        if (!download && bodyCount > 0 && lines > 0 && bodyCount <= lines) {
                           partial = false;
                           download = true;
                        }
                        // FLAG_ON_SERVER is set for partial messages and when the account leaves
                        // mail on the server, and later passes use it to decide deletion of known
                        // messages
                        mail.flags &= ~MessageItem.FLAG_ON_SERVER;
                        if (!download || item.leaveOnServer) {
                           mail.flags |= MessageItem.FLAG_ON_SERVER;
                        }
                        if (!mail.loadMessage(size, messageId, uid, totalSize, headerSize, download, partial, buffer, dataSize)) {
                           throw new Exception("Can't save!");
                        }
                        mail.flags |= 0x10;
                        mail.id = System.currentTimeMillis();
                        mail.accountId = accountId;
                        // once the store accepts the message its file is kept by clearing msgName,
                        // and a full download is then deleted on the server unless the account
                        // leaves mail there; with a null or refusing store the file is removed
                        // below and nothing is counted
                        if (store != null && store.addOrUpdate(mail)) {
                           msgName = null;
                           msgFile = null;
                           received++;
                           totalMail++;
                           if (download && !item.leaveOnServer) {
                              deleteAfterDownload = true;
                           }
                        }
                        if (msgFile != null) {
                           msgFile.close();
                        }
                        msgFile = null;
                        if (msgName != null) {
                           try {
                              BaseStore.remove(msgName);
                           } catch (Throwable th) {}
                        }
                        msgName = null;
                        // an error kept as a partial message is rethrown only after saving, so the
                        // pass ends with it logged
                        if (ex != null) {
                           throw ex;
                        }
                     }
                     // DELE is counted before its reply is checked
                     if (deleteAfterDownload) {
                        sendLine(out, "DELE " + i);
                        deleted++;
                        expectOk(in);
                        if (removeAfterDownload) {
                           store.removeItem(mail, 100);
                        }
                     }
                     // progress moves by the listed size, so skipped and partial messages still
                     // advance the gauge by their full size
                     progress = startProgress + size;
                     if (indexDownload) {
                        // releases each UIDL string once its message is handled
                        ids[i] = null;
                     }
                     // an abort stops after the current message; the connection is still closed
                     // and the summary logged
                     if (abortRequested) {
                        break;
                     }
                  }
                  closeConnection(connection, in, out);
                  in = null;
                  out = null;
                  connection = null;
                  log.append('\n');
                  log.append(MailMan.localize("co20"));
                  log.append(' ');
                  log.append(received);
                  log.append('/');
                  log.append(total);
                  if (deleted > 0) {
                     log.append('\n');
                     log.append(MailMan.localize("co21"));
                     log.append(' ');
                     log.append(deleted);
                  }
               } else {
                  log.append('\n');
                  log.append(MailMan.localize("co18"));
               }
               // after a normal check, local messages of this account marked deleted are removed,
               // and firstItem moves to the store's head for the next account's matching
               if (!running && accountId != 0L && store != null) {
                  MessageItem it = (MessageItem)store.store.head;
                  while (it != null) {
                     MessageItem current = it;
                     it = (MessageItem)it.next;
                     if (current.accountId == accountId && (current.flags & MessageItem.FLAG_DELETED) != 0) {
                        store.removeItem(current, 100);
                     }
                  }
                  firstItem = store.store.head;
               }
               item = (Account)item.next;
               if (item != null) {
                  log.append('\n');
               }
            }
         } catch (Throwable th) {
            // the log gets the last status text before the message, so it shows the step that
            // failed
            hasError = true;
            String message = th.getMessage();
            if (message == null || message.length() <= 0) {
               message = "Error!";
            }
            log.append('\n');
            log.append(status);
            log.append(':');
            log.append(message);
         }
         // a message file left from a failed download is closed and deleted
         if (msgFile != null) {
            msgFile.close();
         }
         if (msgName != null) {
            try {
               BaseStore.remove(msgName);
            } catch (Throwable th) {}
         }
         log.append('\n');
         log.append(MailMan.localize("co22"));
         log.append(":\n");
         log.append(bytesRead);
         log.append('/');
         log.append(bytesSent);
         closeConnection(connection, in, out);
         in = null; out = null; connection = null;
         // contacts are loaded again on the next pass if needed
         recipients = null;
         if (att != null) {
            att.close();
         }
         // a normal check ends after one pass
         if (!running) {
            break;
         }
         // a pass with an error does not count, so with cycles still 0 the next STAT takes the
         // baseline again
         if (!hasError) cycles++;
         hasError = false;
         // with no change seen, the run waits intervalMinutes with one gauge step per second, so
         // 15 minutes is 900 steps; without an abort the loop continues with running still set
         if (changes <= 0) {
            setStatus(MailMan.localize("co26"));
            int wait = intervalMinutes * 60;
            progress = 0;
            progressMax = wait;
            updateProgress(true);
            try {
               while (wait > 0 && !abortRequested) {
                  Thread.sleep(1000);
                  updateProgress(false);
                  wait--; progress++;
               }
            } catch (Throwable th) {}
            if (!abortRequested) {
               continue;
            }
         } else {
            // once a change was seen the alert repeats, waiting for playback to stop and then 30
            // seconds, until abort; without an alert controller it runs once
            setStatus(MailMan.localize("co25"));
            try {
               while (!abortRequested) {
                  notifyUser(false, 1);
                  if (deviceAlerts == null) break;
                  while (!abortRequested && (deviceAlerts.isPlaying() & 1) != 0) {
                     Thread.sleep(1000);
                  }
                  for (int j = 30; !abortRequested && j > 0; j--) {
                     Thread.sleep(1000);
                  }
               }
               if (deviceAlerts != null) deviceAlerts.applyFlags(10);
            } catch (Throwable th) {}
         }
         // running is cleared here, so a pass started by rerunRequested is a normal check that
         // then ends
         abortRequested = false;
         running = false;
         if (!rerunRequested) break;
      }
      // the final alert and status show the log of the last pass
      notifyUser(hasError, totalMail);
      setStatus(log.toString());
   }

   int readNumber()
      throws IOException {
      // parses decimal digits from position after skipping spaces and leaves position behind them;
      // "+OK 12 300" from position 3 gives 12, then 300. No digit at all, as at a line's end,
      // throws "Bad format!"
      int value = 0;
      int digits = 0;
      int b;
      skipSpaces();
      while (position < bufferLength && (b = lineBuffer[position]) >= 48 && b <= 57) {
         value = value * 10 + b - 48;
         ++digits;
         ++position;
      }
      if (digits == 0) {
         throw new IOException("Bad format!");
      }
      return value;
   }

   // mode 1: quoted-printable header text, mode 2: base64, otherwise raw text;
   // writes full rows to dout, the rest stays in lineBuffer
   int encodeData(DataOutputStream dout, String text, int mode,
                  boolean clean, byte[] input, int len,
                  int codepage)
      throws IOException {
      // text, or len bytes of input when text is null, is encoded into lineBuffer; each full row
      // goes to dout with CR LF, and with no dout a full row returns -1. The result is 1 when
      // bytes were only copied, 2 after any escape or any base64 output, and bufferLength is the
      // unwritten rest, 0 when dout took it
      int b = 0;
      boolean undoNewLine = false;
      String textEncoding = MailMan.getCharsetLabel(codepage);
      int[] utfBuffer = null;
      // codepages of 100 and up are written as UTF-8; utfBuffer holds the continuation bytes still
      // to send for the current char
      if (codepage >= 100) {
         utfBuffer = new int[4];
      }
      int prevEncPtr = 0;
      int resultCode = 1;
      int bitBuffer = 0;
      int b64restLen = 0;
      int utfLen = 0;
      int utfPos = 0;
      // prevEnc counts down the four digits of a base64 group; the value left at the end is the
      // number of '=' pads needed
      int prevEnc = 4;
      // rows stop at 512 bytes so lineBuffer keeps room for the last escape, a soft '=' and CR LF
      int rowLen = lineBuffer.length;
      if (rowLen > 512) {
         rowLen = 512;
      }
      int txtLen = (text != null ? text.length() : len);
      if (rowLen < 10) {
         throw new IOException("Error!");
      }
      // the loop runs past the input while base64 bits remain, so the final digit and padding are
      // written
      for (len = 0; len < txtLen || b64restLen > 0; len++) {
         if (len < txtLen) {
            if (text != null) {
               b = text.charAt(len);
               // with clean set, chars below 32 are dropped, line breaks in header values included
               if (clean && b >= 0 && b < 32) {
                  continue;
               }
               if (b == '\n' && text.startsWith("\n.\n", len)) {
                  b = ' '; // a lone '.' line would end the DATA block
               }
               if (codepage >= 100) {
                  b &= 0xffff;
                  utfLen = 0;
                  utfPos = 0;
                  // for U+00E9 case 1 gives C3 A9; for U+20AC case 2 keeps AC, then 82, and bit
                  // 0x800 turns the lead into E2, giving E2 82 AC; chars under 0x80 stay one byte
                  if (b < 0x80) {
                     utfLen = 0;
                  } else if (b < 0x800) {
                     utfLen = 1;
                  } else if (b < 0x10000) {
                     utfLen = 2;
                  }
                  switch (utfLen) {
                     case 1:
                        utfBuffer[0] = 0x80 | (b & 0x3f);
                        b = b >> 6 | 0xc0;
                        break;
                     case 2:
                        utfBuffer[1] = 0x80 | (b & 0x3f);
                        b = b >> 6 | 0x800;
                        utfBuffer[0] = 0x80 | (b & 0x3f);
                        b = b >> 6 | 0xc0;
                        break;
                  }
               } else if (textEncoding != null) {
                  // a char found at index k of the charset label is sent as byte 128 + k; other
                  // chars keep their low 8 bits
                  int index = textEncoding.indexOf(b);
                  if (index >= 0) {
                     b = 128 + index;
                  }
               }
               b &= 0xff;
               // LF is sent as CR first and the inner loop comes back with LF, so line ends go out
               // as CR LF
               if (b == '\n') {
                  b = 13; undoNewLine = true;
               }
            } else {
               // raw input bytes skip all char mapping
               b = input[len] & 0xff;
            }
         }
         boolean newLine = true;
         while (true) {
            if (mode == 1) {
               // header mode copies ASCII bytes except '.', space, '=' and '?', and writes the
               // others as '=' plus two upper-case hex digits, so a space becomes "=20"
               if (b <= 127 && b != '.' && b != ' ' && b != '=' && b != '?') {
                  lineBuffer[prevEncPtr++] = (byte)b;
               } else {
                  resultCode = 2;
                  lineBuffer[prevEncPtr++] = 61;
                  lineBuffer[prevEncPtr++] = (byte) "0123456789ABCDEF".charAt((b & 0xf0) >> 4);
                  lineBuffer[prevEncPtr++] = (byte) "0123456789ABCDEF".charAt(b & 0xf);
               }
            } else if (mode == 2) {
               // each input byte adds 8 bits, and a digit is taken whenever more than 6 wait; at
               // the end the rest is padded with zeros into one last digit. For bytes 'M','a': M
               // gives 'T' with 2 bits left, a gives 'W' with 4 left, the end gives 'E' plus one
               // '=', so "TWE="
               resultCode = 2;
               if (newLine && len < txtLen) {
                  bitBuffer = bitBuffer << 8 | b;
                  b64restLen += 8;
               }
               if (b64restLen > 0) {
                  int bits;
                  if (b64restLen > 6) {
                     bits = bitBuffer >> b64restLen - 6;
                     b64restLen -= 6;
                  } else {
                     bits = b64restLen < 6 ? bitBuffer << 6 - b64restLen : bitBuffer;
                     b64restLen = 0;
                  }
                  int digit = bits & 0x3f;
                  // maps 0-25 to 'A'-'Z', 26-51 to 'a'-'z', 52-61 to '0'-'9', 62 to '+' and 63 to
                  // '/'
                  if (digit <= 25) {
                     digit += 65;
                  } else if (digit <= 51) {
                     digit += 71;
                  } else if (digit <= 61) {
                     digit -= 4;
                  } else if (digit == 62) {
                     digit = 43;
                  } else if (digit == 63) {
                     digit = 47;
                  }
                  lineBuffer[prevEncPtr++] = (byte)digit;
                  if (--prevEnc <= 0) {
                     prevEnc = 4;
                  }
               }
               // after the last digit, prevEnc below 4 means the group is that many digits short,
               // each made up with '='
               if (len >= txtLen && b64restLen == 0 && prevEnc < 4) {
                  for (int pad = 0; pad < prevEnc; pad++) {
                     lineBuffer[prevEncPtr++] = 61;
                  }
                  break;
               }
            } else {
               lineBuffer[prevEncPtr++] = (byte)b;
            }
            // the row is checked after every byte; without dout a too-long value returns -1 and
            // callers throw
            if (prevEncPtr >= rowLen) {
               if (dout == null) {
                  return -1;
               }
               if (mode == 1) {
                  lineBuffer[prevEncPtr++] = 61;
               }
               lineBuffer[prevEncPtr++] = 13;
               lineBuffer[prevEncPtr++] = 10;
               writeBytes(lineBuffer, prevEncPtr, dout);
               bytesSent += prevEncPtr;
               prevEncPtr = 0;
            }
            // continuing repeats the write steps for the LF after a CR, for another base64 digit,
            // or for each UTF-8 continuation byte
            if (undoNewLine) {
               b = '\n'; undoNewLine = false;
               continue;
            }
            if (b64restLen > 6) {
               newLine = false;
               continue;
            }
            if (utfLen <= 0) {
               break;
            }
            utfLen--;
            b = utfBuffer[utfPos++];
         }
      }
      // the last row goes out without CR LF, so callers add their own line end, as sendLine(out,
      // "") does after attachment chunks
      if (prevEncPtr > 0 && dout != null) {
         writeBytes(lineBuffer, prevEncPtr, dout);
         bytesSent += prevEncPtr;
         prevEncPtr = 0;
      }
      bufferLength = prevEncPtr;
      return resultCode;
   }

   void notifyUser(boolean error, int sent) {
      // creates the alert controller on first use; when none can be made, nothing happens, and
      // flashBacklight 1 flashes the screen for 3 seconds
      if (deviceAlerts != null || (deviceAlerts = (MediaController)MailMan.createInstance("mediactl", false)) != null) {
         if (Setting.getInt("flashBacklight", 0) == 1) {
            deviceAlerts.flashScreen(3000);
         }
         int i = 0;
         try {
            // with melodyPlay 1 the tone is chosen by outcome: error, some mail, or none, each
            // from a path setting that falls back to a bundled resource marked by i = 1
            if (Setting.getInt("melodyPlay", 1) == 1) {
               String melodyFile = "";
               if (error) {
                  melodyFile = Setting.getString("melodyPathErr", "").trim();
                  if (melodyFile.length() <= 0) {
                     melodyFile = "/res/mailactionerr.mid";
                     i = 1;
                  }
               } else if (sent > 0) {
                  melodyFile = Setting.getString("melodyPathOK", "").trim();
                  if (melodyFile.length() <= 0) {
                     melodyFile = "/res/mailactionok.mid";
                     i = 1;
                  }
               } else {
                  melodyFile = Setting.getString("melodyPath", "").trim();
                  if (melodyFile.length() <= 0) {
                     melodyFile = "/res/mailaction.mid";
                     i = 1;
                  }
               }
               if (i == 0) {
                  deviceAlerts.play("file://" + melodyFile.replace('\\', '/'), 0);
               } else {
                  deviceAlerts.play(melodyFile, i);
               }
               deviceAlerts.applyFlags(1);
            }
         } catch (Exception ex) {
            // melody errors go into log, which run creates before any call here
            log.append("\nMelody: ");
            log.append(ex.getMessage());
         }
         try {
            // i is reused for the vibrate setting in seconds, where the default 5 gives 5000 ms; 0
            // or less skips vibration
            if ((i = Setting.getInt("vibrate", 5)) <= 0) {
               return;
            }
            deviceAlerts.vibrate(i * 1000);
         } catch (Exception ex) {
         }
      }
   }

   String readToken() throws IOException {
      // skips spaces and returns the rest of the reply without its last two bytes, so the line
      // must end in CR LF; "1 abc\r\n" after readNumber gives "abc"
      while (position < bufferLength && lineBuffer[position] == ' ') {
         ++position;
      }
      return new String(lineBuffer, position, bufferLength - position - 2);
   }
}
