/*
 * Turns Request, Response and Fault objects into wire bytes. Each object is serialized to a string
 * by BallyhooSerializer and compressed with the default encoding (deflate). The result is prefixed
 * by a block of "Key: value" header lines ended by a blank line, and followed by any payload
 * streams, each trailed by the multipart boundary. The encode methods build the whole message in
 * memory as a ByteBuffer, while the encodeStream methods build only the headers and body and chain
 * the first payload stream behind them. getHeadersAndStuff adds its headers to the Transmittable
 * itself before the header block is written.
 */
package com.renvevex.libballyhooj.comm;

import android.text.TextUtils;

import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;

import org.xmlrpc.android.XMLRPCFault;

import timber.log.Timber;

public class MessageEncoder {
	/**
	 * Written after every payload, and sent in the Multipart-Boundary header of multipart
	 * messages.
	 */
	private static final String MULTIPART_BOUNDARY = "-----xvc342";
	private final ConnectionConfiguration mConnectionConfiguration;
	private BallyhooSerializer mBallyhooSerializer = new BallyhooSerializer();

	public MessageEncoder(ConnectionConfiguration connectionConfiguration) {
		mConnectionConfiguration = connectionConfiguration;
	}

	/**
	 * Headers, compressed body and all payloads end up in one in-memory array before being
	 * wrapped.
	 */
	public ByteBuffer encode(Request request) throws IOException {
		String serializedRequest = mBallyhooSerializer.serialize(request.getMethod(), request.getParams());
		ByteArrayOutputStream baos = do_encode(request, serializedRequest);
		return ByteBuffer.wrap(baos.toByteArray());
	}

	public ByteBuffer encode(Response response) throws IOException {
		String serializedResponse = mBallyhooSerializer.serialize_response(response.getResponse());
		ByteArrayOutputStream baos = do_encode(response, serializedResponse);
		return ByteBuffer.wrap(baos.toByteArray());
	}

	/**
	 * The fault is wrapped as an XMLRPCFault so it serializes as a fault response carrying its
	 * message and code.
	 */
	public ByteBuffer encode(Fault fault) throws IOException {
		XMLRPCFault xmlrpcFault = new XMLRPCFault(fault.getMessage(), fault.getCode());
		String serializedFault = mBallyhooSerializer.serialize_response(xmlrpcFault);
		ByteArrayOutputStream baos = do_encode(fault, serializedFault);
		return ByteBuffer.wrap(baos.toByteArray());
	}

	/**
	 * The body is compressed first because Message-Length must carry the compressed size. Example:
	 * a body that deflates to 120 bytes gets "Message-Length: 120" whatever its uncompressed
	 * length. The returned stream holds the header block followed by the compressed body.
	 */
	private ByteArrayOutputStream getHeadersAndStuff(Transmittable transmittable, String serializedTransmittable) throws IOException {
		ByteArrayOutputStream baos = null;
		ByteArrayOutputStream compressedOutput = null;
		try {
			compressedOutput = compressMessage(serializedTransmittable);
			transmittable.addHeader("Message-Length", compressedOutput.size() + "");
			transmittable.addHeader("Encoding", MessageEncoding.DEFAULT_ENCODING.getEncoding());
			transmittable.addHeader("x-torvator-api-key", mConnectionConfiguration.getApiKey());
			// Multipart messages carry each payload's size and id as comma-joined lists, e.g.
			// sizes {100, 250} become "100,250", in the order getSizes and getIds return them.
			if (transmittable.isMultipart()) {
				transmittable.addHeader("Content-Type", "multipart");
				transmittable.addHeader("Multipart-Boundary", MULTIPART_BOUNDARY);
                transmittable.addHeader("Multipart-Size", getCommaSeparatedStringFromList(transmittable.getSizes()));
                transmittable.addHeader("Multipart-Id", getCommaSeparatedStringFromList(transmittable.getIds()));
			} else {
				transmittable.addHeader("Content-Type", "message");
			}
			baos = buildHeaders(transmittable.getHeaders());
			compressedOutput.writeTo(baos);
		} finally {
			// Closing a ByteArrayOutputStream has no effect on its contents, so baos can still be
			// returned and written to afterwards.
			Utils.closeQuietly(baos);
			Utils.closeQuietly(compressedOutput);

		}
		return baos;
	}

	private ByteArrayOutputStream do_encode(Transmittable transmittable, String serializedRequest) throws IOException {
		ByteArrayOutputStream baos = null;
        ByteArrayOutputStream payload = null;
		try {
            baos = getHeadersAndStuff(transmittable, serializedRequest);
            // A relaying message leaves its payload out here; only other messages get it appended.
            if (!transmittable.isRelayingMessage()){
                payload = buildPayloads(transmittable.getPayloads());
                payload.writeTo(baos);
            }
		} finally {
			Utils.closeQuietly(payload);
		}
		return baos;
	}

	private ByteArrayOutputStream compressMessage(String message) throws IOException {
		return compressMessage(message, MessageEncoding.DEFAULT_ENCODING);
	}

	/**
	 * The string is turned into bytes with the encoding's charset, then either deflated or copied
	 * unchanged. The output has no length prefix; its size is what the caller records as
	 * Message-Length.
	 */
	public ByteArrayOutputStream compressMessage(String message, MessageEncoding encoding) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] messageBytes = message.getBytes(encoding.getCharset());
			switch (encoding) {
				case DEFLATE:
					// Deflate the message bytes.
					byte[] deflateOutput = new byte[1024];
					Deflater deflator = new Deflater();
					deflator.setInput(messageBytes);
					deflator.finish();
					// finish() was called before the loop, so deflate keeps draining in 1 KB
					// chunks until all compressed output, including the stream end, is written.
					while (!deflator.finished()) {
						int numBytesOutput = deflator.deflate(deflateOutput);
						baos.write(deflateOutput, 0, numBytesOutput);
					}
					baos.close();
					// end releases the native zlib memory held by the Deflater.
					deflator.end();
					break;
                case TEXT:
                    baos.write(messageBytes);
                    break;
			}
		} finally {
			Utils.closeQuietly(baos);
		}
		return baos;
	}

	/**
	 * Each header is written as "key: value" plus CRLF, then one more CRLF so the block ends in an
	 * empty line. Order follows the map's iteration order, and an empty map yields just CRLF.
	 */
	private ByteArrayOutputStream buildHeaders(Map<String, Object> headers) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				String header = entry.getKey() + ": " + entry.getValue();
				writeStringToStream(header, baos);
				writeStringToStream("\r\n", baos);
			}
			writeStringToStream("\r\n", baos);
		} finally {
			Utils.closeQuietly(baos);
		}
		return baos;
	}

	/**
	 * Each payload stream is copied fully in array order with the boundary after every one,
	 * including the last. An empty array yields an empty stream.
	 */
	private ByteArrayOutputStream buildPayloads(InputStream[] payloads) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			for (InputStream payload : payloads) {
				Utils.transferTo(payload, baos);
				writeStringToStream(MULTIPART_BOUNDARY, baos);
			}
		} finally {
			Utils.closeQuietly(baos);
		}
		return baos;
	}

	private void writeStringToStream(String headersAndMore, OutputStream outputStream) throws IOException {
		byte[] bytes = headersAndMore.getBytes("UTF-8");
		outputStream.write(bytes, 0, bytes.length);
	}

	private ByteArrayInputStream getInputStreamFromString(String string) throws IOException {
		byte[] headerBytes = string.getBytes("UTF-8");
		return new ByteArrayInputStream(headerBytes);
	}

	public InputStream encodeStream(Request request) throws IOException {
		String serializedRequest = mBallyhooSerializer.serialize(request.getMethod(), request.getParams());
		return encodeStream(request, serializedRequest);
	}

	public InputStream encodeStream(Response response) throws IOException {
		String serializedResponse = mBallyhooSerializer.serialize_response(response.getResponse());
		return encodeStream(response, serializedResponse);
	}

	public InputStream encodeStream(Fault fault) throws IOException {
		XMLRPCFault xmlrpcFault = new XMLRPCFault(fault.getMessage(), fault.getCode());
		String serializedFault = mBallyhooSerializer.serialize_response(xmlrpcFault);
		return encodeStream(fault, serializedFault);
	}

	/**
	 * The payload is not read here but when the returned stream is consumed. Any exception while
	 * building is logged and turned into a null return instead of being thrown.
	 */
	private InputStream encodeStream(Transmittable transmittable, String serializedTransmittable) throws IOException {
		InputStream inputStream;
		try{
			byte[] headerBytes = getHeadersAndStuff(transmittable, serializedTransmittable).toByteArray();
			InputStream header = new ByteArrayInputStream(headerBytes);

			ArrayList<InputStream> inputStreamArrayList = new ArrayList<>();
			inputStreamArrayList.add(header);

			if (transmittable.hasPayloads()) { // presuming only one payload
				inputStreamArrayList.add(transmittable.getPayloads()[0]);
				inputStreamArrayList.add(getInputStreamFromString(MULTIPART_BOUNDARY));
			}

			inputStream = new SequenceInputStream(Collections.enumeration(inputStreamArrayList));
		}
		catch (Exception ex){
			Timber.e(ex, "failed to encode stream");
			inputStream = null;
		}

		return inputStream;
	}

	private void writeRelayingPayload(InputStream inputStream, OutputStream os){
		// Copies the stream in chunks of at most 16 KB, flushing after each write.

		int maxRead = 16* 1024;

		byte[] buf = new byte[maxRead];
		int read = 0;
		boolean running = true;
		try {
			while (running) {
				int avail = inputStream.available();
				// available() picks the chunk size. When it reports 0, a single byte is requested
				// so read blocks until data arrives or the stream ends; otherwise up to 16 KB is
				// read. Example: 40000 available reads 16384. Errors are logged and end the copy
				// without rethrowing.
				read = inputStream.read(buf, 0, (avail == 0) ? 1 : (avail > maxRead) ? maxRead : avail);
				if (read < 0)
					break;

				os.write(buf, 0, read);
				os.flush();
			}


		} catch (Exception e) {
			Timber.e(e);
		}
	}

    /**
     * TextUtils.join uses each element's toString, so {3, 7} becomes "3,7"; an empty array gives
     * an empty string.
     */
    private String getCommaSeparatedStringFromList(Object[] things){
        return TextUtils.join(",", things);
    }
}
