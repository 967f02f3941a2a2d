/*
 * Formats a stack frame as class.method:line, for example Foo.bar:42, for joining into one string.
 */
package com.torsazo.ticdevice.adapter

internal object StackTraceFormatter : (StackTraceElement) -> CharSequence {
    override fun invoke(element: StackTraceElement): CharSequence =
        "${element.className}.${element.methodName}:${element.lineNumber}"
}
