/*
 * Holds one packet: a 12-byte header and then the data. The header is a start byte, a control
 * byte, a 2-byte packet length, a 4-byte data length and a 4-byte CRC. The byte-array constructor
 * parses a received buffer, reads the multi-byte fields little-endian and copies the data after
 * offset 12. The empty constructor and the setters build a packet field by field. getData returns
 * the data only when its size equals the packet length.
 */
package com.quavirix.hudservice;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HudPacket
    {
        private static final String TAG = "[Six15]HUD_BASE_PACKET";
        HUD_StartBYTE _start;//1     Byte
        HUD_ControlBYTE _ctrl;//1   Byte

        short _packet_len;//2        Byte
        int _data_len;//4          Byte
        int _data_crc;//4          Byte

        //Data starts at offset 12


        ByteBuffer mData = null;

        public HudPacket() {}

        public short getPacketLen() {
            return _packet_len;
        }

        public HudPacket(byte[] bytes) {
            // A buffer shorter than the header becomes an error packet with zeroed fields and no
            // data, so getData then returns null.
            if (bytes == null || bytes.length < 12) {
                Log.e(TAG, "Not a valid Base packet");
                _start = HUD_StartBYTE.SB_ERROR;
                _ctrl  =  HUD_ControlBYTE.CB_ERROR;
                _packet_len = 0;
                _data_len = 0;
                _data_crc = 0;
                mData = null;
                return;
            }

            ByteBuffer wrapped = ByteBuffer.wrap(bytes); // big-endian by default
            _start = HUD_StartBYTE.forValue(wrapped.get(0));
            _ctrl  =  HUD_ControlBYTE.forValue(wrapped.get(1));
            // Example: if header bytes 2 and 3 are 0x10 0x00, the packet length is 16.
            _packet_len = wrapped.order(ByteOrder.LITTLE_ENDIAN).getShort(2); // NOTE: the order has changed!!
            _data_len= wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
            _data_crc= wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(8);

            wrapped.position(12); // the data follows the 12-byte header

            //attach the data buffer to the given data
            if(_packet_len > 0 && _packet_len <= 500
                    && _data_len >= 0 && _data_len <= bytes.length - 12) {
                // The data is copied only when the packet length is 1 to 500 and the declared data
                // length fits after the header; for example, a 20-byte buffer allows a data length
                // of at most 8. Otherwise mData stays null, and an unknown start or control byte
                // leaves that field null.
                mData = ByteBuffer.allocate(_data_len);
                mData.put(bytes, 12, _data_len);
            }

        }

        public HUD_StartBYTE getStartCommandByte()
        {
            return this._start;
        }

        public void setStartCommandByte(HUD_StartBYTE val)
        {
            this._start = val;
        }

        public HUD_ControlBYTE getControlByte()
        {
            return this._ctrl;
        }

        public void setControlByte(HUD_ControlBYTE ctrl)
        {
             this._ctrl = ctrl;
        }


        public short getPacketDataLength()
        {
            return this._packet_len;
        }

        public void setPacketDataLength(short val)
        {
            this._packet_len = val;
        }

        public int getDataLength()
        {
            return this._data_len;
        }

        public void setDataLength(int val)
        {
            this._data_len = val;
        }

        public int getCrc()
        {
            return this._data_crc;
        }

        public void setCrc(int val)
        {
            this._data_crc = val;
        }

        /**
         * Rejects more than 500 bytes and sets the data length to the array size. It leaves the
         * packet length unchanged, so getData succeeds only after setPacketDataLength is given the
         * same size.
         */
        public void setData( byte[] src_data ) throws IllegalAccessException {
            if(src_data.length > 500)
            {
                throw new IllegalAccessException("Invalid Packet Size > 500");
            }

            mData = ByteBuffer.allocate(src_data.length);
            this._data_len = src_data.length;
            mData.put(src_data);

        }

        public byte[] getData()
        {
            // All three conditions must hold: a positive packet length, stored data, and a data
            // size equal to that length. The backing array itself is returned.
            if(_packet_len > 0 && mData != null && mData.array().length == _packet_len) {
                return mData.array();
            }
            Log.e(TAG, "check mdata something is wrong");
            return null;
        }
}
