/*
 * Decodes percent-escaped text: each run of "%XX" escapes is collected as bytes and turned into
 * characters with the named charset, and other characters, '+' included, are copied unchanged. The
 * one-argument decode passes the default charset's name to the two-argument form and returns null
 * if that charset is unsupported.
 */
package me.brararix.joiplayer.utilities

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

object URLDecoder {

    private var dfltEncName = Charset.defaultCharset()

    /**
     * @deprecated The resulting string may vary depending on the platform's
     *             default encoding. Instead, use the decode(String,String) method
     *             to specify the encoding.
     */
    @Deprecated (
            message = "The resulting string may vary depending on the platform's\n" +
                    "               default encoding. Instead, use the decode(String,String) method\n" +
                    "               to specify the encoding.\n      "
    )
    fun decode(s: String): String? {
        var str: String?

        // Use the platform's default encoding
        try {
            str = decode(s, dfltEncName.name())
        } catch (e: UnsupportedEncodingException) {
            str = null
        }

        return str
    }

    fun decode(s: String, enc: String): String {
        val numChars = s.length
        var capacity = numChars
        // Inputs over 500 characters start with half their length as capacity; 600 characters give
        // 300, and the buffer grows as needed.
        if (numChars > 500) capacity = numChars / 2
        val sb = StringBuffer(capacity)
        var needToChange = false
        var i = 0
        // An empty charset name is rejected before any decoding, even when the input has no
        // escapes.
        if (enc.length == 0) {
            throw UnsupportedEncodingException("URLDecoder: empty string enc parameter")
        }

        var c = ' '
        var bytes: ByteArray? = null
        while (i < numChars) {
            c = s[i]
            // Keep a '%' followed by punctuation as a literal character
            // "50%!" keeps its "%" as a literal, and "%%41" keeps the first "%" and decodes the
            // second.
            if (c == '%' && i + 1 < numChars && " !#\$%&'()*+,-./:;<=>?@[]^_`{|}~".contains(s[i + 1])) {
                sb.append(c)
                i++
                continue
            }
            when (c) {
                '%' -> {
                    try {
                        // Allocated once at the first escape run, with room for (numChars - i) / 3
                        // bytes, the most escapes the rest can hold; "a%41%42" at i = 1 gives 2.
                        // Later runs reuse it from pos 0.
                        if (bytes == null) bytes = ByteArray((numChars - i) / 3)
                        var pos = 0

                        // Runs only while both hex digits exist; "a%4" skips the loop and then
                        // fails the trailing-escape check below.
                        while (i + 2 < numChars && c == '%') {
                            var v = s.substring(i + 1, i + 3).toInt(16)
                            // A sign can parse, as "-1" gives -1, so negatives are rejected here.
                            if (v < 0)
                                throw IllegalArgumentException("URLDecoder: Illegal hex characters in escape " +
                                        "(%) pattern - negative value")
                            bytes[pos++] = v.toByte()
                            i += 3
                            c = if (i < numChars)
                                s[i]
                            else
                                ' '
                        }

                        if (i < numChars && c == '%')
                            throw IllegalArgumentException(
                                    "URLDecoder: Incomplete trailing escape (%) pattern")

                        // Decoding the whole run at once keeps multi-byte sequences such as
                        // "%C3%A9" together as one character in UTF-8.
                        sb.append(String(bytes, 0, pos, Charset.forName(enc)))
                    } catch (e: NumberFormatException) {
                        throw IllegalArgumentException(
                                "URLDecoder: Illegal hex characters in escape (%) pattern - "
                                        + e.message)
                    }

                    needToChange = true
                }
                else -> {
                    sb.append(c)
                    i++
                }
            }
        }

        // Literal '%' copies don't set needToChange, so "50%!" returns the input itself.
        return if (needToChange) sb.toString() else s
    }
}
