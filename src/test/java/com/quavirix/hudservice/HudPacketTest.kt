/*
 * Checks that HudPacket and HudResponsePacket parse the raw bytes of a little-endian packet header
 * followed by its data, and what they yield for short, missing or oversized input. The header
 * helper builds those bytes. Each test hands them to a packet constructor and compares the parsed
 * fields with what was put in.
 */
package com.quavirix.hudservice

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HudPacketTest {

    /**
     * Lays out a 12-byte header plus the data. With 2 head bytes it writes the head, the length
     * short, the data size as an int and the CRC int (2+2+4+4). With 6 head bytes the size int is
     * left out (6+2+4).
     */
    private fun header(vararg head: Byte, len: Short, data: ByteArray, crc: Int = 0x1234567) =
        ByteBuffer.allocate(12 + data.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(head); putShort(len)
            if (head.size == 2) putInt(data.size)
            putInt(crc); put(data)
        }.array()

    @Test
    fun commandPacketIsParsedBackFromItsLittleEndianHeader() {
        val data = byteArrayOf(1, 2, 3)
        val built = HudPacket().apply { setData(data); packetDataLength = 3 }
        val packet = HudPacket(header(HUD_StartBYTE.SB_COMMAND.value(), HUD_ControlBYTE.CB_COMMAND.value(),
            len = built.packetDataLength, data = data))
        assertEquals(HUD_StartBYTE.SB_COMMAND, packet.startCommandByte)
        assertEquals(HUD_ControlBYTE.CB_COMMAND, packet.controlByte)
        assertEquals(built.dataLength, packet.dataLength)
        assertEquals(0x1234567, packet.crc)
        assertArrayEquals(data, packet.data)
    }

    @Test
    fun responsePacketCarriesCommandErrorAndData() {
        val data = byteArrayOf(9, 8)
        // Going by the asserts, bytes 0 and 1 read as the id 5 (little-endian), byte 2 as the
        // command and byte 4 as the error; the length short follows at byte 6.
        val bytes = header(0x05, 0x00, HUD_CommandBYTE.HC_VERSIONS.value(), 0x01, HUD_ErrorBYTE.HE_CRC.value(), 0x00,
            len = 2, data = data)
        val response = HudResponsePacket(bytes)
        assertEquals(5.toShort(), response.id)
        assertEquals(HUD_CommandBYTE.HC_VERSIONS, response.command)
        assertEquals(HUD_ErrorBYTE.HE_CRC, response.error)
        assertArrayEquals(data, response.data)
    }

    @Test
    fun shortOrOversizedPacketsYieldErrorsAndNoData() {
        // Eleven bytes are one short of the 12-byte header.
        assertEquals(HUD_StartBYTE.SB_ERROR, HudPacket(ByteArray(11)).startCommandByte)
        assertEquals(HUD_ErrorBYTE.HE_INVALID_PKT, HudResponsePacket(null).error)
        // A packet length over 500 is refused, so its data is not attached.
        val big = HudPacket(header(HUD_StartBYTE.SB_IMGDATA.value(), HUD_ControlBYTE.CB_DISP_IMG.value(), len = 501, data = ByteArray(4)))
        assertNull(big.data)
    }
}
