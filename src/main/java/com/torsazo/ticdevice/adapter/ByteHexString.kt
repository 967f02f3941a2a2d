/*
 * Formats a byte as two lowercase hex digits; -1 gives ff.
 */
package com.torsazo.ticdevice.adapter

object ByteHexString : Function1<Byte, CharSequence> {
    override fun invoke(it: Byte): CharSequence = String.format("%02x", it)
}
