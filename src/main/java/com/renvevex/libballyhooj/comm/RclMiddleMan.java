/*
 * Sits between the reliable connection layer and the app's RequestCallback. Outgoing requests are
 * encoded with MessageEncoder and handed to the RCL, and answers come back through the
 * handleResponse and handleFailure callbacks, keyed by the uid the RCL assigned. Each sendRequest
 * returns a BlockingQueue that putResultInQueue fills with a Response, a BallyhooException for a
 * fault, or an Exception; results that arrive before the queue is registered wait in
 * mEarlyResults. Incoming peer requests are decoded, passed to the client and answered with an
 * encoded Response or Fault. createPeerConnection opens the socket and runs the handshake:
 * greeting, version exchange, client headers, then server headers.
 */
package com.renvevex.libballyhooj.comm;

import android.net.SSLCertificateSocketFactory;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Support;
import com.renvevex.librcl.Callback;
import com.renvevex.librcl.FailureReason;
import com.renvevex.librcl.ReliableConnectionLayer;
import com.renvevex.librcl.RequestProgress;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * Unified interface between the RCL and the Handling of requests object.
 */

public class RclMiddleMan implements com.renvevex.librcl.RequestCallback, Callback {

	/**
	 * The implementer answers incoming requests and gates reconnects. processRequest must put its
	 * result into the given queue within the request's timeout or the peer gets a Fault.
	 * canConnect returning false makes createPeerConnection refuse to connect.
	 */
	public static interface RequestCallback{
		void processRequest(Request r, final BlockingQueue<Object> mResultQueue);
		boolean canConnect();
		void onProtocolError(String msg);
		void onConnectingToServer();
		void onConnectedToServer();
	}

	/**
	 * Handshake verdicts; each message is the literal text sendHelo compares the server's reply
	 * against.
	 */
	private enum RclConnectionResult {
		OK("OK"),
		BAD_BALLYHOO("BAD BALLYHOO"),
		BAD_PROTOCOL("BAD PROTOCOL"),
		BAD_API("BAD API");

		private final String msg;

		RclConnectionResult(String s) {
			msg = s;
		}

		private String getMsg() {
			return msg;
		}
	}

	private final String COMMAND_READY = "READY";
	private ReliableConnectionLayer mRCL;
	private ConnectionConfiguration mConnectionConfiguration;
	/**
	 * Filled by recvServerHeaders during the handshake; a repeated key keeps its last value.
	 */
	private Map<String, String> mServerHeaders;
    private RequestCallback mClient;
	private BallyhooSerializer mSerializer;
	/**
	 * Holds the progress object of the most recent sendRequest call that supplied one.
	 */
	private TransmissionProgress transmissionProgress;

	/**
	 * The RCL created here receives this object as its callback for both incoming requests and
	 * responses.
	 */
	public RclMiddleMan(RequestCallback clientHandler, ConnectionConfiguration connectionConfiguration) {
		mResultsMap = new HashMap<>();
		mServerHeaders = new HashMap<>();

        mClient = clientHandler;
		mConnectionConfiguration = connectionConfiguration;
		mSerializer = new BallyhooSerializer();

		// start the RCL
		mRCL = new ReliableConnectionLayer("hello", this);
	}

	/**
	 * Multipart requests go out as a stream, so payloads are read as they are sent and can report
	 * progress; plain requests are encoded fully into a ByteBuffer. The caller blocks on the
	 * returned queue for the single result.
	 */
	public BlockingQueue<Object> sendRequest(Request r, int timeoutInSeconds, TransmissionProgress transmissionProgress) throws IOException {
		BlockingQueue queue = new LinkedBlockingQueue<>();

		MessageEncoder messageEncoder = new MessageEncoder(mConnectionConfiguration);

		long uid;
		// Example: 30 seconds becomes 30000 ms for the RCL.
		int timeoutInMilliseconds = Long.valueOf(TimeUnit.SECONDS.toMillis(timeoutInSeconds)).intValue();
		if (r.isMultipart()) {
			InputStream in = messageEncoder.encodeStream(r);
			AtomicReference<RequestProgress> requestProgressHolder = transmissionProgress != null ? transmissionProgress.getRequestProgressHolder() : null;
			uid = mRCL.sendRequest(in, r.getPriority(), timeoutInMilliseconds, this, requestProgressHolder);
			// Only resource uploads get a cancel hook, and it cancels this request's uid in the
			// RCL.
			if (transmissionProgress != null && r.getMethod().equals(Constants.Requests.UPLOAD_RESOURCE_WITH_ID)) {
				final long requestUid = uid;
				transmissionProgress.setOnCanceledRunnable(() -> {
					cancelRequests(new long[]{requestUid});
				});
			}
		}
		else {
			uid = mRCL.sendRequest(messageEncoder.encode(r), r.getPriority(), timeoutInMilliseconds, false, this);
		}
		Timber.d("uid: %s, method: %s, params: %s", uid, r.getMethod(), r.getParamsAsString());

		// after you send the request, you want everybody to wait on this queue so it is inserted into a map
		synchronized(this) {
            if (transmissionProgress != null) {
                this.transmissionProgress = transmissionProgress;
                transmissionProgress.setUid(uid);
            }
			// The answer can arrive before this lock is taken, in which case putResultInQueue has
			// already parked it in mEarlyResults. It then goes straight into the queue and nothing
			// is registered.
			Object earlyResult = mEarlyResults.remove(uid);
			if (earlyResult != null) {
				queue.add(earlyResult);
			} else {
				mResultsMap.put(uid, queue);
				if (transmissionProgress != null) {
					mProgressMap.put(uid, transmissionProgress);
				}
			}
			return queue;
		}
	}

	/**
	 * Pending queues keyed by RCL uid. This map and the two maps below are only touched while
	 * holding the lock on this object.
	 */
	private HashMap<Long, BlockingQueue<Object>> mResultsMap = new HashMap<>();
	private final HashMap<Long, Object> mEarlyResults = new HashMap<>();
	private final HashMap<Long, TransmissionProgress> mProgressMap = new HashMap<>();
	/**
	 * Passes the progress object from the InputStream handleResponse to readBytes, which runs on
	 * the same thread.
	 */
	private final ThreadLocal<TransmissionProgress> mResponseProgress = new ThreadLocal<>();

	// This is the response handler; streamed responses are read into a buffer and passed here.

	@Override
	public void handleResponse(long uid, ByteBuffer response) {
		// convert to something
		try {
			MessageDecoder messageDecoder = new MessageDecoder();
			// let's find out what we got
			Transmittable resultTransmittable = messageDecoder.decode(response);
			Timber.d("result id %s is %s", uid, resultTransmittable);
			// A fault is turned into a BallyhooException with its code and message, so the waiter
			// receives an exception object rather than a Response.
			if (resultTransmittable instanceof Fault) {
				// Convert to a BallyhooException.
				Timber.d("result id %s is a fault. Converting to a BallyhooException", uid);
				Fault f = (Fault) resultTransmittable;
				BallyhooException ballyhoo = new BallyhooException(f.getCode(), f.getMessage());
				putResultInQueue(ballyhoo, uid);
			} else if (resultTransmittable instanceof Response){
				Timber.d("result id %s is a response", uid);
				putResultInQueue(resultTransmittable, uid);
			}
			else{
				Timber.e("!!! We decoded a response for message: " + uid + ", but it wasn't a Response or a Fault. This is a bug. Ignoring for now");
			}
		} catch (Exception e) {
			Timber.e(e, "failed to handle response %s", uid);
			// Decode errors are delivered as the exception itself, so the waiter is released
			// rather than left waiting.
			putResultInQueue(e, uid);
		}
	}

	@Override
	public void handleResponse(long uid, InputStream inputStream){
		try {
			synchronized (this) {
				// The progress entry is taken out of the map here, so readBytes can keep updating
				// it while the body streams in.
				mResponseProgress.set(mProgressMap.remove(uid));
			}
			byte[] payload = readBytes(inputStream);
			handleResponse(uid, ByteBuffer.wrap(payload));
		} catch (Exception e) {
			Timber.e(e, "failed to handle response (InputStream) with id: %s", uid);
			putResultInQueue(e, uid);
		}
	}

	@Override
	public void handleFailure(long uid, FailureReason reason) {
		Timber.e("%s >>>> failure reason: %s", uid, reason);
		// Every failure reason becomes the same generic Exception; the reason itself is only
		// logged.
		putResultInQueue(new Exception("failed"), uid);
	}

	@Override
	public Object handleRequest(ByteBuffer byteBuffer, int id, int timeout, boolean priority) {
		try {
			MessageDecoder messageDecoder = new MessageDecoder();
			Transmittable rpcTransmittable = messageDecoder.decode(byteBuffer);
			return handleRequest(rpcTransmittable, id, timeout, priority, false);
		} catch (Exception e) {
			return processRequestException(e, false);
		}
	}

	@Override
	public Object handleRequest(InputStream inputStream, int id, int timeout) throws IOException {
		try {
            MessageDecoder decoder = new MessageDecoder();
			Transmittable rpcTransmittable = decoder.decode(inputStream);

			Object resultantTransferrable = handleRequest(rpcTransmittable, id, timeout, false, false);
			// Once the request has been answered, a relaying message with payloads has its payload
			// read from the same stream through readRelayingPayload.
			if (rpcTransmittable.isRelayingMessage() && rpcTransmittable.hasPayloads()){
                decoder.readRelayingPayload(rpcTransmittable, inputStream);
            }
            return resultantTransferrable;

		} catch (Exception e) {
			return processRequestException(e, false);
		}
	}

	/**
	 * Hands the request to the client and waits for its answer; a result that is not a Response is
	 * wrapped in one. Non-Request input and a timeout both throw, and the callers turn that into a
	 * Fault. The multipart flag picks a stream reply, and both callers pass false.
	 */
	private Object handleRequest(Transmittable rpcTransmittable, int id, int timeout, boolean priority, boolean multipart) throws Exception {
        if (rpcTransmittable instanceof Request) {
            BlockingQueue<Object> blockingQueue = new LinkedBlockingQueue<>();
            mClient.processRequest((Request) rpcTransmittable, blockingQueue);
            // Example: a timeout of 5000 waits at most 5 s, and poll returns null when the time
            // runs out.
            Object result = blockingQueue.poll(timeout, TimeUnit.MILLISECONDS);
            if (result == null) {
                throw new Exception("No result within timeout");
            }
            MessageEncoder messageEncoder = new MessageEncoder(mConnectionConfiguration);

            Response response;
            if (result instanceof Response) {
                response = (Response)result;
            } else {
                response = new com.renvevex.libballyhooj.comm.models.Response(result);
            }
            if (multipart) {
                return messageEncoder.encodeStream(response);
            } else {
                return messageEncoder.encode(response);
            }
        } else {
            throw new Exception("Invalid XMLRPC");
        }
    }

    /**
     * Every error is answered with the same BallyhooException code 100, not the original
     * exception's details. If encoding that fault fails too, null is returned.
     */
    private Object processRequestException(Exception e, boolean multipart) {
        Timber.e(e, "exception");
        MessageEncoder messageEncoder = new MessageEncoder(mConnectionConfiguration);
        try{
            BallyhooException ballyhooException = new BallyhooException(100);
            Fault fault = new Fault(ballyhooException.getErrorCode(), ballyhooException.getMessage());
            if (multipart) {
                return messageEncoder.encodeStream(fault);
            } else {
                return messageEncoder.encode(fault);
            }
        }
        catch (IOException ex){
            Timber.e(ex, "exception");
            return null;
        }
    }

	/**
	 * Reads the whole stream into memory one byte at a time. While reading, the progress holder
	 * reports the bytes received so far and, until a total is known, tries to parse the
	 * multipart-size header from them. At end of stream it is swapped for one that reports
	 * completion and uses the received size as the total if none was found.
	 */
	private byte[] readBytes(InputStream inputStream) throws IOException {
		MessageDecoder decoder = new MessageDecoder();
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TransmissionProgress tp = mResponseProgress.get();
        if(tp != null) {
            tp.getRequestProgressHolder().set(new RequestProgress() {
                @Override
                public long getProcessedByteCount() {
                    if(tp.getTotalSize() == 0) {
                        try {
                            Map<String, Object> headers = decoder.getHeaders(ByteBuffer.wrap(buf.toByteArray()));
                            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                                if (entry.getKey().equals("multipart-size")) {
                                    tp.setTotalSize(Long.parseLong((String) entry.getValue()));
                                }
                            }
                        }
                        catch(Exception e){
                            // Any exception, for example from a header block that is still
                            // incomplete, is printed; the total stays 0, so the next call tries
                            // again.
                            e.printStackTrace();
                        }
                    }
                    return buf.size();
                }

                @Override
                public boolean isRequestCompleted() {
                    return false;
                }
            });
        }
		while (true) {
			int data = inputStream.read();

			if (data == -1) {
				break;
            }
			buf.write(data);
		}
        if(tp != null) {
            tp.getRequestProgressHolder().set(new RequestProgress() {
                @Override
                public long getProcessedByteCount() {
                    if(tp.getTotalSize() == 0) {
                        tp.setTotalSize(buf.size());
                    }
                    return buf.size();
                }

                @Override
                public boolean isRequestCompleted() {
                    return true;
                }
            });
        }
		return buf.toByteArray();
	}

	@Override
	public Object[] createPeerConnection() throws IOException {
		Timber.d("createPeerConnection");
        if (mClient != null && mClient.canConnect()){
            if (mClient != null){
                mClient.onConnectingToServer();
            }
            Socket sock = null;
            if (mConnectionConfiguration.isTls()){
                // Per SSLCertificateSocketFactory.getDefault, 10000 is the handshake timeout in
                // milliseconds and null means no SSL session cache.
                javax.net.ssl.SSLSocketFactory factory = SSLCertificateSocketFactory.getDefault(10000, null);
                sock =
                        factory.createSocket(mConnectionConfiguration.getHost(),
                                mConnectionConfiguration.getPort());
            }
            else{
                sock =
                        new java.net.Socket(mConnectionConfiguration.getHost(),
                                mConnectionConfiguration.getPort());
            }
            boolean connected = false;
            try {
                DataInputStream di = new DataInputStream(sock.getInputStream());
                DataOutputStream dout = new DataOutputStream(sock.getOutputStream());

                RclConnectionResult result = sendHelo(di, dout);
                if (result == RclConnectionResult.OK) {
                    sendClientHeaders(dout);
                    recvServerHeaders(di);

                    if (mClient != null){
                        mClient.onConnectedToServer();
                    }
                    Timber.d("ok finished");
                    Timber.d(sock.toString());
                    Timber.d("input stream: %s", sock.getInputStream());
                    Timber.d("output stream: %s", sock.getOutputStream());
                    connected = true;
                    return new Object[]{sock};
                } else if (result == RclConnectionResult.BAD_PROTOCOL || result == RclConnectionResult.BAD_API) {
                    if (mClient != null){
                        mClient.onProtocolError(result.getMsg());
                    }
                    throw new IOException("BAD_PROTOCOL");
                }
            } finally {
                if (!connected) {
                    sock.close();
                }
            }
        }
        else{
            throw new IOException("RCL should NOT reconnect");
        }

		return null;
	}

	/**
	 * Every string in this exchange ends with a NUL byte. BALLYHOO is sent and expected back; then
	 * the protocol and API versions are sent and two replies are read, the second being the
	 * verdict. A wrong greeting gives BAD BALLYHOO unless the verdict names a protocol or API
	 * error, and a verdict matching none of the three messages keeps the result of the greeting
	 * check.
	 */
	private RclConnectionResult sendHelo(DataInputStream di, DataOutputStream dos) throws IOException {

		Timber.d("starting helo");
		RclConnectionResult result = RclConnectionResult.OK;
		dos.writeBytes("BALLYHOO\0");
		dos.flush();
		String read;
		read = read_to_null(di);
		Timber.d("read: %s", read);
		if (read.compareTo("BALLYHOO") != 0) {
			Timber.d("failing on ballyhoo");
			result = RclConnectionResult.BAD_BALLYHOO;
		}

		Timber.d("writing versions");
		dos.writeBytes(mConnectionConfiguration.getProtocolVersion() + "\0");
		dos.writeBytes(mConnectionConfiguration.getApiVersion() + "\0");
		dos.flush();

		// This first reply is only logged and never compared.
		read = read_to_null(di);
		Timber.d("read: "+mConnectionConfiguration.getProtocolVersion()+"? " + read);
		read = read_to_null(di);
		Timber.d("read OK? %s", read);
		if (read.compareTo(RclConnectionResult.OK.getMsg()) == 0 && result != RclConnectionResult.BAD_BALLYHOO)
			result = RclConnectionResult.OK;
		else if (read.compareTo(RclConnectionResult.BAD_PROTOCOL.getMsg()) == 0) {
			result = RclConnectionResult.BAD_PROTOCOL;

		} else if (read.compareTo(RclConnectionResult.BAD_API.getMsg()) == 0) {
			result = RclConnectionResult.BAD_API;
		}
		return result;
	}

	/**
	 * Each header goes out as "key: value" with a bare newline, and "READY" plus NUL closes the
	 * block, which is the same layout recvServerHeaders parses.
	 */
	private void sendClientHeaders(DataOutputStream dos) throws IOException {
		Timber.d("starting header");
		Map<String, String> headers = Ballyhoo.CLIENT_HEADERS;
		Iterator<String> iterator = headers.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			dos.writeBytes(String.format("%s: %s\n", key, headers.get(key)));
		}
		Timber.d("send: READY");
		dos.writeBytes("READY\0");
		dos.flush();
	}

	/**
	 * The server's block arrives as one NUL-terminated string. Every line but the last is split at
	 * the first ": " into a header, and lines without it are skipped. The last line is taken as
	 * the READY marker and only logged. Example: "a: 1\nREADY" stores a = 1.
	 */
	private void recvServerHeaders(DataInputStream di) throws IOException {
		Timber.d("starting receive header");
		String read = read_to_null(di);
		String lines[] = read.split("\n");
		for (int i = 0; i < lines.length - 1; i++) {
			int s = lines[i].indexOf(": ");
			if (s != -1) {
				String k = lines[i].substring(0, s);
				String v = lines[i].substring(s + 2);
				mServerHeaders.put(k, v);
				Timber.d("read server header " + k + " = " + v);
			}
		}
		Timber.d("read: READY %s", lines[lines.length - 1]);
	}

	/**
	 * Starts with a 1 KB buffer that grows as needed.
	 */
	public String read_to_null(DataInputStream inputStream) {
		int maxRead = 1024;
		byte[] bytes = new byte[maxRead];
		return read_to_null(inputStream, bytes, 0);
	}

	/**
	 * Returns the bytes before the terminator, decoded with the platform default charset. Any
	 * other IOException returns the literal "error", which callers compare like received text.
	 */
	public String read_to_null(DataInputStream inputStream, byte[] bytes, int pos) {
		Timber.d("reading to null: " + Arrays.toString(bytes) + " of size " + pos);
		try {
			// read until a terminating byte (zero or negative); on a socket timeout, start over with what was read
			while (true) {
				byte b;
				try {
					b = inputStream.readByte();
				} catch (SocketTimeoutException se) {
					break;
				}
				if (b <= 0) {
					Timber.d("got a null");
					return new String(Support.Arrays.copyOfRange(bytes, 0, pos));
				}
				if (pos >= bytes.length) {
					// The buffer doubles when full; e.g. at pos 1024 a 1024-byte array grows to
					// 2048.
					byte[] larger = new byte[Math.max(pos + 1, bytes.length * 2)];
					System.arraycopy(bytes, 0, larger, 0, bytes.length);
					bytes = larger;
				}
				bytes[pos] = b;
				pos++;
			}
		} catch (IOException e) {
			Timber.e(e, "got an IO exception");
			return "error";
		}
		Timber.d("timeout");
		// Resumes with the bytes and position kept so far, so a timeout loses nothing already
		// read; each timeout adds one level of recursion.
		return read_to_null(inputStream, bytes, pos);
	}

	public void cancelRequests(long[] uids){
		for( long uid : uids) {
			mRCL.cancel(uid);
		}
	}

	public void closeRcl() {
		mRCL.close();
	}

	/**
	 * Removes the uid's queue and progress entry, so a registered uid receives at most one result.
	 * If sendRequest has not registered yet, the result is parked in mEarlyResults for it to pick
	 * up. The put happens outside the lock, and an unbounded LinkedBlockingQueue does not block on
	 * put.
	 */
	private void putResultInQueue(Object object, long answerId) {
		BlockingQueue<Object> mResultQueue;
		synchronized(RclMiddleMan.this) {
			mResultQueue = mResultsMap.remove(answerId);
			mProgressMap.remove(answerId);
			if (mResultQueue == null) {
				mEarlyResults.put(answerId, object);
			}
		}
		if (mResultQueue instanceof LinkedBlockingQueue) {
			try {
				((LinkedBlockingQueue<Object>) mResultQueue).put(object);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else{
			Timber.d("Got a message and we don't have a queue for it: %s", answerId);
		}
	}
}
