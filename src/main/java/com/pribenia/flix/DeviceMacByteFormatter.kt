package com.pribenia.flix

// Converte um byte do MAC em hexadecimal maiúsculo.
internal object DeviceMacByteFormatter : (Byte) -> CharSequence {
    /**
     * Always two uppercase digits: 10 gives "0A", and -1 gives "FF".
     */
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
