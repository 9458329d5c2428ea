/*
 * Parses a response buffer. Its 12-byte header holds a 2-byte id, command, status, error and
 * reserved bytes, a 2-byte data length and a 4-byte CRC, and the data follows. Multi-byte fields
 * are read little-endian, and the command and error bytes become enum constants. getData returns
 * the copied data only when its size matches the length field.
 */
package com.quavirix.hudservice;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HudResponsePacket
    {
        private static final String TAG = "[Six15]ResponsePacket";

        short _id;//2      Byte
        HUD_CommandBYTE _cmd;//1      Byte
        byte _status;//1  Byte
        HUD_ErrorBYTE _err;//1       Byte
        byte _reserved;//1   Byte
        short _len;//2      Byte
        int _crc;//4      Byte

        ByteBuffer mData = null;

        public HudResponsePacket( byte[] bytes ) {
            // A buffer shorter than the header gives the HC_ERROR command, status 0xFF and
            // HE_INVALID_PKT, with no data.
            if (bytes == null  ||  bytes.length < 12)
            {
                Log.e(TAG, "Not a valid response packet");
                this._id =  0;
                this._cmd =  HUD_CommandBYTE.HC_ERROR;
                this._status = (byte) 0xFF;
                this._err = HUD_ErrorBYTE.HE_INVALID_PKT;
                this._reserved = 0;
                this._len = 0;
                this._crc = 0;
                this.mData = null;
                return;
            }
            //the default byteorder is big-endian, and the device needs a little-endian.
            ByteBuffer wrapped = ByteBuffer.wrap(bytes); // big-endian by default
            this._id = wrapped.order(ByteOrder.LITTLE_ENDIAN).getShort(0); // NOTE: the order has changed!!
            // An unknown command or error byte becomes null here, not HC_ERROR or HE_ERROR.
            this._cmd = HUD_CommandBYTE.forValue(wrapped.get(2));
            this._status = wrapped.get(3);
            this._err = HUD_ErrorBYTE.forValue(wrapped.get(4));
            this._reserved = wrapped.get(5);
            this._len = wrapped.order(ByteOrder.LITTLE_ENDIAN).getShort(6);
            this._crc = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(8);

            wrapped.position(12); // the packet data follows the 12-byte header
            //attach the data buffer to the given data

            if(_len > 0 && _len <= bytes.length - 12) {
                // The data is copied only when the length is positive and fits after the header.
                // For example, a 16-byte buffer with length 6 has only 4 bytes after the header,
                // so nothing is copied and getData returns null.
                mData = ByteBuffer.allocate(_len);
                mData.put(bytes, 12, _len);
            }
        }

        public short getID(){return this._id;}
        public HUD_CommandBYTE getCommand(){return this._cmd;}
        public byte getSatus(){return this._status;}
        public HUD_ErrorBYTE getError(){return this._err;}
        public byte getReserved(){return this._reserved;}
        public short getDataLength(){return this._len;}
        public int getCrc(){return this._crc;}
        public byte[] getData(){

            // Returns the backing array itself, not a copy.
            if(_len > 0 && mData != null && mData.array().length == _len) {
                return mData.array();
            }
            Log.e(TAG, "check mdata something is wrong");
            return null;
        }
}
