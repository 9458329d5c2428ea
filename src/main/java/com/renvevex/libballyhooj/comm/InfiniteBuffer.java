/*
 * Keeps bytes in a growable ring array with a committed start, a read cursor and a write end. A
 * reader can take bytes speculatively, then rewind to the committed start with reset or drop
 * everything read so far with commit. put doubles the array whenever the stored count plus the new
 * bytes would reach capacity, so the count stays strictly below capacity and an equal start and
 * end means empty. getBytes and its wrappers move only the read cursor and throw
 * BufferUnderflowException when the requested bytes are not stored.
 */
package com.renvevex.libballyhooj.comm;

import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

public class InfiniteBuffer
{
	private byte[] mMessageBuffer = null;
	/**
	 * mStart is the first uncommitted byte, mLocation the next byte to read and mEnd the next slot
	 * to write; mSize counts from mStart to mEnd, not from the read cursor.
	 */
	private int mStart = 0;
	private int mEnd = 0;
	private int mLocation = 0;
	private int mSize = 0;
	private int mCapacity = 0;
	
	public InfiniteBuffer(int size)
	{
		mCapacity = size;
		mMessageBuffer = new byte[size];
		mStart = 0;
		mLocation = 0;
		mEnd = 0;
		mSize = 0;
	}
	
	public void put(byte[] data)
	{
		put(data, 0, data.length);
	}
	
	public void put(byte[] data, int offset, int length)
	{
		// The recursion repeats after each doubling until the bytes fit; with capacity 8 holding 6
		// bytes, putting 4 grows once to 16.
		if ((mSize + length) >= mCapacity) {
			grow();
			put(data, offset, length);
			return;
		}
		
		if (mEnd >= mStart) {
			if (mEnd + length < mCapacity) {
				System.arraycopy(data,  offset, mMessageBuffer, mEnd, length);
				mEnd += length;
			}
			else {
				// Wrapping write: with capacity 8 and the end at 6, three bytes go to slots 6 and
				// 7 and then slot 0, leaving the end at 1.
				int firstPiece = mCapacity - mEnd;
				System.arraycopy(data, offset, mMessageBuffer, mEnd, firstPiece);
				System.arraycopy(data, offset + firstPiece, mMessageBuffer, 0, length - firstPiece);
				mEnd = length - firstPiece;
			}
		}
		else {
			System.arraycopy(data, offset, mMessageBuffer, mEnd, length);
			mEnd += length;
		}
		mSize += length;
	}
	
	public int getInt() throws BufferUnderflowException
	{
		int ret = 0;
		byte data[] = getBytes(4);
		try {
			ret = ByteBuffer.wrap(data).getInt();
		}
		catch (java.lang.NumberFormatException nfe) {
			throw new BufferUnderflowException();
		}
		return ret;
	}
	
	public byte getByte() throws BufferUnderflowException
	{
		byte[] data = getBytes(1);
		return data[0];
	}
	
	public byte[] getTheRest()
	{
		byte[] ret = new byte[0];
		try {
			// Takes the bytes from the cursor to the write end, modulo capacity; a cursor at 0 and
			// an end at 5 give five bytes, and a cursor at the end gives an empty array.
			ret = getBytes((mEnd - mLocation + mCapacity) % mCapacity);
		}
		catch (BufferUnderflowException bue) {
			ret = new byte[0];
		}
		return ret;
	}
	
	public byte[] getBytes(int numBytes) throws BufferUnderflowException
	{
		if (numBytes > mSize)
			throw new BufferUnderflowException();
		
		if (mStart <= mEnd) {
			if (mLocation + numBytes > mEnd)
				throw new BufferUnderflowException();
			
			byte[] ret = Arrays.copyOfRange(mMessageBuffer, mLocation, mLocation + numBytes);
			mLocation += numBytes;
			if (mLocation >= mCapacity) {
				mLocation -= mCapacity;
			}
			return ret;
		}
			
		// When the data wraps, the cursor is either in the high part, from mStart to the array's
		// end, or in the low part before mEnd.
		if (mLocation >= mStart) {
			if (mLocation + numBytes < mCapacity)
			{			
				byte[] ret = Arrays.copyOfRange(mMessageBuffer, mLocation, mLocation + numBytes);
				mLocation += numBytes;
				if (mLocation >= mCapacity) {
					mLocation -= mCapacity;
				}
				return ret;
			}
			
			int firstSize = mCapacity - mLocation;
			int secondSize = numBytes - firstSize;

			if (secondSize > mEnd)
				throw new BufferUnderflowException();

			byte ret[] = new byte[numBytes];
			System.arraycopy(mMessageBuffer, mLocation, ret, 0, firstSize);
			System.arraycopy(mMessageBuffer, 0, ret, firstSize, secondSize);
			mLocation = secondSize;
			return ret;
		}

		if (mLocation + numBytes > mEnd)
			throw new BufferUnderflowException();
		
		byte[] ret = Arrays.copyOfRange(mMessageBuffer, mLocation, mLocation + numBytes);
		mLocation += numBytes;
		return ret;
	}
	
	public void reset()
	{
		mLocation = mStart;
	}
	
	public void commit()
	{
		// mSize is recounted from the new start, so the space already read becomes free for put.
		mStart = mLocation;
		if (mEnd >= mLocation)
			mSize = mEnd - mLocation;
		else
			mSize = mCapacity - mLocation + mEnd;
	}
	
	private void grow()
	{
		byte[] oldBuffer = mMessageBuffer;
		int oldCap = mCapacity;
		mCapacity = oldCap * 2;
		mMessageBuffer = new byte[mCapacity];
		
		Timber.v("growing buffer from " + oldCap + " to " + mCapacity);
		
		if (mStart <= mEnd) {
			System.arraycopy(oldBuffer, mStart, mMessageBuffer, 0, mSize);
		}
		else {
			int firstSize = oldCap - mStart;
			System.arraycopy(oldBuffer, mStart, mMessageBuffer, 0, firstSize);
			System.arraycopy(oldBuffer, 0, mMessageBuffer, firstSize, mEnd);
		}
		// Moves the cursor into the linearized copy; with old capacity 8, start 6, end 3, five
		// bytes and the cursor at 1, the cursor lands at 5 - (3 - 1) = 3.
		if (mLocation >= mStart)
			mLocation -= mStart;
		else
			mLocation = mSize - (mEnd - mLocation);
		mStart = 0;
		mEnd = mSize;
	}
	
	public static class BufferUnderflowException extends Exception
	{
		public BufferUnderflowException()
		{
			super("Buffer Underflow");
		}
	}
}
