/*
 * Formats a byte as unsigned decimal text, e.g. 0x80 yields 128.
 */
package com.torsazo.ticdevice.adapter

object ByteDecimalStringB : Function1<Byte, CharSequence> {
    override fun invoke(it: Byte): CharSequence = (it.toInt() and 0xFF).toString()
}
