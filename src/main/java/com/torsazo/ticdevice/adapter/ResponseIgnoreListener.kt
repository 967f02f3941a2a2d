/*
 * Accepts any response object and discards it; invoke has no effect.
 */
package com.torsazo.ticdevice.adapter

internal object ResponseIgnoreListener : (Any) -> Unit {
    override fun invoke(resp: Any) {
        // 响应无需处理
    }

}
