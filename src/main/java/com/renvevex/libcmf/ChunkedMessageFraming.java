package com.renvevex.libcmf;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.logging.Logger;

public class ChunkedMessageFraming implements Closeable {

	/**
	 * Callback interface, which provides feedback to the user of a
	 * {@link ChunkedMessageFraming} instance.
	 */
	public static interface Callback {

		/**
		 * Handler method for a failed connection.
		 * 
		 * Any cause of failure (I/O error, thread interruption, etc.) from the
		 * internal <tt>InputStream</tt> or <tt>OutputStream</tt> is reported to
		 * this method.
		 * 
		 * If the instance was shut down by
		 * {@link ChunkedMessageFraming#close()}, the cause <tt>e</tt> will be
		 * <tt>null</tt>.
		 *
		 * This method should not throw any exceptions.
		 * 
		 * @param e
		 *            the cause of connection failure, or <tt>null</tt>, if
		 *            the instance was closed by the user.
		 */
		public void handleConnectionFailed(Throwable e);

		/**
		 * Handler method for an incoming frame.
		 */
		public void handleIncomingFrame(int id, int priority, ByteBuffer buf, int offset, boolean last);
	}

	/**
	 * A {@link Thread} instance which performs user-defined work.
	 */
	private abstract class WorkerThread extends Thread {

		/**
		 * Construct an instance.
		 * 
		 * @param name
		 *            the string name of this instance.
		 */
		protected WorkerThread(String name) {
			super(name);
		}

		/**
		 * Do user-defined work.
		 * 
		 * @throws Exception
		 *             on any failure; a failure while running closes the
		 *             instance.
		 */
		protected abstract void work() throws Exception;

		/*
		 * @see java.lang.Thread#run()
		 */
		@Override
		public final void run() {
			try {
				work();
			} catch (Throwable e) {
				synchronized (ChunkedMessageFraming.this) {
					if (!state.equals(ChunkedMessageFraming.State.RUNNING)) {
						return;
					}
				}
				if (e instanceof IOException) {
					log.info("I/O error from connection: " + e);
				} else {
					log.severe("thread failed: " + e);
				}
				close(e);
			} finally {
				log.finer("thread exiting");
			}
		}
	};

	/**
	 * An enum for the states of a <tt>ChunkedMessageFraming</tt> instance.
	 */
	private enum State {
		INITIAL, RUNNING, STOPPING, STOPPED
	};

	public static final int LOWEST_PRIORITY = 15;

	/**
	 * Maximum number of bytes buffered for a single incoming message.
	 */
	private static final int MAX_INCOMING_MESSAGE_BUFFER = 2 << 23;

	/**
	 * Default frame size.
	 */
	private static final int DEFAULT_FRAME_SIZE = 1420;

	/**
	 * Size of header in bytes
	 */
	private static final int HEADER_SIZE = 8;
	private static final int DEFAULT_FRAME_DATA_LENGTH = DEFAULT_FRAME_SIZE - HEADER_SIZE;
	private static final int MAX_FRAME_DATA_LENGTH = 65536;
	private static final int MAX_FRAME_SIZE = HEADER_SIZE + MAX_FRAME_DATA_LENGTH;

	/**
	 * Initial size of buffer for incoming messages.
	 */
	private static final int INITIAL_MSG_BUFFER_SIZE = 4000;

	/**
	 * Growth factor by which to expand the message buffer, if needed.
	 */
	private static final float MSG_BUFFER_GROWTH_FACTOR = 1.5f;

	private final Logger log = Logger.getLogger(getClass().getName());
	private Callback callback;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private final String description;
	private PriorityQueue<OutgoingMessage> queue = new PriorityQueue<OutgoingMessage>();
	private int nextId = 1;
	private Thread readerThread;
	private Thread writerThread;
	private State state = State.INITIAL;
	private Throwable error;

	/**
	 * Construct an instance.
	 * 
	 * @param socket
	 *            the socket of this instance.
	 * @param input
	 *            the input stream to read from.
	 * @param output
	 *            the output stream to write to.
	 * @param description
	 *            a <tt>String</tt> description of this instance for debugging
	 *            purposes.
	 * @param callback
	 *            the callback.
	 */
	private ChunkedMessageFraming(Socket socket, InputStream input, OutputStream output, String description,
			Callback callback) {

		if (input == null) {
			throw new IllegalArgumentException("null input");
		}
		if (output == null) {
			throw new IllegalArgumentException("null output");
		}
		if (description == null) {
			throw new IllegalArgumentException("null description");
		}

		if (callback == null) {
			throw new IllegalArgumentException("null callback");
		}

		this.socket = socket;
		this.input = input;
		this.output = output;
		this.description = description;
		this.callback = callback;

		readerThread = new WorkerThread("CMF Reader/" + description) {
			@Override
			protected void work() throws Exception {
				readerMain();
			}
		};

		writerThread = new WorkerThread("CMF Writer/" + description) {
			@Override
			protected void work() throws Exception {
				writerMain();
			}
		};
	}

	/**
	 * Construct an instance.
	 * 
	 * The caller is responsible for ensuring that the instance is
	 * {@link #close() closed}.
	 * 
	 * The user must invoke {@link #start()} for the instance to do anything
	 * useful.
	 * 
	 * @param input
	 *            the input stream to read from.
	 * @param output
	 *            the output stream to write to.
	 * @param description
	 *            a <tt>String</tt> description of this instance for debugging
	 *            purposes.
	 * @param callback
	 *            the callback.
	 */
	public ChunkedMessageFraming(InputStream input, OutputStream output, String description, Callback callback) {
		this(null, input, output, description, callback);
	}

	/**
	 * Construct an instance.
	 * 
	 * The caller is responsible for ensuring that the instance is
	 * {@link #close() closed}.
	 * 
	 * The user must invoke {@link #start()} for the instance to do anything
	 * useful.
	 * 
	 * @param callback
	 *            the callback.
	 * @param socket
	 *            the TCP socket for this instance.
	 * @param description
	 *            a <tt>String</tt> description of this instance for debugging
	 *            purposes.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	public ChunkedMessageFraming(Socket socket, String description, Callback callback) throws IOException {
		this(socket, socket.getInputStream(), socket.getOutputStream(), description, callback);
	}

	/**
	 * Construct an instance.
	 * 
	 * The caller is responsible for ensuring that the instance is
	 * {@link #close() closed}.
	 * 
	 * The user must invoke {@link #start()} for the instance to do anything
	 * useful.
	 * 
	 * 
	 * @param callback
	 *            the callback.
	 * @param socket
	 *            the TCP socket for this instance.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public ChunkedMessageFraming(Socket socket, Callback callback) throws IOException {
		this(socket, "TCP connection with " + socket.getRemoteSocketAddress(), callback);
	}

	/**
	 * Start this instance.
	 * 
	 */
	public synchronized void start() {

		switch (state) {
		case STOPPING:
		case STOPPED:
			throw new IllegalStateException("already closed");

		case INITIAL:
			log.info("starting chunked message framing on " + description);
			readerThread.start();
			writerThread.start();
			state = State.RUNNING;
			notifyAll();
			break;

		case RUNNING:
			break;
		}
	}

	/**
	 * Get the callback associated with this instance.
	 */
	public Callback getCallback() {
		return callback;
	}

	/*
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() {
		close(null);
	}

	private void close(Throwable e) {
		synchronized (this) {
			switch (state) {
			case STOPPED:
				return;

			case INITIAL:
				state = State.STOPPED;
				notifyAll();
				closeStreams();
				return;

			case STOPPING:
				// callers other than the worker threads wait for the shutdown to finish
				if (!(Thread.currentThread() instanceof WorkerThread)) {
					while (state.equals(State.STOPPING)) {
						try {
							wait();
						} catch (InterruptedException e2) {
							Thread.currentThread().interrupt();
							return;
						}
					}
				}
				return;

			case RUNNING:
				break;
			}

			state = State.STOPPING;
			notifyAll();

			// Release the streams of messages still queued
			for (OutgoingMessage msg : queue) {
				msg.close();
			}
			queue.clear();
		}

		log.info("stopping chunked message framing on " + description);

		if (error == null) {
			error = e;
		}

		closeStreams();

		Thread th[] = { readerThread, writerThread };

		for (Thread t : th) {
			if (t.equals(Thread.currentThread())) {
				continue;
			}
			try {
				t.join();
			} catch (InterruptedException e2) {
				Thread.currentThread().interrupt();
			}
		}

		log.finest("invoking connection failed callback: " + error);

		callback.handleConnectionFailed(error);

		synchronized (this) {
			state = State.STOPPED;
			notifyAll();
		}

		log.info("stopped chunked message framing on " + description);

		cleanup();
	}

	private void closeStreams() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e2) {
		}
		try {
			if (output != null) {
				output.close();
			}
		} catch (Exception e2) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e2) {
		}
	}

	private synchronized void cleanup() {

		callback = null;
		error = null;
		input = null;
		output = null;

		if (queue != null) {
			queue.clear();
		}
		queue = null;

		readerThread = null;
		socket = null;
		writerThread = null;
	}

	/**
	 * Append data to the internal queue.
	 * 
	 * Depending on the priority of the data and the contents of the queue,
	 * there may be some delay between the call to {@link #send(int, byte[])}
	 * and the transmission of the data on the line.
	 * 
	 * @param priority
	 *            the priority of the data, in the range <tt>[0 -
	 *            {@link #LOWEST_PRIORITY}]</tt>.
	 * @param data
	 *            the data to send.
	 * @return the ID assigned to the message, which may be used by
	 *         {@link #cancel(int)}.
	 * @throws IllegalArgumentException
	 *             if <tt>priority</tt> is not in the range above.
	 * @throws IllegalStateException
	 *             if this instance is closed or has not been started, i.e.,
	 *             {@link #start()} has not been invoked.
	 */
	public int send(int priority, byte[] data) {
		return send(priority, new ByteArrayInputStream(data));
	}

	/**
	 * Append data to the internal queue.
	 * 
	 * Depending on the priority of the data and the contents of the queue,
	 * there may be some delay between the call to {@link #send(int, byte[])}
	 * and the transmission of the data on the line.
	 * 
	 * @param priority
	 *            the priority of the data, in the range <tt>[0 -
	 *            {@link #LOWEST_PRIORITY}]</tt>.
	 * @param data
	 *            the data to send.
	 * @return the ID assigned to the message, which may be used by
	 *         {@link #cancel(int)}.
	 * @throws IllegalArgumentException
	 *             if <tt>priority</tt> is not in the range above, or if
	 *             <tt>data</tt> is <tt>null</tt>.
	 * @throws IllegalStateException
	 *             if this instance is closed or has not been started, i.e.,
	 *             {@link #start()} has not been invoked.
	 */
	public synchronized int send(int priority, InputStream data) {

		if (priority < 0 || priority > LOWEST_PRIORITY) {
			throw new IllegalArgumentException("invalid priority: " + priority);
		}

		if (data == null) {
			throw new IllegalArgumentException("null data");
		}

		switch (state) {
		case STOPPED:
			throw new IllegalStateException("instance is stopped");

		case STOPPING:
			throw new IllegalStateException("instance is stopping");

		case INITIAL:
			throw new IllegalStateException("not started");

		case RUNNING:
			break;
		}

		int id = nextId++;

		OutgoingMessage msg = new OutgoingMessage(id, priority, data);
		queue.add(msg);
		log.finer(description + ": enqueued " + msg);
		notifyAll();
		return id;
	}

	/**
	 * Cancel an outgoing message.
	 * 
	 * Only a message still in the queue can be cancelled. The next frame
	 * {@link OutgoingMessage#getNextFrame() generated} for it becomes a
	 * cancellation frame, which ends the message.
	 * 
	 * Currently, the cancellation sequence consists of an empty frame, not
	 * marked as last, with the same ID as the message being cancelled.
	 * 
	 * @param id
	 *            the ID of the message to cancel.
	 * @return <tt>true</tt>, if the specified id was found in the queue;
	 *         otherwise, <tt>false.</tt>.
	 */
	public synchronized boolean cancel(int id) {
		if (queue == null) {
			return false;
		}
		for (OutgoingMessage msg : queue) {
			if (msg.getId() == id) {
				msg.cancel();
				log.finer(description + ": canceled message " + msg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Main function of the writer thread.
	 */
	private void writerMain() throws Exception {

		for (;;) {

			OutgoingMessage msg;
			synchronized (this) {
				while (state.equals(State.RUNNING) && queue.isEmpty()) {
					wait();
				}

				if (!state.equals(State.RUNNING)) {
					return;
				}

				msg = queue.remove();
			}

			ByteBuffer buf = msg.getNextFrame();
			
			synchronized (this) {
				if (!state.equals(State.RUNNING)) {
					msg.close();
					return;
				}

				if (msg.isComplete()) {
					msg.close();
				} else {
					queue.add(msg);
				}
			}

			log.finest("xmit frame from " + msg + ": " + new Header(buf.duplicate()));
			output.write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
		}
	}

	/**
	 * Main function of the reader thread.
	 * 
	 * This function manages state for incoming messages, and passes their
	 * data to the {@link Callback#handleIncomingFrame(int, int, ByteBuffer, int, boolean)
	 * callback}.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs on the socket.
	 */
	private void readerMain() throws Exception {

		Map<Integer, IncomingMessage> incomingMessages = new HashMap<Integer, IncomingMessage>();
		ByteBuffer buf = ByteBuffer.wrap(new byte[MAX_FRAME_DATA_LENGTH]);

		try {
			while (read(buf, HEADER_SIZE)) {

				Header header = new Header(buf);
				if (!read(buf, header.getLength())) {
					return;
				}

				log.finest("rec'd frame " + header);
				int id = header.getId();

				IncomingMessage msg;
				if (header.isFirst()) {
					msg = new IncomingMessage(header);
					if (incomingMessages.put(id, msg) != null) {
						throw new Exception("rec'd first frame with existing ID " + id);
					}
				} else {
					msg = incomingMessages.get(id);
					if (msg == null) {
						throw new Exception("rec'd !first frame with unknown ID " + id);
					}
				}

				boolean cancel = (header.isLast() || header.getLength() != 0) ? false : true;

				if (!cancel) {
					msg.addData(buf);
				}

				if (cancel || header.isLast()) {
					incomingMessages.remove(id);
				}
				msg.notifyCallback(header.isLast(), cancel);
			}
		} finally {
			incomingMessages.clear();
		}
	}

	/**
	 * Read the contents of a frame (header or data) from the input stream.
	 * 
	 * @param buf
	 *            a {@link ByteBuffer} large enough to hold <tt>len</tt>
	 *            bytes.
	 * @param len
	 *            the length of this frame to read. For headers, this value
	 *            should be {@link #HEADER_SIZE}; for data, it should be
	 *            {@link Header#getLength()}.
	 * @return <tt>true</tt>, if a frame was read, or <tt>false</tt>, if this
	 *         instance was closed in the middle of a read operation.
	 * @throws IOException
	 *             if an I/O error occurs on the input stream.
	 */
	private boolean read(ByteBuffer buf, int len) throws IOException {

		((Buffer) buf).clear();

		while (buf.position() < len) {

			int i = input.read();

			if (i == -1) {
				throw new EOFException("connection closed by remote");
			}

			synchronized (this) {
				if (!state.equals(State.RUNNING)) {
					return false;
				}
			}

			buf.put((byte) i);
		}

		((Buffer) buf).flip();

		return true;
	}

	/**
	 * A data message, in its entirety.
	 */
	private static class OutgoingMessage implements Closeable, Comparable<OutgoingMessage> {

		private boolean first = true;
		private final int id;
		private final int priority;
		private InputStream data;
		private int sent;
		private boolean complete;
		private boolean canceled;

		/**
		 * Construct an instance.
		 * 
		 * @param id
		 *            the unique ID of this instance.
		 * @param priority
		 *            the priority of sending this instance. Zero is the
		 *            highest; {@link ChunkedMessageFraming#LOWEST_PRIORITY} is
		 *            the lowest.
		 * @param data
		 *            the message payload as a {@link InputStream}.
		 */
		OutgoingMessage(int id, int priority, InputStream data) {
			this.id = id;
			this.priority = priority;
			this.data = data;
		}

		public int getId() {
			return id;
		}

		public synchronized boolean isComplete() {
			return complete;
		}
		
		/*
		 * @see java.io.Closeable#close()
		 */
		@Override
		public void close() {
			try {
				data.close();
			} catch (IOException e) {
				// ignore
			} finally {
				data = null;
			}
		}
		
		/**
		 * Cancels this message.
		 * 
		 * @see ChunkedMessageFraming#cancel(int)
		 */
		public synchronized void cancel() {
			canceled = true;
		}

		/**
		 * Get the next frame to send for this message.
		 * 
		 * @return a <tt>ByteBuffer</tt> holding the header followed by up to
		 *         {@link ChunkedMessageFraming#DEFAULT_FRAME_DATA_LENGTH}
		 *         bytes of data, in big-endian byte order, for the next frame
		 *         of this message to transmit. If the message was cancelled or
		 *         its data could not be read, a cancellation frame is
		 *         returned.
		 * @throws IOException
		 *             if an I/O error occurs reading data for this message.
		 */
		public synchronized ByteBuffer getNextFrame() throws IOException {

			if (complete) {
				throw new IllegalStateException("last frame already read");
			}

			if (canceled) {
				return createCancelFrame();
			}

			byte[] frame = new byte[DEFAULT_FRAME_DATA_LENGTH];

			int len = 0;
			try {
				boolean sawData = false;
				for(;;) {
					int fp = data.available();
					boolean blocking;
					if (fp == 0) {
						if (sawData) {
							break;
						}
						// nothing available yet: block for a single byte
						blocking = true;
						fp = 1;
					} else {
						blocking = false;
					}
					if(fp > DEFAULT_FRAME_DATA_LENGTH - len) {
						fp = DEFAULT_FRAME_DATA_LENGTH - len;
					}
					int l = data.read(frame, len, fp);
					if (l == 0 || (l == -1 && first)) {
						throw new IOException("read zero bytes from stream for message #" + id);
					} else if (l == -1) {
						complete = true;
						break;
					}

					len += l;
					if (!blocking) {
						break;
					}
					sawData = true;
				}
			} catch (IOException e) {
				Logger.getLogger(getClass().getName()).info("got I/O error reading outgoing message #" + id + ": " + e);
				return createCancelFrame();
			}

			ByteBuffer buf;
			buf = ByteBuffer.wrap(new byte[len + HEADER_SIZE]);
			new Header(first, complete, id, priority, len).writeTo(buf);
			buf.put(frame, 0, len);
			((Buffer) buf).flip();

			sent += len;
			first = false;
			return buf;
		}

		/**
		 * Create, on the fly, a cancel message for this message.
		 */
		private ByteBuffer createCancelFrame() {

			ByteBuffer buf = ByteBuffer.wrap(new byte[HEADER_SIZE]);
			new Header(first, false, id, priority, 0).writeTo(buf);
			((Buffer) buf).flip();

			canceled = true;
			complete = true;
			return buf;
		}

		/*
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(OutgoingMessage other) {
			int c = ((Integer) priority).compareTo(other.priority);
			return c != 0 ? c : id - other.id;
		}

		/*
		 * @see java.lang.Object#toString()
		 */
		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("OutgoingMessage[id=").append(String.format("%08x", id)).append(",prio=").append(priority).append(",data=").append(data)
					.append(",sent=").append(sent);
			if (complete) {
				sb.append(",COMPLETE");
			}
			if (canceled) {
				sb.append(",CANCELED");
			}
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * A single incoming message, reassembled.
	 */
	private class IncomingMessage {

		private final int id, priority;
		private int bufLen, offset;

		private byte[] buf = new byte[INITIAL_MSG_BUFFER_SIZE];

		IncomingMessage(Header header) {
			id = header.getId();
			priority = header.getPriority();
		}

		/**
		 * Add data to this message.
		 * 
		 * Note that the caller doesn't explicitly specify the length to read.
		 * Instead, the length is computed to be all remaining data of the
		 * given buffer.
		 * 
		 * @param buf
		 *            the {@link ByteBuffer} of frame data to add, positioned
		 *            after the frame header.
		 * @throws RuntimeException
		 *             if the max buffer capacity is exceeded for this message.
		 */
		public void addData(ByteBuffer buf) {

			int rem = buf.remaining();
			int newBufLen = bufLen + rem;
			if (newBufLen > MAX_INCOMING_MESSAGE_BUFFER) {
				throw new RuntimeException(String.format("max capacity exceeded for incoming message with ID 0x%08x", id));
			}

			if (newBufLen > this.buf.length) {
				byte newBuf[] = new byte[(int) (newBufLen * MSG_BUFFER_GROWTH_FACTOR)];
				System.arraycopy(this.buf, 0, newBuf, 0, this.bufLen);
				this.buf = newBuf;
			}

			buf.get(this.buf, bufLen, rem);
			bufLen += rem;
		}

		/**
		 * Notify the {@link ChunkedMessageFraming#callback} for this message.
		 * 
		 * @param last
		 *            the value which will be set to <tt>true</tt> in the
		 *            callback invocation, if this value is <tt>true</tt>.
		 * @param cancel
		 *            if <tt>true</tt>, the callback is invoked with a
		 *            <tt>null</tt> buffer and <tt>last</tt> set to
		 *            <tt>true</tt>.
		 */
		public void notifyCallback(boolean last, boolean cancel) {

			ByteBuffer buf = ByteBuffer.wrap(this.buf, 0, bufLen);
			boolean lastToClient = last || cancel;

			log.finest("invoking handler for " + this + " at offset " + offset
					+ (cancel ? " CANCELED" : last ? " LAST" : ""));

			try {
				callback.handleIncomingFrame(id, priority, cancel ? null : buf, offset, lastToClient);
			} catch (Throwable e) {
				log.severe("error from callback method: " + e);
			}
			int bytesConsumed = Math.min(bufLen, buf.position());

			if (!lastToClient) {
				log.finest("handler for " + this + " consumed " + bytesConsumed + " bytes");
			}

			if (lastToClient) {
				// Message complete from the receiver's perspective; do not
				// unwind data and offset
				return;
			}

			if (bytesConsumed > 0) {
				System.arraycopy(this.buf, bytesConsumed, this.buf, 0, bufLen - bytesConsumed);
				bufLen -= bytesConsumed;
				offset += bytesConsumed;
			}
		}

		@Override
		public synchronized String toString() {
			return "IncomingMessage[id=" + String.format("%08x", id) + ",prio=" + priority + ",offset=" + offset + "]";
		}
	}

	/**
	 * Header for a message frame.
	 * 
	 * The header is interpreted as follows:
	 * 
	 * <pre>
	 * HEADER FIELD #1
	 * bits 0-3: Priority from 0-15
	 * bit 4: N/A
	 * bit 5: Last message bit
	 * bit 6: First message bit
	 * bit 7: must be zero
	 * 
	 * HEADER FIELD #2
	 * bits 0-7: N/A
	 * 
	 * HEADER FIELD #3
	 * bits 0-15: Length of frame data in bytes
	 * 
	 * HEADER FIELD #4
	 * bits 0-31: Id of message associated with this frame.
	 * 
	 * All header fields are in big-endian byte order
	 * </pre>
	 */
	private static class Header {

		/**
		 * The bit in the bit field byte which indicates that a message is the
		 * last in a sequence of one or more sequential messages.
		 */
		private static final int LAST_BIT = 0x20;

		/**
		 * The bit in the bit field byte which indicates that a message is the
		 * first in a sequence of one or more sequential messages.
		 */
		private static final int FIRST_BIT = 0x40;

		/**
		 * The bits which must be zero in a received header.
		 */
		private static final int ZERO_BITS = 0x80;

		/**
		 * Priority bits: 0 is highest, 15 is lowest.
		 */
		private static final int PRIO_BITS = 0x0f;

		private final boolean last;
		private final boolean first;
		private final int priority;
		private final int length;
		private final int id;

		/**
		 * Construct an instance.
		 * 
		 * @param first
		 *            whether this is the first message of a sequence of one or
		 *            more sequential messages.
		 * @param last
		 *            whether this is the last message of a sequence of one or
		 *            more sequential messages.
		 * @param id
		 *            the id of this message.
		 * @param priority
		 *            the priority of this message, from 0 to 15.
		 * @param length
		 *            the length of the data of this message.
		 * @throws IllegalArgumentException
		 *             if <tt>length</tt> does not fit in 16 bits, or if
		 *             <tt>priority</tt> does not fit in 4 bits. Note that
		 *             <tt>length</tt> may be zero.
		 */
		Header(boolean first, boolean last, int id, int priority, int length) {

			if ((length & 0xffff) != length) {
				throw new IllegalArgumentException("bogus length");
			}

			if ((priority & 0x0f) != priority) {
				throw new IllegalArgumentException("bogus priority");
			}

			this.first = first;
			this.last = last;
			this.id = id;
			this.priority = priority;
			this.length = length;
		}

		Header(ByteBuffer buf) {

			if (buf == null) {
				throw new IllegalArgumentException("null buf");
			}

			int b = buf.get() & 0xff;
			if ((b & ZERO_BITS) != 0) {
				throw new IllegalArgumentException(String.format("rec'd invalid header flags 0x%02x", b));
			}

			first = (b & FIRST_BIT) != 0 ? true : false;
			last = (b & LAST_BIT) != 0 ? true : false;
			priority = b & PRIO_BITS;
			buf.get(); // skip
			length = ((int) buf.getShort()) & 0xffff;
			id = buf.getInt();
		}

		/**
		 * Write this header's contents to a buffer at its current position.
		 * 
		 * @param buf
		 *            the {@link ByteBuffer} to write to; must have at least
		 *            {@link ChunkedMessageFraming#HEADER_SIZE the header size}
		 *            bytes remaining.
		 */
		public void writeTo(ByteBuffer buf) {
			int b = first ? FIRST_BIT : 0;
			b |= last ? LAST_BIT : 0;
			b |= priority & PRIO_BITS;
			buf.put((byte) b);
			buf.put((byte) 0);
			buf.putShort((short) length);
			buf.putInt(id);
		}

		/**
		 * Whether this is the first message of a sequence of one or more
		 * sequential messages.
		 */
		public boolean isFirst() {
			return first;
		}

		/**
		 * Whether this is the last message of a sequence of one or more
		 * sequential messages.
		 */
		public boolean isLast() {
			return last;
		}

		/**
		 * Get the id of this message.
		 */
		public int getId() {
			return id;
		}

		public int getPriority() {
			return priority;
		}

		/**
		 * Get the length field of this header.
		 */
		public int getLength() {
			return length;
		}

		/**
		 * A human-readable summary of the contents of this header.
		 */
		@Override
		public String toString() {

			StringBuilder sb = new StringBuilder();
			sb.append("Header[");
			sb.append("id=").append(String.format("%08x", id));
			sb.append(",").append("prio=").append(priority);
			sb.append((length != 0 || last == true) ? ",len=" + length : ",CANCEL");
			sb.append((first)==true?",FIRST":"");
			sb.append((last)==true?",LAST":"");
			sb.append("]");
			return sb.toString();
		}
	}

}
