/*
 * Parses framed messages from either a ByteBuffer or an InputStream. Each message is a header
 * block ended by a blank CRLF line, then a body of Message-Length bytes, then optional multipart
 * payloads separated by a boundary. Both source kinds are wrapped in ReadBlock callbacks that feed
 * shared cores: a byte-at-a-time delimiter scanner for headers and parts, and a body reader that
 * inflates or UTF-8 decodes the body and hands the XML text to BallyhooSerializer. decode runs
 * headers, body and multipart in that order and wraps the result as a Request, Fault or Response
 * carrying every header. The ByteBuffer variants put the position back when a read fails.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.librcl.RelayInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.xmlrpc.android.MethodCall;

// this MessageDecoder accepts both InputStreams and ByteBuffers for decoding
// messages.
public class MessageDecoder
{
	/**
	 * Limits both the declared body length and the inflated text to 10,485,760 bytes.
	 */
	private final int MAX_MESSAGE_LENGTH = 10*1024*1024; // 10MB	
	private final String HEADER_MESSAGE_LENGTH = "message-length";
	private final String HEADER_ENCODING = "encoding";
	
	private BallyhooSerializer mBallyhooSerializer;
		
	public static class MalformedMessageException extends Exception
	{
		MalformedMessageException(String msg)
		{
			super(msg);
		}
		
		MalformedMessageException()
		{
			super("Malformed Message");
		}
	}

	public static class InvalidEncodingException extends Exception
	{
		InvalidEncodingException(String msg)
		{
			super(msg);
		}
		
		InvalidEncodingException()
		{
			super("Invalid Encoding");
		}
	}

	public static class IncompleteMessageException extends Exception
	{
		IncompleteMessageException(String msg)
		{
			super(msg);
		}
		
		IncompleteMessageException()
		{
			super("Incomplete Message");
		}
	}

	public MessageDecoder()
	{
		mBallyhooSerializer = new BallyhooSerializer();
	}


	//
	// decode method
	//
	// this method decodes the given ByteBuffer and returns a Transmittable,
	// containing the headers as well as the payloads
	//
	// throws IncompleteMessageException if buffer is incomplete
	// throws MalformedMessageException if some message is bad.
	public Transmittable decode(ByteBuffer buffer) throws IncompleteMessageException, MalformedMessageException
	{
		// buildHeaders always builds a HashMap, so the cast holds; the header block stays consumed
		// even if the body below turns out incomplete.
		HashMap<String, Object> headers = (HashMap<String, Object>) getHeaders(buffer);
		if (!headers.containsKey(HEADER_MESSAGE_LENGTH))
			throw new MalformedMessageException("Missing Message-Length header");

		// The body must be read before the multipart payloads, because the boundary scan starts
		// where the body ends.
		Transmittable transmittable = buildTransmittable(decodeXMLRPC(buffer, headers), headers);
		this.readMultipartPayloads(transmittable, buffer);

		return transmittable;	
	}
	
	public Transmittable decode(InputStream inputStream) throws IncompleteMessageException, MalformedMessageException
	{
		// A stream cannot rewind, so bytes read before a failure here are gone.
		HashMap<String, Object> headers = (HashMap<String, Object>) getHeaders(inputStream);
		if (!headers.containsKey(HEADER_MESSAGE_LENGTH))
			throw new MalformedMessageException("Missing Message-Length header");

		Transmittable transmittable = buildTransmittable(decodeXMLRPC(inputStream, headers), headers);
		this.readMultipartPayloads(transmittable, inputStream);

		return transmittable;	
	}
	
	//
	// buildTransmittable method
	//
	// builds and returns a Transmittable based on bodyPayload (either a
	// request, an exception fault or some general object) and headers
	//
	public Transmittable buildTransmittable(Object bodyPayload, HashMap<String, Object> headers)
	{
		Transmittable transmittable;
		
		// The deserializer output picks the type: a MethodCall becomes a Request, a
		// BallyhooException a Fault, and any other object, null included, a Response; every header
		// is copied into each.
		if (bodyPayload instanceof MethodCall) {
			MethodCall request = (MethodCall)bodyPayload;
			transmittable = new Request(request.getMethodName(), request.getParams().toArray());
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				transmittable.addHeader(entry.getKey(), entry.getValue());
			}
		}
		else if (bodyPayload instanceof BallyhooException) {
			BallyhooException exception = (BallyhooException)bodyPayload;
			transmittable = new Fault(exception.getErrorCode(), exception.getMessage());
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				transmittable.addHeader(entry.getKey(), entry.getValue());
			}
		}
		else {
			transmittable = new Response<Object>(bodyPayload);
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				transmittable.addHeader(entry.getKey(), entry.getValue());
			}
		}
		
		return transmittable;
	}
	
	private Map<String, Object> buildHeaders(byte[] headerBytes)
	{
		HashMap<String, Object> ret = new HashMap<String, Object>();

		ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
		while (true) {
			// Each CRLF-ended line is one header, split at its first colon; once no CRLF remains,
			// readUntil puts the position back to that line's start.
			byte stringBytes[] = readUntil(buffer, "\r\n");
			if (stringBytes == null)
				break;

			String[] parts = (new String(stringBytes)).split(":", 2);
			putHeader(ret, parts[0], parts[1]);
		}

		// getHeaders strips the final CRLF pair, so the last header line has no terminator and is
		// parsed here from the leftover bytes.
		if ((buffer.limit() - buffer.position()) > 0) {
			byte stringBytes[] = new byte[buffer.limit() - buffer.position()];
			buffer.get(stringBytes);
			String[] parts = (new String(stringBytes)).split(":", 2);
			putHeader(ret, parts[0], parts[1]);
		}
		
		return ret;
	}
	
	//
	// getHeaders method
	//
	// builds and returns a HashMap containing the headers for this
	// InputStream. Note: this does not read the actual payload, so
	// the InputStream should be ready to read said payload after
	// getHeaders has been called
	//
	public Map<String, Object> getHeaders(ByteBuffer buffer) throws IncompleteMessageException
	{
		// readUntil returns null, with the position unchanged, while the blank line has not
		// arrived yet.
		byte headerBytes[] = readUntil(buffer, "\r\n\r\n");
		if (headerBytes == null)
			throw new IncompleteMessageException("Incomplete headers");
	
		return buildHeaders(headerBytes);
	}
	
	public Map<String, Object> getHeaders(InputStream inputStream) throws IncompleteMessageException
	{
		byte headerBytes[] = readUntil(inputStream, "\r\n\r\n");
		if (headerBytes == null)
			throw new IncompleteMessageException("Incomplete headers");
	
		return buildHeaders(headerBytes);
	}
	
	//
	// decodeXMLRPC method
	//
	// decodes the next piece of the given InputStream accordingly and
	// returns the xmlrpc object contained in the payload of bytes
	//
	// throws IncompleteMessageException if InputStream is not complete fully
	// throws MalformedMessageException if XML is malformed
	public Object decodeXMLRPC(ByteBuffer buffer, HashMap<String, Object> headers) throws MalformedMessageException, IncompleteMessageException
	{
		// The position is saved so a short buffer rewinds to the body start. buffer.get throws
		// when fewer than length bytes remain, and the core reports that as
		// IncompleteMessageException.
		final int startLocation = buffer.position();
		return decodeXMLRPC(new ReadBlock() {
			@Override
			public ByteBuffer read(int length) {
				// A zero length returns null, which the core reports as an incomplete payload.
				if (length > 0) {
					byte[] b = new byte[length];
					buffer.get(b);
					return ByteBuffer.wrap(b);
				}
				else
					return null;
			}
		}, new ErrorBlock() {
				@Override
				public void onError(Exception e) {
					buffer.position(startLocation);
				}
			}, headers);
	}

	public Object decodeXMLRPC(InputStream inputStream, HashMap<String, Object> headers) throws MalformedMessageException, IncompleteMessageException
	{
		return decodeXMLRPC(new ReadBlock() {
			@Override
			public ByteBuffer read(int length) {
				if (length > 0) {
					byte[] b = new byte[length];
					int read = 0;
					try {
						int r;
						// Loops because one read may return fewer bytes; a stream that ends early
						// yields a shorter buffer, and only zero bytes read yields null.
						while (read < length && (r = inputStream.read(b, read, length - read)) > 0)
							read += r;
					} catch (IOException e) {
						return null;
					}
					if (read > 0) {
						ByteBuffer buffer = ByteBuffer.wrap(b);
						buffer.position(0);
						buffer.limit(read);
						return buffer;
					} else
						return null;
				}
				else
					return null;
			}
		}, null, headers);
	}
	
	public Object decodeXMLRPC(ReadBlock read, ErrorBlock error, HashMap<String, Object> headers) throws MalformedMessageException, IncompleteMessageException
	{

		Integer messageLength = (Integer)headers.get(HEADER_MESSAGE_LENGTH);
		// A missing or negative length is malformed; putHeader has already parsed this header into
		// an Integer.
		if (messageLength == null || messageLength < 0)
			throw new MalformedMessageException("Invalid Message-Length header");
		if (messageLength > MAX_MESSAGE_LENGTH)
			throw new MalformedMessageException("Message too large");

		try {
			ByteBuffer buffer = read.read(messageLength);
			if (buffer == null)
				throw new IncompleteMessageException("Part 2 payload not complete");

			byte[] byteBuffer;
			// The backing array is used directly only when the buffer covers the whole array from
			// index 0; otherwise the remaining bytes are copied.
			if(buffer.hasArray() &&
					buffer.arrayOffset() == 0 &&
					buffer.position() == 0 &&
					buffer.limit() == buffer.capacity()) {
				byteBuffer = buffer.array();
			} else {
				byteBuffer = new byte[buffer.remaining()];
				buffer.get(byteBuffer);
			}

			MessageEncoding encoding = MessageEncoding.getEncoding((String)headers.get(HEADER_ENCODING));
			
			if(encoding == null)
				throw new MalformedMessageException("Invalid encoding");
			
			String xmlstring = decodeMessage(byteBuffer, encoding);
			
			Object ret = mBallyhooSerializer.deserialize(xmlstring);
			if (ret == null)
				throw new MalformedMessageException("Invalid xmlrpc");
			
			return ret;
		} catch (Exception e) {
			// Failures are rewound through the ErrorBlock first. Malformed and incomplete errors
			// pass through unchanged, and any other exception, including one from deserializing,
			// becomes IncompleteMessageException.
			if (error != null)
				error.onError(e);
			if (e instanceof IncompleteMessageException)
				throw (IncompleteMessageException) e;
			if (e instanceof MalformedMessageException)
				throw (MalformedMessageException) e;
			throw new IncompleteMessageException("Part 2 payload not complete");
		}
	}
	
	//
	// readMultipartPayloads method
	//
	// reads the multipart payloads and sets them on the transmittable.
	// Does nothing if content-type is not multipart
	//
	// throws IncompleteMessageException if the end of the buffer is not
	// reached after the last multipart boundary.
	public void readMultipartPayloads(Transmittable transmittable, ByteBuffer buffer) throws MalformedMessageException, IncompleteMessageException
	{
		String contentType = (String) transmittable.getHeader("content-type");
		// Only a content type equal to "multipart", ignoring case, turns on part reading; any
		// other value leaves the payloads unset.
		if (contentType != null && contentType.compareToIgnoreCase("multipart") == 0) {
			String boundary = (String) transmittable.getHeader("multipart-boundary");
			if (boundary == null)
				throw new MalformedMessageException("Missing Multipart-Boundary header");

			ArrayList<InputStream> payloads = new ArrayList<InputStream>();
			while (true) {
				// Each call returns the bytes before the next boundary, so the first part is
				// whatever lies between the body and the first boundary. The last, unmatched call
				// puts the position back to just after the final boundary.
				byte reads[] = readUntil(buffer, boundary);
				if (reads == null) {
					break;
				}
				payloads.add(new ByteArrayInputStream(reads));
			}
			// Bytes left after the final boundary mean a further boundary has not arrived yet.
			if(buffer.position() != buffer.limit())
				throw new IncompleteMessageException("Reached end before finding multipart boundary");

			InputStream[] sets = new InputStream[payloads.size()];
			payloads.toArray(sets);
			transmittable.setPayloads(sets);
		}
	}

	public void readMultipartPayloads(Transmittable transmittable, InputStream inputStream) throws MalformedMessageException
	{
		String contentType = (String) transmittable.getHeader("content-type");
		if (contentType != null && contentType.compareToIgnoreCase("multipart") == 0) {
			String boundary = (String) transmittable.getHeader("multipart-boundary");
			if (boundary == null)
				throw new MalformedMessageException("Missing Multipart-Boundary header");

			// Parts are read until the stream ends without another boundary, so bytes after the
			// last boundary are consumed and not kept.
			if (!transmittable.isRelayingMessage()) {
				ArrayList<InputStream> payloads = new ArrayList<InputStream>();
				while (true) {
					byte reads[] = readUntil(inputStream, boundary);
					if (reads == null) {
						break;
					}
					payloads.add(new ByteArrayInputStream(reads));
				}

				InputStream[] sets = new InputStream[payloads.size()];
				payloads.toArray(sets);
				transmittable.setPayloads(sets);
			} else {
				// A relaying message gets one RelayInputStream placeholder, which
				// readRelayingPayload fills after decode returns.
				transmittable.setPayloads(new InputStream[]{new RelayInputStream()});
			}
		}
	}

	// streams the relayed payload into the transmittable's RelayInputStream
	// until the multipart boundary is reached
	public void readRelayingPayload(Transmittable transmittable, final InputStream stream) {
		if (!transmittable.isRelayingMessage())
			return;

		if (!transmittable.hasPayloads())
			return;

		InputStream payload = transmittable.getPayloads()[0];
		if (!(payload instanceof RelayInputStream))
			return;

		String boundary = (String) transmittable.getHeader("multipart-boundary");
		if (boundary == null)
			return;

		RelayInputStream relayInputStream = (RelayInputStream) payload;

		try {
			// Each chunk the scanner confirms is not part of the boundary is forwarded as soon as
			// it is found, so the relay reader sees data before the boundary arrives. Matched
			// boundary bytes are never written.
			readUntil(new ReadBlock() {
				@Override
				public ByteBuffer read(int length) {
					ByteBuffer buffer;
					if (length >= 0) {
						buffer = ByteBuffer.allocate(length);
					} else {
						return null;
					}

					int read = 0;
					try {
						read = stream.read(buffer.array(), buffer.arrayOffset(), buffer.limit());
					} catch (IOException e) {
						return null;
					}

					if (read >= 0) {
						buffer.position(0);
						buffer.limit(read);
					} else
						return null;

					return buffer;
				}
			}, null, new DataBlock() {
				@Override
				public void onData(byte[] bytes) {
					relayInputStream.write(ByteBuffer.wrap(bytes));
				}
			}, boundary);
		} finally {
			// EOF is written however the scan ends, including when the stream ends without a
			// boundary.
			relayInputStream.writeEOF();
		}
	}

	//
	// decodeMessage method
	//
	// decompresses bytes (if necessary) and return a string accordingly
	//
	// Throws MalformedMessageException
	public String decodeMessage(byte[] bytes, MessageEncoding encoding) throws MalformedMessageException
	{
		if(encoding == MessageEncoding.DEFLATE)	{
			ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length);
			Inflater inflater = new Inflater();
			try {
				inflater.setInput(bytes);

				byte[] buffer = new byte[1024];
				// Inflates 1 KB at a time and checks the running size against the cap before each
				// write.
				while (!inflater.finished()) {
					int count = inflater.inflate(buffer);
					// truncated or incomplete input would otherwise never finish
					if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
						throw new MalformedMessageException("Error deflating");
					if (output.size() + count > MAX_MESSAGE_LENGTH)
						throw new MalformedMessageException("Message too large");
					output.write(buffer, 0, count);
				}
				return output.toString(encoding.getCharset());
			}
			catch (DataFormatException dfe) {
				throw new MalformedMessageException("Error deflating");
			} catch (IOException e) {
				throw new MalformedMessageException("Error deflating");
			} finally {
				inflater.end();
				Utils.closeQuietly(output);
			}
		} else {
			try {
				// Every non-DEFLATE encoding is decoded as UTF-8, without asking the encoding for
				// its charset.
				return new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}
	}
	
	//
	// readUntil
	//
	// this method will read from the InputStream until it finds the exact
	// string given in stopOn. It returns an array of all read bytes before
	// the stopOn string, or null if the stopOn string is not found
	public byte[] readUntil(final ByteBuffer buffer, String stopOn)
	{
		final int startLocation = buffer.position();
		return readUntil(new ReadBlock() {
			@Override
			public ByteBuffer read(int length) {
				// Only length 1 is requested here. An exhausted buffer returns null, and the
				// ErrorBlock then restores the start position, so a delimiter that is not found
				// consumes nothing.
				if(buffer.hasRemaining()) {
					ByteBuffer byteBuffer = ByteBuffer.allocate(length);
					buffer.get(byteBuffer.array(), byteBuffer.arrayOffset(), byteBuffer.limit());
					byteBuffer.position(0);
					return byteBuffer;
				} else
					return null;
			}
		}, new ErrorBlock() {
			@Override
			public void onError(Exception e) {
				buffer.position(startLocation);
			}
		}, null, stopOn);
	}

	public byte[] readUntil(final InputStream inputStream, String stopOn)
	{
		return readUntil(new ReadBlock() {
			@Override
			public ByteBuffer read(int length) {
				ByteBuffer buffer;
				if(length >= 0) {
					buffer = ByteBuffer.allocate(length);
				} else {
					return null;
				}

				int read = 0;
				try {
					// At stream end read returns -1, which maps to null and stops the scan.
					read = inputStream.read(buffer.array(), buffer.arrayOffset(), buffer.limit());
				} catch (IOException e) {
					return null;
				}

				if (read >= 0) {
					buffer.position(0);
					buffer.limit(read);
				} else
					return null;

				return buffer;
			}
		}, null, null, stopOn);
	}
	
	/**
	 * Scans one byte at a time. ret holds the bytes that currently match a prefix of the
	 * delimiter, and confirmed data bytes go into the InfiniteBuffer. On a full match it returns
	 * the collected data without the delimiter. When input ends first, it calls the ErrorBlock,
	 * with a null exception if nothing threw, and returns null.
	 */
	private byte[] readUntil(ReadBlock read, ErrorBlock error, DataBlock data, String stopOnString)
	{
		byte stopOn[] = stopOnString.getBytes();
		byte[] ret = new byte[0];
		Exception exception = null;

		byte[] curStop = Arrays.copyOf(stopOn, stopOn.length);
		InfiniteBuffer infiniteBuffer = new InfiniteBuffer(1024);

		byte cur = head(curStop);
		byte[] nextStops = tail(curStop);
		try {
			while (true) {
				ByteBuffer buffer = read.read(1);
				if (buffer == null)
					break;

				byte b = buffer.get();
				if (b == cur) {
					if (nextStops.length == 0) {
						//we found it!
						return infiniteBuffer.getTheRest();
					} else {
						//this matched, but not the end of string
						byte nret[] = new byte[ret.length + 1];
						System.arraycopy(ret, 0, nret, 0, ret.length);
						nret[ret.length] = cur;
						ret = nret;
						cur = head(nextStops);
						nextStops = tail(nextStops);
					}
				} else {
					// Example with stopOn "--x" and input "---x": two dashes match, and the third
					// fails against 'x'. The longest tail of "---" that starts the delimiter is
					// "--", so one '-' is stored as data and matching resumes at 'x'. The 'x' then
					// completes the match and "-" is returned.
					byte[] all = new byte[ret.length + 1];
					System.arraycopy(ret, 0, all, 0, ret.length);
					all[ret.length] = b;
					// the longest tail of these bytes that still begins stopOn stays a partial
					// match (a payload ending in '-' before "-----xvc342"); the rest is data
					int keep = all.length - 1;
					while (keep > 0 && !Arrays.equals(Arrays.copyOfRange(all, all.length - keep, all.length), Arrays.copyOf(stopOn, keep))) {
						keep--;
					}
					infiniteBuffer.put(all, 0, all.length - keep);

					if(data != null) {
						data.onData(Arrays.copyOf(all, all.length - keep));
					}
					// keep is at most ret.length, which is below the delimiter length, so
					// stopOn[keep] below is always in range.
					ret = Arrays.copyOfRange(all, all.length - keep, all.length);

					//start over
					cur = stopOn[keep];
					nextStops = Arrays.copyOfRange(stopOn, keep + 1, stopOn.length);
				}
			}
		} catch (Exception e) {
			exception = e;
		}
		if(error != null)
			error.onError(exception);
		return null;
	}

	public byte head(byte[] data)
	{
		return (data != null && data.length > 0) ? data[0] : 0;
	}
	
	public byte[] tail(byte[] data)
	{
		// A one-byte delimiter leaves an empty tail, so readUntil returns at its first matching
		// byte.
		return (data != null && data.length > 1) ? Arrays.copyOfRange(data, 1, data.length) : new byte[0];
	}
	
	private void putHeader(HashMap<String, Object> headers, String name, String value)
	{
		// Names are trimmed and lower-cased, so lookups use lower-case keys, and a repeated name
		// keeps its last value. A non-numeric Message-Length makes parseInt throw
		// NumberFormatException out of header parsing.
		String trimmedName = name.trim().toLowerCase();
		String trimmedValue = value.trim();
	
		if (trimmedName.compareTo(HEADER_MESSAGE_LENGTH) == 0) {
			headers.put(trimmedName, Integer.parseInt(trimmedValue));
		}
		else {
			headers.put(trimmedName, trimmedValue);
		}
	}

	public interface ReadBlock {
		/**
		 * Returns a buffer positioned at 0 that holds the bytes read, or null at end of input or
		 * on failure.
		 */
		ByteBuffer read(int length) throws Exception;
	}

	public interface ErrorBlock {
		/**
		 * readUntil passes null when the input ended without the delimiter.
		 */
		void onError(Exception e);
	}

	public interface DataBlock {
		void onData(byte[] bytes);
	}
}
