// Starts the app under Robolectric, which stands in for the Android device here: brings WorkManager
// up through the manifest's androidx.startup provider as the device would, opens the launcher
// activity and prints what it shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs.start

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.startup.InitializationProvider
import net.renvezo.galleryonedrive.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "net.renvezo.galleryonedrive.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("${activity.packageManager.getApplicationLabel(activity.applicationInfo)}: ${activity.javaClass.simpleName}")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (!view.isShown) return
        when (view) {
            is Toolbar -> println("toolbar \"${view.title}\", menu: " +
                (0 until view.menu.size()).joinToString { "\"${view.menu.getItem(it).title}\"" })
            is Button -> println("button \"${view.text}\" " + if (view.isEnabled) "enabled" else "disabled")
            is TextView -> if (view.text.isNotBlank()) println("text \"${view.text}\"")
        }
        if (view is ViewGroup && view !is Toolbar) {
            for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }
}
