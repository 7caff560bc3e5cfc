/*
 * A singleton that forwards tagged lines to LogReporter, so they reach logcat and, after setup,
 * the same log file.
 */
package media

import media.opus.LogReporter

/**
 * Diagnostic lines of the recorder jobs; they go to the same log as LogReporter's.
 */
class DiagnosticLog private constructor() {

    fun log(tag: String, message: String) {
        LogReporter.getInstance().log(tag, message)
    }

    companion object {
        private val instance = DiagnosticLog()

        fun getInstance(): DiagnosticLog = instance
    }
}
