/*
 * Queues outgoing game packets and sends them to the server as HTTP POST requests, then hands each
 * reply body to the listener. onData adds a length prefix to each payload and appends it to a
 * static queue that all senders share. Except at GameMain.stage 4, it starts a worker thread whose
 * run sends one request through flushQueue; at stage 4 the send happens on the caller's thread.
 * flushQueue builds one request with an 11-byte header, and post writes it, reads the reply header
 * to update channelSession and nextId, and retries failed I/O while retryCount is below five.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MessageSender extends WorkerThread {
   public static byte portCheckFlags;
   /**
    * Static, so only the first run of any sender starts the ConnectionThread.
    */
   private static boolean firstRun = true;
   /**
    * Reply length from the two-byte prefix; it covers session, id and body, so the body is this
    * value minus eight.
    */
   private short responseLength;
   /**
    * Shared by all senders; each element is a length-prefixed packet from onData, and flushQueue
    * takes packets from the front.
    */
   private static Vector pending = new Vector();
   private int bufferPos;
   private HttpConnection connection = null;
   private InputStream input = null;
   private OutputStream output = null;
   /**
    * While non-null, a flushQueue call posts this request again instead of building a new batch;
    * flushQueue clears it when done.
    */
   private byte[] outgoing;
   /**
    * Counts failed attempts for the current data; it is reset to 0 only when a post finishes
    * without an exception.
    */
   private int retryCount = 0;

   public MessageSender() {
      this.url = "http://" + GameNetwork.serverHost("203.0.113.10") + ":5910";
      // Bit 4 is the same bit post sets after writing a request and flushQueue clears before
      // building one.
      this.stateFlags = 4;
   }

   public final void start() {
      // A new thread is created only when none is running; run clears worker on exit, so a later
      // start makes another. Bit 8, cleared here, is set by onFinish.
      this.stateFlags |= 2;
      if (this.worker == null) {
         GameMain.inputFlags |= 4;
         this.stateFlags &= -9;
         this.worker = new Thread(this);
         this.worker.start();
      }
   }

   public final void onData(byte[] data) {
      // two leading bytes hold the packet length
      byte[] packet = new byte[2 + data.length];
      System.arraycopy(data, 0, packet, 2, data.length);
      // Example: a 10-byte payload becomes a 12-byte packet whose first short is 12.
      UiUtil.writeShort(packet, 0, (short)packet.length);
      pending.addElement(packet);
      // At stage 4 the packet goes out at once on the calling thread; otherwise the worker thread
      // sends it.
      if (GameMain.stage != 4) {
         this.start();
      } else {
         this.flushQueue();
      }

   }

   /**
    * Flushes the listener, sends at most one request, then clears worker so start can create a new
    * thread; packets left in the queue wait for the next onData.
    */
   public final void run() {
      if (firstRun) {
         firstRun = false;
         new ConnectionThread().startConnect(false);
      }

      this.listener.flush();
      this.flushQueue();
      this.worker = null;
   }

   private void flushQueue() {
      // A request left from an earlier call is resent as it is, without taking more packets from
      // the queue.
      if (this.outgoing != null) {
         this.post(this.outgoing);
      } else {
         this.stateFlags &= -5;
         if (pending.size() > 0) {
            int length = 0;
            int count = 0;
            byte[] batch = new byte[1000];
            // pack queued packets into one request of less than 1000 bytes
            while (pending.size() > 0) {
               byte[] packet = (byte[])pending.elementAt(0);
               // Example: with 990 bytes already packed, a 10-byte packet would reach 1000, so it
               // waits for the next request.
               if (length + packet.length >= 1000) {
                  break;
               }

               System.arraycopy(packet, 0, batch, length, packet.length);
               length += packet.length;
               count++;
               pending.removeElementAt(0);
            }

            if (length > 0) {
               // Example: 50 packed bytes make a 61-byte request whose first short is 59, followed
               // by session, id and a one-byte packet count.
               this.outgoing = new byte[length + 11];
               this.bufferPos = 0;
               this.writeShort(length + 9, this.outgoing);
               this.writeInt(channelSession, this.outgoing);
               this.writeInt(nextId, this.outgoing);
               this.writeByte(count, this.outgoing);
               System.arraycopy(batch, 0, this.outgoing, 11, length);
               this.post(this.outgoing);
            }
         } else if ((this.stateFlags & 1) != 0) {
            // With an empty queue and bit 1 set, a header-only request goes out with length 0 and
            // count byte 254.
            this.outgoing = new byte[11];
            this.bufferPos = 0;
            this.writeShort(0, this.outgoing);
            this.writeInt(channelSession, this.outgoing);
            this.writeInt(nextId, this.outgoing);
            this.writeByte(254, this.outgoing);
            this.post(this.outgoing);
         }
      }

      // Cleared on every path, even after a failed post, so the next call builds a fresh batch.
      this.outgoing = null;
   }

   private void post(byte[] data) {
      this.connection = null;
      this.input = null;
      this.output = null;
      // Clears bits 16, 32 and 64, which the error paths and bad replies set, so they describe
      // only this attempt.
      this.stateFlags &= -17;
      this.stateFlags &= -33;
      this.stateFlags &= -65;

      try {
         // Mode 3 opens the connection for both reading and writing, and true asks for timeout
         // exceptions.
         this.connection = (HttpConnection)Connector.open(this.url, 3, true);
         this.connection.setRequestProperty("X-Online-Host", this.serverAddress);
         this.connection.setRequestProperty("Accept", "*/*");
         this.connection.setRequestMethod("POST");
         this.connection.setRequestProperty("Content-Length", String.valueOf(data.length));
         this.output = this.connection.openOutputStream();
         this.output.write(data);
         this.stateFlags |= 4;
         int status = 0;

         try {
            status = this.connection.getResponseCode();
         } catch (Exception e) {
            e.printStackTrace();
            // If the status read fails, the request is retried as after an IOException.
            throw new IOException(e.getMessage());
         }

         // Any status other than 200 sets bit 64 and skips parsing; retryCount is still reset,
         // because no exception was thrown.
         if (status != 200) {
            this.stateFlags |= 64;
         } else if (status == 200 && this.connection != null) {
            if ((GameMain.inputFlags & 4) != 0) {
               GameMain.inputFlags &= -5;
            }

            String contentType;
            if ((contentType = this.connection.getHeaderField("Content-Type")) != null && (contentType.startsWith("text/vnd.wap.wml") || contentType.startsWith("application/vnd.wap.wmlc"))) {
               // a WML page came back instead of game data
               this.stateFlags |= 64;
            } else {
               GameNetwork.getInstance();
               GameNetwork.getInstance();
               this.input = this.connection.openInputStream();
               this.bufferPos = 0;
               byte[] lengthBytes = new byte[2];
               readFully(this.input, lengthBytes);
               // Reply layout: a length short, a session int, an id int, then the body. The length
               // excludes its own two bytes, so anything below 8 is rejected.
               short length = UiUtil.readShort(lengthBytes, this.bufferPos);
               if (length < 8) {
                  throw new IOException("Invalid response length");
               }

               this.bufferPos += 2;
               this.responseLength = length;
               this.bufferPos = 0;
               byte[] sessionBytes = new byte[4];
               readFully(this.input, sessionBytes);
               int session;
               // A non-zero session is taken only while channelSession is still 0, so the first
               // session assigned stays.
               if ((session = this.readInt(sessionBytes)) != 0 && channelSession == 0) {
                  channelSession = session;
               }

               this.bufferPos = 0;
               byte[] idBytes = new byte[4];
               readFully(this.input, idBytes);
               int id;
               // nextId takes every non-zero id the server returns.
               if ((id = this.readInt(idBytes)) != 0) {
                  nextId = id;
               }

               // Example: a length of 20 gives a 12-byte body.
               byte[] body = new byte[this.responseLength - 4 - 4];
               readFully(this.input, body);
               if (this.listener != null) {
                  // If bit 1 is clear, onPause stops the sender before the body reaches the
                  // listener.
                  if ((this.stateFlags & 1) == 0) {
                     this.onPause();
                  }

                  GameMain.bytesReceived += (long)body.length;
                  this.listener.loadFrom(wrapInput(body));
               }

               // If both ids are still 0 after a reply, the sender stops and the shared queue is
               // emptied.
               if (channelSession == 0 && nextId == 0) {
                  this.onPause();
                  this.onInit();
               }
            }
         }

         this.retryCount = 0;
      } catch (IOException e) {
         // I/O failures, including the rethrown status error, set bits 16 and 32 and repost the
         // same data recursively while retryCount is below five; after that, the listener shows
         // the message.
         GameNetwork.getInstance();
         this.stateFlags |= 16;
         String message = e.getMessage();
         this.stateFlags |= 32;
         if (this.retryCount < 5) {
            ++this.retryCount;
            this.closeConnection();
            this.post(data);
            return;
         }

         this.listener.showText(message);
         return;
      } catch (SecurityException e) {
         // Restarts GameNetwork's secondaryChannel and sets bit 16, with no retry.
         GameNetwork.getInstance().secondaryChannel.onFinish();
         GameNetwork.getInstance().secondaryChannel.onInit();
         this.stateFlags |= 16;
         e.getMessage();
         return;
      } catch (Exception e) {
         // Any other exception is printed and dropped without a retry.
         e.printStackTrace();
         return;
      } finally {
         // Runs on every exit, including after a recursive retry returns.
         this.closeConnection();
      }
   }

   /**
    * Closes input, then output, then the connection, setting each to null; if one close throws,
    * the ones after it are not reached.
    */
   private void closeConnection() {
      try {
         if (this.input != null) {
            this.input.close();
            this.input = null;
         }

         if (this.output != null) {
            this.output.close();
            this.output = null;
         }

         if (this.connection != null) {
            this.connection.close();
            this.connection = null;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static DataInputStream wrapInput(byte[] data) {
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   /**
    * Reads at bufferPos and advances it. Callers reset bufferPos to 0 before the first field.
    */
   private int readInt(byte[] data) {
      int value = UiUtil.readInt(data, this.bufferPos);
      this.bufferPos += 4;
      return value;
   }

   public final void onPause() {
      // Clears bit 2, which start set, then stops the sender through onFinish.
      this.stateFlags &= -3;
      this.onFinish();
   }

   public final void onInit() {
      synchronized(this) {
         // Empties the static queue for every sender, not just this one.
         pending.removeAllElements();
      }
   }

   public final synchronized void onFinish() {
      // Bit 8 is the one start clears. Closing the connection makes any in-progress I/O fail, and
      // clearing worker lets start create a new thread.
      this.stateFlags |= 8;
      this.closeConnection();
      this.worker = null;
   }

   /**
    * All writes share bufferPos, which must be 0 before the first field of a request.
    */
   private void writeInt(int value, byte[] data) {
      UiUtil.writeInt(data, this.bufferPos, value);
      this.bufferPos += 4;
   }

   private void writeShort(int value, byte[] data) {
      UiUtil.writeShort(data, this.bufferPos, (short)value);
      this.bufferPos += 2;
   }

   private void writeByte(int value, byte[] data) {
      // Advances bufferPos by one, like the int and short writers advance by four and two.
      data[this.bufferPos++] = (byte)value;
   }

   public static String readString(DataInputStream in) {
      try {
         byte[] bytes;
         // A zero length or a read error yields the empty string, never null.
         return (bytes = readBytes(in)) == null ? "" : new String(bytes, "UTF-8");
      } catch (IOException e) {
         e.printStackTrace();
         return "";
      }
   }

   private static byte[] readBytes(DataInputStream in) {
      try {
         int length;
         // Reads an unsigned length, so 0 to 65535; returns null for 0 or when the stream fails
         // partway.
         if ((length = in.readUnsignedShort()) <= 0) {
            return null;
         } else {
            byte[] bytes = new byte[length];
            in.readFully(bytes, 0, length);
            return bytes;
         }
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public static void readFully(InputStream in, byte[] buffer) throws IOException {
      int read;
      // read may return fewer bytes than asked, so the loop continues from the offset reached; end
      // of stream before the buffer fills throws, and post treats that as a retryable failure.
      for(int offset = 0; offset < buffer.length; offset += read) {
         if ((read = in.read(buffer, offset, buffer.length - offset)) == -1) {
            throw new IOException("Input stream closed");
         }
      }

   }
}
