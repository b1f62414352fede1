// The README's start command: `mvn -B test -Dtest=StartApp -Dkeys=down,enter` starts ValFlix as
// Android does and presses the remote keys (up, down, left, right, enter, back, text:...); each
// screen goes to target/screens (or -Dscreens=DIR) and its texts are printed.
package stubs.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // -Dupdate=0.1.46 has the update feed offer that release at this start.
        System.getProperty("update")?.let { stubs.servers.UpdateFeed.publish(it, "Published for this start.") }
        // -Dcrash=MESSAGE: the app's crash handler records a crash before this start, as if the last run had crashed.
        System.getProperty("crash")?.let { Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), RuntimeException(it)) }
        val launcher = Launcher().start()
        System.getProperty("keys").orEmpty().split(',').filter { it.isNotEmpty() }.forEach { launcher.press(it) }
    }
}
