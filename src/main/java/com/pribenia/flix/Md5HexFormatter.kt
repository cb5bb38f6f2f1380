package com.pribenia.flix

// Converte um byte do MD5 em hexadecimal minúsculo.
internal object Md5HexFormatter : (Byte) -> CharSequence {
    /**
     * Always two lowercase digits: 10 gives "0a", and -1 gives "ff".
     */
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
