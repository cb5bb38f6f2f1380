/*
 * Formats one byte as two uppercase hex digits, e.g. -1 gives FF.
 */
package com.vellenix.android

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
