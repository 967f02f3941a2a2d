package example

import com.google.gson.Gson
import com.torsazo.cbapp.AppHarness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs the app under Robolectric with the stand-in cloud, card, pods and watch, plays
 * Flutter's Dart side from a calls file (one "method {json arguments}" a line; "$SERVER" stands for
 * the cloud stand-in's base URL; "# …" and blank lines are skipped) and prints every reply and
 * every event the bridge sends.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    private val gson = Gson()

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name the calls file: -Dcalls=<file>"))
        val h = AppHarness().start()
        println("started MainActivity; cloud at ${h.cloud.baseUrl}")
        try {
            fun drain() {
                while (true) println("event " + gson.toJson(h.events.poll() ?: break))
            }
            for (raw in calls.readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                val method = line.substringBefore(' ')
                val json = line.substringAfter(' ', "{}").replace("\$SERVER", h.cloud.baseUrl)
                @Suppress("UNCHECKED_CAST")
                val args = gson.fromJson(json, Map::class.java) as Map<String, Any?>
                println("call  $method ${gson.toJson(args)}")
                val reply = h.call(method, args)
                println("reply " + when (reply.kind) {
                    "success" -> "success ${gson.toJson(reply.value)}"
                    "error" -> "error ${reply.code} ${reply.message} ${gson.toJson(reply.details)}"
                    else -> "notImplemented"
                })
                // Lets the events that the call set off arrive.
                h.runUntil(1_500) { false }
                drain()
            }
        } finally {
            h.stop()
        }
    }
}
