/*
 * Packs a 16-float transform matrix into 32 bytes of big-endian half-precision values and unpacks
 * it again, losing precision to 16-bit floats.
 */
package com.renvevex.lime.misc;

import com.renvevex.lime.hlsdk.misc.Float16Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OTMetaDataUtils
{
	public static byte[] convertMatrixToMetadata(float[] arrayToCopy)
	{
		byte[] transformArray = new byte[32]; //16 Half Floats, 2 bytes each

		ByteBuffer buffer = ByteBuffer.wrap(transformArray);

		buffer.order(ByteOrder.BIG_ENDIAN);

		FloatBuffer floatBuffer = FloatBuffer.wrap(arrayToCopy);
		// Stops when either buffer runs out, so fewer than 16 floats leave trailing zero bytes and
		// extra floats are dropped.
		while (buffer.remaining() > 0 && floatBuffer.remaining() > 0) {
			buffer.putShort(Float16Utils.toHalf(floatBuffer.get()));
		}

		return transformArray;
	}

	public static float[] convertMetadataToMatrix(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.BIG_ENDIAN);

		final float[] transformationMatrix = new float[16];
		FloatBuffer floatBuffer = FloatBuffer.wrap(transformationMatrix);

		while (buffer.remaining() > 0 && floatBuffer.remaining() > 0)
			floatBuffer.put(Float16Utils.toFloat(buffer.getShort()));

		return transformationMatrix;
	}
}
