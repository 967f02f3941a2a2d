package com.torsazo.ticdevice.util

/**
 * 设备版本号比较与归一化工具。
 */
object VersionUtils {

    /**
     * 判断 [newVersion] 是否比 [currentVersion] 更新。
     * 任一输入为空白返回 false；分量逐段比较，缺失段按 0 处理。
     */
    fun isNewer(newVersion: String, currentVersion: String): Boolean {
        if (newVersion.isBlank() || currentVersion.isBlank()) return false

        val newParts = parseVersion(newVersion)
        val oldParts = parseVersion(currentVersion)

        // Missing segments count as 0: "1.2" vs "1.2.0" are equal and give false; "1.2.1" vs "1.2"
        // gives true.
        for (i in 0 until maxOf(newParts.size, oldParts.size)) {
            val n = newParts.getOrElse(i) { 0 }
            val o = oldParts.getOrElse(i) { 0 }
            if (n > o) return true
            if (n < o) return false
        }
        return false
    }

    /**
     * 把 BLE 原始版本号归一化。
     *
     * 仅处理纯数字的 3 段形态：`"1.0.0"` → `"V.1.0.0"`；其余形态去掉首尾空白后原样返回。
     */
    fun normalizeForBle(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return trimmed
        val parts = trimmed.split(".")
        // canonical 已是 4 段且首段单字符 → 视为已 canonical 直接返回
        if (parts.size >= 4 && parts[0].length == 1) return trimmed
        // 纯数字 3 段形态 canonical 化为 "V.x.y.z"
        if (parts.size == 3 && parts.all { it.toIntOrNull() != null }) {
            val (major, minor, patch) = parts
            return "V.$major.$minor.$patch"
        }
        // 其余形态（如 "XT530GL.V.1.0.0" / 异常输入）保守原样返回
        return trimmed
    }

    /**
     * 把 [version] 拆成 Int 分量列表：
     *   - 跳过开头所有 V / v 字符
     *   - 对剩余剥掉开头的 '.'
     *   - split(".") 后所有非空段 toInt()
     *
     * 任意非空段 toInt() 抛异常 → fallback `[0,0,0]`。空段（如连续 `..`）跳过，不参与比较。
     */
    private fun parseVersion(version: String): List<Int> {
        // "V.1.0.0" becomes body "1.0.0" and then [1,0,0]. A segment like "XT530GL", or one too
        // large for Int, turns the whole result into [0,0,0], so two such versions compare equal.
        var body = version.dropWhile { it == 'V' || it == 'v' }
        body = body.trimStart('.')
        return try {
            body.split(".")
                .filter { it.isNotEmpty() }
                .map { it.toInt() }
        } catch (e: NumberFormatException) {
            listOf(0, 0, 0)
        }
    }
}
