/*
 * Sends and receives game packets over a MIDP socket, each packet starting with a two-byte length
 * that counts those two bytes too. run connects to url, sends the header, starts a SendLoop thread
 * and then reads packets, passing each payload to listener.receivePacket until closed is set.
 * onData frames an outgoing payload, queues it and wakes waiters on the queue; write puts one
 * framed buffer on the stream. closeStreams is the shared shutdown path, and start launches a
 * ReconnectLoop with closed set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient extends WorkerThread
{
	/**
	 * Static, so it is shared by every client; each use here resets it to 0 first.
	 */
	private static int bufferOffset = 0;
	private int packetLength = 0;
	private long bytesSent = 0L;
	private final Vector outgoingQueue = new Vector();
	private SocketConnection socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private boolean closed = true;
	private boolean finished = true;
	private boolean writerStopped = true;
	private byte[] sendBuffer;
	Runnable runnable = null;
	Thread writerThread = null;

	public SocketClient()
	{
		runnable = this;
	}

	public final void start()
	{
		this.closed = true;

		new Thread(new ReconnectLoop(this)).start();
	}

	public final void onInit()
	{
		synchronized (this)
		{
			this.outgoingQueue.removeAllElements();
		}
	}

	public final synchronized void onFinish()
	{
		closeStreams();
	}

	public final void onPause()
	{
		closeStreams();
	}

	public final void closeStreams()
	{
		// A second call finds closed already set and does nothing; a failed close leaves that
		// field non-null.
		if (!closed)
		{

			synchronized (this)
			{
				closed = true;
			}

			synchronized (outgoingQueue)
			{
				// Wakes any thread waiting on the queue so it can see closed and stop.
				outgoingQueue.notify();
			}

			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					synchronized (this)
					{
						outputStream = null;
					}
				} catch (Exception e)
				{
				}
			}

			if (inputStream != null)
			{
				try
				{
					inputStream.close();
					synchronized (this)
					{
						inputStream = null;
					}
				} catch (Exception e)
				{
				}
			}

			if (socket != null)
			{
				try
				{
					socket.close();
					synchronized (this)
					{
						socket = null;
					}
				} catch (Exception e)
				{
				}
			}

			url = null;
		}
	}

	public final void run()
	{
		try
		{
			this.socket = (SocketConnection) Connector.open(this.url);
			// Option 0 is SocketConnection.DELAY; 0 turns off the small-packet delay so short
			// packets go out at once.
			this.socket.setSocketOption((byte) 0, 0);
			this.outputStream = this.socket.openOutputStream();
			this.inputStream = this.socket.openInputStream();
			this.outputStream.write(this.header);
			this.outputStream.flush();
			this.writerThread = new Thread(new SendLoop(this));
			this.writerThread.start();
		} catch (IOException e)
		{
			if (listener != null)
			{

				listener.showText("Error opening socket connection to: '" + url + "'");
			}
			GameNetwork.resetToLogin("网络连接异常！！");
			return;
		}

		this.finished = false;
		byte[] buffer = new byte[2];
		// each packet starts with a two-byte length that includes the header itself
		while (!this.closed)
		{
			try
			{
				try
				{
					Thread.sleep(10L);
				} catch (InterruptedException e)
				{
				}
				bufferOffset = 0;

				readFully(inputStream, buffer);
				bufferOffset = 0;

				// A length of 10 reads 8 payload bytes next; lengths below 2 make a negative array
				// and end in NegativeArraySizeException.
				short packetSize = UiUtil.readShort(buffer, 0);
				bufferOffset += 2;

				packetLength = packetSize;

				byte[] packetData = new byte[packetLength - 2];
				readFully(inputStream, packetData);

				if (listener != null)
				{
					listener.receivePacket(packetData);
				}

			} catch (IOException e)
			{
				// Without closeStreams the loop keeps reading; the first failure moves
				// protocolMode from 0 to 1, a later one resets to login.
				if (this.closed)
				{
					break; // closeStreams ended the connection on purpose (e.g. resetToLogin)
				}
				if (listener != null)
				{

					listener.showText("I/O Exception: " + e.getMessage());
				}

				if (GameNetwork.protocolMode == 0)
				{
					GameNetwork.protocolMode = 1;
				} else
				{

					GameNetwork.resetToLogin("");
				}

			} catch (NegativeArraySizeException e)
			{
				closeStreams();
				if (listener != null)
				{

					listener.showText("NegativeArraySizeException: " + e.getMessage());
				}

			} catch (NullPointerException e)
			{
				if (this.closed)
				{
					break; // the streams were closed on purpose between two reads
				}
				closeStreams();
				if (listener != null)
				{

					listener.showText("NullPointerException: " + e.getMessage());
				}

				if (GameNetwork.protocolMode == 0)
				{
					GameNetwork.protocolMode = 1;
				} else
				{

					GameNetwork.resetToLogin("无网络连接！");
				}

			} catch (ArrayIndexOutOfBoundsException e)
			{
				closeStreams();
				if (listener != null)
				{

					listener.showText("ArrayIndexOutOfBoundsException: " + e.getMessage());
				}

				if (GameNetwork.protocolMode == 0)
				{
					GameNetwork.protocolMode = 1;
				} else
				{

					GameNetwork.resetToLogin("数据传输出错！");
				}

			}

		}

		// Marks the read loop done and clears the inherited worker reference.
		this.finished = true;
		worker = null;
	}

	public final void onData(byte[] data)
	{
		int len = data.length;

		this.sendBuffer = new byte[len + 2];

		bufferOffset = 0;
		// Uses the same format as the reader: an 8-byte payload becomes a 10-byte buffer whose
		// first two bytes hold 10.
		UiUtil.writeShort(this.sendBuffer, bufferOffset, (short) this.sendBuffer.length);
		bufferOffset += 2;


		System.arraycopy(data, 0, this.sendBuffer, 2, len);
		synchronized (this.outgoingQueue)
		{
			this.outgoingQueue.addElement(this.sendBuffer);
			this.outgoingQueue.notify();
		}
	}

	public final void write(byte[] buffer)
	{
		try
		{
			outputStream.write(buffer);
			outputStream.flush();
			// Counts only bytes written successfully; a failed write closes the connection and
			// returns to login.
			this.bytesSent += buffer.length;
		} catch (IOException e)
		{
			closeStreams();
			GameNetwork.resetToLogin("消息发送出错！！");
		}
	}

	private static void readFully(InputStream is, byte[] buffer) throws IOException
	{
		int nLengthTotal = 0;
		int nReadLen;

		do
		{
			// Reads until the buffer is full, since one read may return fewer bytes; end of stream
			// becomes an IOException.
			if ((nReadLen = is.read(buffer, nLengthTotal, buffer.length - nLengthTotal)) == -1)
			{

				throw new IOException("Input stream closed");
			}

		} while ((nLengthTotal += nReadLen) < buffer.length);
	}

	static boolean setWriterStopped(SocketClient client, boolean stopped)
	{
		client.writerStopped = stopped;
		return stopped;
	}

	static boolean isClosed(SocketClient client)
	{
		return client.closed;
	}

	static Vector getOutgoingQueue(SocketClient client)
	{
		return client.outgoingQueue;
	}

	static boolean isFinished(SocketClient client)
	{
		return client.finished;
	}

	static boolean isWriterStopped(SocketClient client)
	{
		return client.writerStopped;
	}

	static SocketConnection getSocket(SocketClient client)
	{
		return client.socket;
	}

	static InputStream getInputStream(SocketClient client)
	{
		return client.inputStream;
	}

	static OutputStream getOutputStream(SocketClient client)
	{
		return client.outputStream;
	}

	static boolean setOpen(SocketClient client, boolean flag)
	{
		// Marks the connection open whatever flag is given, and returns false every time.
		client.closed = false;
		return false;
	}

}
