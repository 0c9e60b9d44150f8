/*
 * Sets up, for each Robolectric test, an app context with a temporary drive folder served by
 * MicrosoftCloud, an installed AndroidKeyStore, a synchronous test WorkManager, a package that
 * handles browsable http and https links, and an active Wi-Fi network that is not roaming. Tests
 * write drive files with put, sign in with signIn, which runs the authorization step through
 * browse, and run the catalog worker with refresh. offMain and idleUntil let blocking work run on
 * a side thread while the test thread keeps draining the main looper, where callbacks are
 * delivered. before runs ahead of every test, and after removes the key store and deletes the
 * drive folder.
 */
package net.renvezo.galleryonedrive

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import javax.imageio.ImageIO
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.android.AndroidKeyStore
import stubs.graph.MicrosoftCloud

/**
 * A phone on home Wi-Fi with a browser, the AndroidKeyStore stand-in and a test WorkManager, and
 * the Microsoft stand-ins serving a drive kept in [root].
 */
class CloudFixture : ExternalResource() {
    val context: Context get() = RuntimeEnvironment.getApplication()
    lateinit var root: File
    lateinit var cloud: MicrosoftCloud

    override fun before() {
        root = Files.createTempDirectory("drive").toFile()
        // Tests change this server's failures, page size, capacity, token lifetime and tokens
        // directly.
        cloud = MicrosoftCloud.start(root)
        AndroidKeyStore.install()
        // SynchronousExecutor runs work on the calling thread, so the test driver finishes a run
        // inside setAllConstraintsMet.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val packages = shadowOf(context.packageManager)
        // A package with a browsable VIEW filter for http and https gives AppAuth a browser to
        // address its authorization intent to.
        packages.installPackage(PackageInfo().apply {
            packageName = "com.android.chrome"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("0102"))
        })
        val browser = ComponentName("com.android.chrome", "com.android.chrome.Main")
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Wi-Fi with NOT_ROAMING is the default network; tests that need cellular or roaming
        // replace these capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        })
    }

    override fun after() {
        AndroidKeyStore.remove()
        root.deleteRecursively()
    }

    /** Writes a drive file, by default a small real JPEG that differs per path. */
    fun put(path: String, bytes: ByteArray = jpeg(path.hashCode())): File =
        File(root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** The browser's part: follows the authorization intent to the stand-in and gives back AppAuth's result. */
    fun browse(authorization: Intent): Intent {
        // The request is read back from the extras AppAuth put on the intent, and its page URL is
        // opened without following redirects, so the Location header holds the redirect URI the
        // response is parsed from.
        val request = AuthorizationRequest.jsonDeserialize(authorization.getStringExtra("authRequest")!!)
        val page = authorization.getParcelableExtra("authIntent", Intent::class.java)!!.dataString
        val connection = URL(page).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        // The connection is closed even when reading the header throws.
        val redirect = try { connection.getHeaderField("Location") } finally { connection.disconnect() }
        return AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build().toIntent()
    }

    /** Signs in through MicrosoftAccount as [CLIENT] and returns what complete reported. */
    fun signIn(): Boolean {
        // complete reports through a callback run on the main looper, so the test thread idles the
        // looper until result is set; the service is disposed either way.
        val account = MicrosoftAccount(context)
        val service = AuthorizationService(context)
        try {
            var result: Boolean? = null
            account.complete(service, browse(account.authorization(service, CLIENT))) { result = it }
            idleUntil { result != null }
            return result!!
        } finally {
            service.dispose()
        }
    }

    /** Runs [block] on another thread while the main looper runs AppAuth's callbacks. */
    fun <T> offMain(block: () -> T): T {
        val task = FutureTask(block)
        Thread(task).start()
        idleUntil(task::isDone)
        // ExecutionException is unwrapped, so assertThrows in tests sees the block's own exception
        // type.
        try {
            return task.get()
        } catch (error: ExecutionException) {
            throw error.cause!!
        }
    }

    /** One CloudCatalogWorker run as WorkManager's attempt number [attempt]. */
    fun refresh(attempt: Int = 0): ListenableWorker.Result = offMain {
        // The worker is built with the given attempt count and doWork is called directly,
        // bypassing WorkManager scheduling and constraints.
        TestWorkerBuilder.from(context, CloudCatalogWorker::class.java, Executors.newSingleThreadExecutor())
            .setRunAttemptCount(attempt).build().doWork()
    }

    /**
     * Polls done every 5 ms while idling the main looper, and fails with "Timed out" after 30
     * seconds.
     */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    companion object {
        const val CLIENT = "0b7c6e2a-4f1d-4c55-9d1e-3a2b1c0d9e8f"
        const val GALLERY = "Pictures/Samsung Gallery"

        /**
         * Each pixel is seed*31 + x*y, so for seed 1 pixel (2,3) is 37; put seeds it with the
         * path's hashCode, so different paths usually get different bytes.
         */
        fun jpeg(seed: Int): ByteArray = ByteArrayOutputStream().also {
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, seed * 31 + x * y)
            ImageIO.write(image, "jpg", it)
        }.toByteArray()
    }
}

/** The view and all views under it, depth first. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
