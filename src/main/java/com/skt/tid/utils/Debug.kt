/*
 * Writes TID_SDK log lines only after setEnableLog(true), prefixing each message with a divider
 * and the nearest call frames outside Debug. getStackOffset finds where Debug's own frames end,
 * getPreFix formats the frames above that point, and getLogMessage appends the message values
 * after the prefix.
 */
package com.skt.tid.utils

import android.util.Log
import java.util.regex.Pattern

object Debug {
	private const val TAG = "TID_SDK"
	private val ANONYMOUS_CLASS: Pattern = Pattern.compile("(\\$\\d+)+$")
	private var isEnableLog = false
	private const val MIN_STACK_INDEX = 5
	private const val CALL_STACK_INDEX = 3
	private const val UNDER_LINE =
		"------------------------------------------------------------------------"

	fun setEnableLog(isEnableLog: Boolean) {
		this.isEnableLog = isEnableLog
	}

	/**
	 * Strips trailing anonymous-class suffixes and then the package, so "com.a.Foo$1$2" becomes
	 * "Foo"; a null element yields an empty string.
	 */
	private fun extractClassName(element: StackTraceElement?): String {
		var className = element?.className ?: ""
		val m = ANONYMOUS_CLASS.matcher(className)
		if (m.find()) {
			className = m.replaceAll("")
		}
		return className.substring(className.lastIndexOf('.') + 1)
	}

	private fun getPreFix(): String {
		val stackTrace = Thread.currentThread().stackTrace
		if (stackTrace.size <= CALL_STACK_INDEX) {
			throw IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?")
		}
		val stackOffset = getStackOffset(stackTrace)
		// Normally two frames are printed; near the end of the stack the count shrinks to what
		// remains, and the loop still skips any index past the end.
		val callMaxIdx = if (stackOffset + CALL_STACK_INDEX - 1 > stackTrace.size) { //end of stack
			stackTrace.size - stackOffset - 1
		} else {
			CALL_STACK_INDEX - 1
		}
		val stringBuilder = StringBuilder()
		stringBuilder.appendLine(UNDER_LINE)
		var tabStr = ""
		// Frames print outermost first, each one tab deeper, with a line break only after the
		// first frame.
		for (callidx in callMaxIdx downTo 1) { // Build "call stack"
			if (callidx + stackOffset < stackTrace.size) {
				val e: StackTraceElement = stackTrace[callidx + stackOffset]
				stringBuilder.append("$tabStr${extractClassName(e)}.${e.methodName} (${e.fileName}:${e.lineNumber})")
				if (callidx == callMaxIdx) {
					stringBuilder.appendLine()
				}
				tabStr += "\t"
			}
		}
		return stringBuilder.toString()
	}

	private fun getStackOffset(trace: Array<StackTraceElement>?): Int {
		if (trace != null) {
			// Scanning starts at index 5 and returns the index just before the first frame outside
			// Debug, so offset + 1 is the caller; it returns -1 when no such frame exists.
			for (i in MIN_STACK_INDEX until trace.size) {
				val e = trace[i]
				val name: String? = e?.className
				if (name != Debug::class.java.name) {
					return i - 1
				}
			}
		}
		return -1
	}

	private fun getLogMessage(vararg msg: Any?): String {
		return StringBuilder(getPreFix()).apply {
			appendLine()
			append("\t\t")
			for (element in msg) {
				// Null values print as "null".
				append(element.toString())
				append(" ")
			}
		}.toString()
	}

	fun v(vararg msg: String) {
		if (isEnableLog) {
			Log.v(TAG, getLogMessage(*msg))
		}
	}

	fun d(vararg msg: Any?) {
		if (isEnableLog) {
			Log.d(TAG, getLogMessage(*msg))
		}
	}

	fun i(vararg msg: String) {
		if (isEnableLog) {
			Log.i(TAG, getLogMessage(*msg))
		}
	}

	fun w(vararg msg: String) {
		if (isEnableLog) {
			Log.w(TAG, getLogMessage(*msg))
		}
	}

	fun e(vararg msg: Any?) {
		if (isEnableLog) {
			Log.e(TAG, getLogMessage(*msg))
		}
	}

	fun exception(t: Throwable?) {
		if (isEnableLog && t != null) {
			t.printStackTrace()
		}
	}
}
