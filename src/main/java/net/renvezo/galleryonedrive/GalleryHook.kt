/*
 * Adds Xposed hooks to the Samsung Gallery process that send the gallery's query cursors, album
 * lists, media item maps and thumbnails through GalleryRows and the module's content providers.
 * onPackageReady hooks Application.attach. Once the gallery Application is attached,
 * installQueryHook resolves the gallery's classes by reflection and installs every other hook,
 * each one separately. The album-list hooks store album bindings in albumBindings, and the
 * album-file-ID hook reads them later, so linked folders are merged into a local album only after
 * an album list has been built. A settings entry opens a PendingIntent that it gets from
 * CloudCatalogProvider.
 */
package net.renvezo.galleryonedrive

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.BooleanSupplier

/**
 * All hooks capture the Application and the gallery ClassLoader, and resolve their reflective
 * handles once at install time. Each call then reuses those handles.
 */
class GalleryHook : XposedModule() {
    /**
     * Holds the process name recorded in onModuleLoaded, so onPackageReady can check that it runs
     * in the gallery's own process rather than in a secondary one.
     */
    private var process: String = ""

    @Volatile
    private var albumBindings: Map<Int, List<CloudAlbumCover>> = emptyMap()

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        process = param.processName
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        // Hooks are installed only for the first package of the gallery process. In any other
        // case, such as another app or a gallery service process, the module detaches and does
        // nothing there.
        if (!param.isFirstPackage || param.packageName != GALLERY || process != GALLERY) {
            detach()
            return
        }
        // The gallery is hooked at Application.attach because its classes and Context are usable
        // only after that call. The original attach runs first, and the hooks are installed
        // afterwards.
        hook(Application::class.java.getDeclaredMethod("attach", Context::class.java)).setExceptionMode(PROTECTIVE)
            .intercept { chain ->
                val result = chain.proceed()
                val app = chain.thisObject as? Application
                // attach runs for any Application in the process, so the package check keeps
                // installation limited to the gallery's own Application.
                if (app != null && app.packageName == GALLERY) {
                    // A failure anywhere in installQueryHook is logged and dropped, so the gallery
                    // still starts without the bridge.
                    runCatching { installQueryHook(app, param.classLoader) }
                        .onFailure { Log.e(TAG, "Gallery query hook unavailable", it) }
                }
                result
            }
    }

    private fun installQueryHook(app: Application, loader: ClassLoader) {
        // If these class lookups fail, the whole method throws before any hook below is installed.
        val paramsClass = Class.forName("com.samsung.android.gallery.database.dal.abstraction.query.QueryParams", false, loader)
        // ProviderMap.query is tried first. If it is missing, the same signature is looked up on
        // DbCompat.
        val query = runCatching {
            Class.forName("com.samsung.android.gallery.database.dal.ProviderMap", false, loader)
                .getDeclaredMethod("query", paramsClass)
        }.getOrElse {
            Class.forName("com.samsung.android.gallery.database.dal.DbCompat", false, loader)
                .getDeclaredMethod("query", paramsClass)
        }
        // These getters are resolved once and invoked on each intercepted QueryParams.
        val dbKey = paramsClass.getMethod("getDbKey")
        val albumIds = paramsClass.getMethod("getAlbumIdArray")
        val limitSize = paramsClass.getMethod("getLimitSize")
        val limitOffset = paramsClass.getMethod("getLimitOffset")
        val fileId = paramsClass.getMethod("getFileId")
        val fileIds = paramsClass.getMethod("getFileIds")
        val maxFileId = paramsClass.getField("maxFileId")
        hook(query).setExceptionMode(PROTECTIVE).intercept { chain ->
            val base = chain.proceed() as? Cursor ?: return@intercept null
            runCatching {
                val params = chain.args[0]
                val key = dbKey.invoke(params) as? String ?: return@runCatching base
                val selected = (albumIds.invoke(params) as? IntArray) ?: intArrayOf()
                // A plain album query with no album selected is passed through unchanged.
                if (key == "mp://albums" && selected.isEmpty()) return@runCatching base
                // The counter is shared across the process, so only the first 120 queries of any
                // kind are logged.
                if (diagnosticQueries.getAndIncrement() < 120)
                    Log.i(TAG, "Gallery query key=$key albumIds=${selected.size} columns=${base.columnNames.joinToString(",")}")
                // The limit falls back to 1000 when it is missing or not positive, and a negative
                // offset becomes 0. For example, limit 0 with offset -5 becomes 1000 and 0. The
                // cursor that overlay returns replaces the gallery's result.
                GalleryRows.overlay(
                    app,
                    key,
                    selected,
                    (limitSize.invoke(params) as? Int)?.takeIf { it > 0 } ?: 1_000,
                    (limitOffset.invoke(params) as? Int ?: 0).coerceAtLeast(0),
                    fileId.invoke(params) as? Long ?: -1L,
                    fileIds.invoke(params) as? String,
                    maxFileId.getLong(params),
                    base,
                )
            }.getOrElse {
                // If reflection or the overlay fails, the gallery gets its original cursor back,
                // so a query never fails because of the bridge.
                Log.w(TAG, "Gallery bridge row skipped: ${it.javaClass.simpleName}")
                base
            }
        }
        // Each hook below is installed in its own runCatching, so a class that is missing in one
        // gallery build disables only that hook.
        runCatching { installThumbnailHook(app, loader) }
            .onFailure { Log.e(TAG, "Gallery thumbnail hook unavailable", it) }
        runCatching { installLocalAlbumHook(app, loader) }
            .onFailure { Log.e(TAG, "Gallery local album hook unavailable", it) }
        runCatching { installAlbumListHook(app, loader) }
            .onFailure { Log.e(TAG, "Gallery album list diagnostics unavailable", it) }
        runCatching { installSecMpFileHook(app, loader) }
            .onFailure { Log.e(TAG, "Gallery media query hook unavailable", it) }
        runCatching { installAlbumFileIdsHook(app, loader) }
            .onFailure { Log.e(TAG, "Gallery album file hook unavailable", it) }
        runCatching { installOnDemandMediaHook(app, loader) }
            .onFailure { Log.e(TAG, "Gallery on-demand media hook unavailable", it) }
        runCatching { installGallerySettings(loader) }
            .onFailure { Log.e(TAG, "Gallery settings entry unavailable", it) }
        Log.i(TAG, "Gallery query bridge attached")
    }

    private fun installGallerySettings(loader: ClassLoader) {
        val fragment = Class.forName("com.samsung.android.gallery.settings.ui.SettingFragment", false, loader)
        val preference = Class.forName("androidx.preference.Preference", false, loader)
        val group = Class.forName("androidx.preference.PreferenceGroup", false, loader)
        val click = Class.forName("androidx.preference.Preference\$OnPreferenceClickListener", false, loader)
        // BasePreference is used when the gallery provides it. Otherwise a plain androidx
        // Preference is built.
        val disclosure = runCatching {
            Class.forName("com.samsung.android.gallery.settings.widget.BasePreference", false, loader)
                .getConstructor(Context::class.java)
        }.getOrElse { preference.getConstructor(Context::class.java) }
        val getScreen = fragment.getMethod("getPreferenceScreen")
        val getActivity = fragment.getMethod("getActivity")
        val find = group.getMethod("findPreference", CharSequence::class.java)
        val add = group.getMethod("addPreference", preference)
        val getParent = preference.getMethod("getParent")
        val getOrder = preference.getMethod("getOrder")
        val setOrder = preference.getMethod("setOrder", Int::class.javaPrimitiveType!!)
        val setKey = preference.getMethod("setKey", String::class.java)
        val setTitle = preference.getMethod("setTitle", CharSequence::class.java)
        val setSummary = preference.getMethod("setSummary", CharSequence::class.java)
        val setPersistent = preference.getMethod("setPersistent", Boolean::class.javaPrimitiveType!!)
        val setClick = preference.getMethod("setOnPreferenceClickListener", click)
        // The entry is added after loadPreference has built the screen, so the anchors looked up
        // below already exist.
        hook(fragment.getDeclaredMethod("loadPreference")).setExceptionMode(PROTECTIVE)
            .intercept { chain ->
                val result = chain.proceed()
                runCatching {
                    val settings = chain.thisObject
                    val activity = getActivity.invoke(settings) as? Activity ?: return@runCatching
                    val root = getScreen.invoke(settings) ?: return@runCatching
                    // loadPreference can run more than once, so an existing entry with this key
                    // stops a duplicate from being added.
                    if (find.invoke(root, "gallery_bridge_onedrive") != null) return@runCatching
                    val item = disclosure.newInstance(activity)
                    setKey.invoke(item, "gallery_bridge_onedrive")
                    setPersistent.invoke(item, false)
                    // Only the first configured locale is checked. A Japanese locale gets the
                    // Japanese title, and every other locale gets English.
                    val japanese = activity.resources.configuration.locales[0].language == "ja"
                    setTitle.invoke(item, if (japanese) "OneDriveと同期" else "Sync with OneDrive")
                    setSummary.invoke(item, "Gallery Bridge")
                    // The first of these keys that exists on the screen becomes the anchor. The
                    // entry joins the anchor's parent group when that parent is a PreferenceGroup,
                    // and joins the root screen otherwise.
                    val anchor = sequenceOf("cloud_sync", "google_cloud_sync", "samsung_cloud_sync")
                        .mapNotNull { find.invoke(root, it) }.firstOrNull()
                    val owner = anchor?.let { getParent.invoke(it) }?.takeIf(group::isInstance) ?: root
                    // The entry takes the anchor's order value. With no anchor, it takes -100.
                    setOrder.invoke(item, anchor?.let { getOrder.invoke(it) } as? Int ?: -100)
                    // The listener is a dynamic proxy that implements the gallery's own listener
                    // interface. equals, hashCode and toString are answered so the preference
                    // library can compare and print it. Any other method returns null.
                    setClick.invoke(item, Proxy.newProxyInstance(loader, arrayOf(click)) { proxy, method, args ->
                        when (method.name) {
                            "onPreferenceClick" -> true.also { openBridgeSettings(activity) }
                            "toString" -> "Gallery Bridge settings"
                            "equals" -> proxy === args?.firstOrNull()
                            "hashCode" -> System.identityHashCode(proxy)
                            else -> null
                        }
                    })
                    add.invoke(owner, item)
                    Log.i(TAG, "OneDrive settings entry attached")
                }.onFailure { Log.w(TAG, "OneDrive settings entry skipped", it) }
                result
            }
    }

    private fun openBridgeSettings(activity: Activity) {
        runCatching {
            // If the provider call returns no bundle or no ticket, checkNotNull throws, and the
            // failure branch below shows a toast.
            val ticket = checkNotNull(
                activity.contentResolver.call(CloudCatalogProvider.ALBUMS, CloudCatalogProvider.OPEN_SETTINGS, null, null)
                    ?.getParcelable(CloudCatalogProvider.SETTINGS_TICKET, PendingIntent::class.java)
            )
            // The request code -1 is negative, so the activity does not get a result callback.
            activity.startIntentSenderForResult(
                ticket.intentSender,
                -1,
                null,
                0,
                0,
                0,
                ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(4)
                    .toBundle(),
            )
        }.onFailure {
            Log.w(TAG, "OneDrive settings did not open", it)
            val message = if (activity.resources.configuration.locales[0].language == "ja")
                "OneDriveの連携設定を開けませんでした" else "Could not open OneDrive settings"
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun installOnDemandMediaHook(app: Application, loader: ClassLoader) {
        val timeline = Class.forName("com.samsung.android.gallery.module.dataset.MediaDataTimeline2", false, loader)
        val blackboard = Class.forName("com.samsung.android.gallery.support.blackboard.Blackboard", false, loader)
        // The hook runs after buildTempDataMapInternal and adds items to the HashMap it returned.
        val create = timeline.getDeclaredMethod("buildTempDataMapInternal", String::class.java, BooleanSupplier::class.java, blackboard, String::class.java)
        val mediaItem = Class.forName("com.samsung.android.gallery.module.data.MediaItem", false, loader)
        val load = Class.forName("com.samsung.android.gallery.module.data.MediaItemLoader", false, loader)
            .getMethod("load", Cursor::class.java)
        val fileId = mediaItem.getMethod("getFileId")
        hook(create).setExceptionMode(PROTECTIVE).intercept { chain ->
            val result = chain.proceed()
            runCatching {
                @Suppress("UNCHECKED_CAST")
                val items = result as? HashMap<Any?, Any?> ?: return@runCatching result
                // The first argument is read as a comma-separated ID list. Entries that are not
                // numbers are dropped, and only IDs that GalleryRows.isCloudFileId accepts are
                // kept. For example, "12,x,34" becomes [12, 34] before that filter.
                val requested = (chain.args[0] as? String).orEmpty()
                    .split(',')
                    .mapNotNull { it.toLongOrNull() }
                    .filter(GalleryRows::isCloudFileId)
                if (requested.isEmpty()) return@runCatching result
                // Each row is turned into a MediaItem by the gallery's own loader and stored under
                // its file ID, replacing any entry already there. The cursor is closed by use.
                GalleryRows.fileRows(app, requested).use { cursor ->
                    while (cursor.moveToNext()) {
                        val item = load.invoke(null, cursor) ?: continue
                        items[fileId.invoke(item) as Long] = item
                    }
                }
                Log.i(TAG, "OneDrive on-demand items supplied: ${requested.size}")
            }.onFailure { Log.w(TAG, "OneDrive on-demand item unavailable", it) }
            result
        }
    }

    private fun installAlbumFileIdsHook(app: Application, loader: ClassLoader) {
        val timeline = Class.forName("com.samsung.android.gallery.module.dataset.MediaDataTimeline2", false, loader)
        val candidates = Class.forName("com.samsung.android.gallery.module.dataset.MediaDataEntire\$Candidates", false, loader)
        val preprocess = timeline.getDeclaredMethod("preprocessCursors", Array<Cursor>::class.java, candidates)
        val location = timeline.getMethod("getLocationReference")
        val collection = Class.forName("com.samsung.android.gallery.support.utils.CollectionCursor", false, loader)
        val newCollection = collection.getConstructor(String::class.java, Collection::class.java)
        val setExtras = collection.getMethod("setExtras", Bundle::class.java)
        val queryParams = Class.forName("com.samsung.android.gallery.database.dal.abstraction.query.QueryParams", false, loader)
        val newParams = queryParams.getConstructor(String::class.java)
        val addAlbum = queryParams.getMethod("addAlbumId", Int::class.javaPrimitiveType!!)
        val compatQuery = Class.forName("com.samsung.android.gallery.database.dal.DbCompat", false, loader)
            .getMethod("query", queryParams)
        // This hook runs before preprocessCursors and rewrites elements of the argument array in
        // place. The original method then receives the replaced cursors through the same array.
        hook(preprocess).setExceptionMode(PROTECTIVE).intercept { chain ->
            runCatching {
                val self = chain.thisObject
                val uri = (location.invoke(self) as? String)?.let(Uri::parse)
                // mergedAlbumId is used unless it is missing, not a number or -1, and then id is
                // used. For example, mergedAlbumId=-1&id=42 gives 42.
                val albumId = uri?.getQueryParameter("mergedAlbumId")?.toIntOrNull()?.takeUnless { it == -1 }
                    ?: uri?.getQueryParameter("id")?.toIntOrNull()
                // Only album file lists, with authority albums and path /fileList and a resolved
                // album ID, are handled.
                if (uri?.authority != "albums" || uri.path != "/fileList" || albumId == null)
                    return@runCatching
                val cloudAlbum = GalleryRows.isCloudAlbumId(albumId)
                val linked = albumBindings[albumId].orEmpty()
                @Suppress("UNCHECKED_CAST")
                val cursors = chain.args[0] as Array<Cursor?>
                val online = cursors.getOrNull(5)
                // Slot 5 is written below, so arrays with six or fewer elements are left alone.
                if (cursors.size <= 5) return@runCatching
                // A cloud album gets all of its IDs from GalleryRows. A local album merges its own
                // IDs with the dated IDs of every linked cloud folder, using albumBindings.
                val ids = if (cloudAlbum) {
                    GalleryRows.allFileIds(app, albumId)
                } else {
                    if (online == null || linked.isEmpty()) return@runCatching
                    val localIds = GalleryRows.readIds(online)
                    val linkedDateIds = linked.flatMap { GalleryRows.allDatedIds(app, it.id) }
                    if (linkedDateIds.isEmpty()) return@runCatching
                    val localDates = runCatching {
                        val params = newParams.newInstance("mp://albums/files")
                        addAlbum.invoke(params, albumId)
                        (compatQuery.invoke(null, params) as? Cursor)?.use(GalleryRows::readDates).orEmpty()
                    }.getOrDefault(emptyMap())
                    GalleryRows.combineIds(localIds, localDates, linkedDateIds)
                }
                // The ID list is wrapped in the gallery's CollectionCursor under the column
                // __absID.
                val collected = newCollection.newInstance("__absID", ids) as Cursor
                setExtras.invoke(collected, Bundle().apply {
                    // The hash is built from the list's hashCode and its size. Three IDs, for
                    // example, give "<hash>_3", so a different list gives a different value.
                    putString("dataHash", "${ids.hashCode()}_${ids.size}")
                })
                // The replaced cursor is closed before the swap. For local albums, slots 1 and 3
                // are also closed and set to null, so only slot 5 carries that album's IDs.
                cursors[5]?.close()
                cursors[5] = collected
                if (!cloudAlbum) {
                    cursors[1]?.close()
                    cursors[1] = null
                    cursors[3]?.close()
                    cursors[3] = null
                }
                Log.i(TAG, "Album file IDs supplied: ${ids.size}, linked folders=${linked.size}")
            }.onFailure { Log.w(TAG, "OneDrive album file IDs unavailable", it) }
            // The original method always runs, whether the rewrite succeeded or not.
            chain.proceed()
        }
    }

    private fun installSecMpFileHook(app: Application, loader: ClassLoader) {
        val secMp = Class.forName("com.samsung.android.gallery.database.dal.mp.SecMpCompat", false, loader)
        // The QueryParams type is taken from the mQueryParams field itself, and its getters are
        // resolved on that type.
        val field = secMp.getDeclaredField("mQueryParams").apply { isAccessible = true }
        val params = field.type
        val dbKey = params.getMethod("getDbKey")
        val albumIds = params.getMethod("getAlbumIdArray")
        val limitSize = params.getMethod("getLimitSize")
        val limitOffset = params.getMethod("getLimitOffset")
        val fileId = params.getMethod("getFileId")
        val fileIds = params.getMethod("getFileIds")
        val maxFileId = params.getField("maxFileId")
        hook(secMp.getDeclaredMethod("query")).setExceptionMode(PROTECTIVE).intercept { chain ->
            val base = chain.proceed() as? Cursor ?: return@intercept null
            runCatching {
                val queryParams = field.get(chain.thisObject)
                val key = dbKey.invoke(queryParams) as? String ?: return@runCatching base
                if (!key.startsWith("mp://albums/files") && key != "mp://file/all" && key != "mp://file/allNoGroup")
                    return@runCatching base
                // The same defaults as the main query hook apply: a limit of 1000 when it is not
                // positive, and an offset clamped to 0.
                GalleryRows.overlay(
                    app,
                    key,
                    (albumIds.invoke(queryParams) as? IntArray) ?: intArrayOf(),
                    (limitSize.invoke(queryParams) as? Int)?.takeIf { it > 0 } ?: 1_000,
                    (limitOffset.invoke(queryParams) as? Int ?: 0).coerceAtLeast(0),
                    fileId.invoke(queryParams) as? Long ?: -1L,
                    fileIds.invoke(queryParams) as? String,
                    maxFileId.getLong(queryParams),
                    base,
                )
            }.getOrElse {
                Log.w(TAG, "Gallery media bridge query skipped", it)
                base
            }
        }
    }

    private fun installAlbumListHook(app: Application, loader: ClassLoader) {
        val nested = Class.forName("com.samsung.android.gallery.module.dataset.MediaDataNested", false, loader)
        val mediaItem = Class.forName("com.samsung.android.gallery.module.data.MediaItem", false, loader)
        val albumId = mediaItem.getMethod("getAlbumID")
        val fakeList = nested.getDeclaredMethod(
            "createFakeList",
            Cursor::class.java,
            java.util.ArrayList::class.java,
            java.lang.Boolean.TYPE,
        )
        val fullList = nested.getDeclaredMethod("createFullList", Array<Cursor>::class.java, java.util.ArrayList::class.java)

        // The same interceptor is attached to both methods. Only createFullList has its album
        // cursor rewritten, and both log how many result items carry a cloud album ID.
        for (method in listOf(fakeList, fullList)) {
            hook(method).setExceptionMode(PROTECTIVE).intercept { chain ->
                if (method == fullList) runCatching {
                    @Suppress("UNCHECKED_CAST")
                    val cursors = chain.args[0] as Array<Cursor?>
                    val albums = cursors[0] ?: return@runCatching
                    // The album plan is built from the second cursor, and the first cursor is
                    // replaced by the overlay built from that plan.
                    val plan = GalleryRows.albumPlan(cursors.getOrNull(1))
                    cursors[0] = GalleryRows.albumOverlay(app, albums, plan)
                    // albumBindings changes only when a plan exists. Otherwise the earlier
                    // bindings stay in place.
                    plan?.let { albumBindings = it.bindings }
                }.onFailure { Log.w(TAG, "Full album bridge row skipped", it) }
                val result = chain.proceed()
                // The rewrite happens before proceed, so the list counted here was built from the
                // replaced cursor.
                val items = result as? List<*> ?: return@intercept result
                val cloudFolders = items.count { item ->
                    val id = albumId.invoke(item) as? Int
                    id != null && GalleryRows.isCloudAlbumId(id)
                }
                Log.i(TAG, "Album ${method.name}: size=${items.size} OneDrive folders=$cloudFolders")
                result
            }
        }
    }

    private fun installLocalAlbumHook(app: Application, loader: ClassLoader) {
        hook(
            Class.forName("com.samsung.android.gallery.database.dal.local.LocalAlbumsApi", false, loader)
                .getDeclaredMethod(
                    "getAlbumCursor",
                    java.lang.Boolean.TYPE,
                    java.lang.Boolean.TYPE,
                    java.lang.Boolean.TYPE,
                    java.lang.Boolean.TYPE,
                ),
        ).setExceptionMode(PROTECTIVE).intercept { chain ->
            val base = chain.proceed() as? Cursor ?: return@intercept null
            // Any argument that is not a Boolean counts as false.
            val flags = chain.args.map { it as? Boolean ?: false }
            // Only the flag sets (false, false, false, false) and (true, true, false, false) are
            // merged. For example, (true, false, false, false) returns the gallery's cursor
            // unchanged.
            if (flags != listOf(false, false, false, false) && flags != listOf(true, true, false, false))
                return@intercept base
            runCatching {
                // The merged cursor also refreshes albumBindings. If any step fails, the original
                // cursor is returned.
                GalleryRows.localAlbumOverlay(app, base).also { merged ->
                    GalleryRows.albumPlan(merged)?.let { albumBindings = it.bindings }
                    Log.i(TAG, "Local album list: original=${base.count} merged=${merged.count}")
                }
            }.onFailure { Log.w(TAG, "Local album bridge row skipped", it) }.getOrElse { base }
        }
    }

    private fun installThumbnailHook(app: Application, loader: ClassLoader) {
        val reqInfo = Class.forName("com.samsung.android.gallery.module.thumbnail.type.ReqInfo", false, loader)
        val loaderImpl = Class.forName("com.samsung.android.gallery.module.thumbnail.logic.UriThumbnailLoaderImpl", false, loader)
        val path = reqInfo.getField("path")
        val targetSize = reqInfo.getField("targetSize")
        // The stream provider's authority is this module's package followed by ".stream".
        val streamAuthority = GalleryHook::class.java.name.substringBeforeLast('.') + ".stream"
        listOf("getImageThumbnail", "getVideoThumbnail").forEach { name ->
            hook(loaderImpl.getDeclaredMethod(name, reqInfo)).setExceptionMode(PROTECTIVE).intercept { chain ->
                val info = chain.args[0]
                val uri = (path.get(info) as? String)?.let(Uri::parse)
                // A request is served here only if its path uses the stream authority, has exactly
                // two segments with the first one being media, and asks for a target size of at
                // most 1024. Every other request goes to the original loader.
                if (uri?.authority == streamAuthority && uri.pathSegments.size == 2 &&
                    uri.pathSegments[0] == "media" && targetSize.getInt(info) <= 1_024
                ) {
                    // The second path segment selects the thumbnail URI. If opening or decoding
                    // fails, the result is null and the original loader is not called.
                    runCatching {
                        app.contentResolver.openInputStream(CloudStreamProvider.thumbnailUri(uri.pathSegments[1]))
                            ?.use(BitmapFactory::decodeStream)
                    }.onFailure {
                        Log.w(TAG, "OneDrive thumbnail unavailable: ${it.javaClass.simpleName}")
                    }.getOrNull()
                } else chain.proceed()
            }
        }
    }

    /**
     * The counter is process-wide and shared by every query hook call.
     */
    companion object {
        private const val TAG = "OneDriveGalleryBridge"
        private const val GALLERY = "com.sec.android.gallery3d"
        private val diagnosticQueries = AtomicInteger()
    }
}
