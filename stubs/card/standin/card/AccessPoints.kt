// Stand-in for the devices' Wi-Fi access points as the phone's system sees them (test scope, on
// Robolectric's ConnectivityManager shadow): each request WifiConnector makes to join a device's
// hotspot is granted, as the system grants it once the hotspot is up.
package standin.card

import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.util.Collections
import java.util.IdentityHashMap

object AccessPoints {
    private const val NETWORK_ID = 4101
    private val granted = Collections.newSetFromMap(IdentityHashMap<ConnectivityManager.NetworkCallback, Boolean>())
    @Volatile private var thread: Thread? = null

    /** Starts granting join requests, once for the whole run. */
    @Synchronized
    fun start() {
        if (thread != null) return
        thread = Thread({
            while (true) {
                try { grant() } catch (_: ConcurrentModificationException) {}
                Thread.sleep(50)
            }
        }, "AccessPoints").apply { isDaemon = true; start() }
    }

    private fun grant() {
        val cm = RuntimeEnvironment.getApplication()?.getSystemService(ConnectivityManager::class.java) ?: return
        val requests = shadowOf(cm).networkCallbacks.toList()
            .filter { it.javaClass.enclosingClass?.name == "com.pelbedex.wifi.WifiConnector" && granted.add(it) }
        requests.forEach { it.onAvailable(ShadowNetwork.newInstance(NETWORK_ID)) }
    }
}
