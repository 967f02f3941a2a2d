/*
 * Renders a byte as unsigned decimal text; byte -1 gives 255.
 */
package com.torsazo.ticdevice.adapter

object ByteDecimalStringA : Function1<Byte, CharSequence> {
    override fun invoke(it: Byte): CharSequence = (it.toInt() and 0xFF).toString()
}
