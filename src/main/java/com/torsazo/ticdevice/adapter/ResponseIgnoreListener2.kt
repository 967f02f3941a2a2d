package com.torsazo.ticdevice.adapter

/**
 * Same no-op listener: every response passed to invoke is dropped.
 */
internal object ResponseIgnoreListener2 : (Any) -> Unit {
    override fun invoke(resp: Any) {
        // 响应无需处理
    }

}
