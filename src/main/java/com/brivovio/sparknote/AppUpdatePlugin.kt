/*
 * Drives an in-app APK update on Android for Dart code: it queues the APK with the system
 * DownloadManager, reports progress, pauses, resumes or removes the download, copies a finished
 * download into an app-specific folder and opens the package installer on that copy. Every Dart
 * call arrives on one method channel and onMethodCall dispatches it by name. Download ids cross
 * the channel as decimal strings and are parsed with toLongOrNull. One id at a time is recorded in
 * SharedPreferences as the active download. When the plugin attaches to the engine, and again when
 * it detaches from the engine or the activity, that download and every other unfinished one are
 * cancelled.
 */
package com.brivovio.sparknote

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Install calls need an attached activity; the download calls need only the application context
 * kept from engine attachment.
 */
class AppUpdatePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Set and cleared by the activity lifecycle callbacks, so it is null between a detach and the
     * next attach or reattach.
     */
    private var activity: Activity? = null
    /**
     * Application context set in onAttachedToEngine and never cleared; every download call returns
     * NO_CONTEXT while it is null.
     */
    private var context: Context? = null

    companion object {
        /**
         * Preference file and key are shared by the static cleanup and the instance helpers, so
         * both read and write the same active id.
         */
        const val PREFS_NAME = "app_update_plugin_prefs"
        const val ACTIVE_DOWNLOAD_ID_KEY = "active_download_id"

        /**
         * Cancels the recorded active download, then every download still pending, running or
         * paused, then forgets the recorded id; any DownloadManager failure is swallowed so
         * cleanup never throws into a lifecycle callback.
         */
        fun cleanupStaleDownloads(appContext: Context) {
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key yields the sentinel -1, which the check below treats as nothing to
            // cancel.
            val staleId = if (prefs.contains(ACTIVE_DOWNLOAD_ID_KEY)) {
                prefs.getLong(ACTIVE_DOWNLOAD_ID_KEY, -1L)
            } else {
                -1L
            }
            // Only positive ids are removed, so the -1 sentinel or a stored 0 never reaches
            // DownloadManager.
            if (staleId > 0L) {
                try {
                    val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.remove(staleId)
                } catch (_: Exception) {
                }
            }
            // Also catches unfinished downloads whose id was never recorded or whose record was
            // already cleared.
            removeAllDownloads(appContext)
            // The key is removed even when the removals failed, so a broken id is not retried on
            // every start.
            prefs.edit().remove(ACTIVE_DOWNLOAD_ID_KEY).apply()
        }

        // Removes every download that is still pending, running or paused.
        fun removeAllDownloads(appContext: Context) {
            // Declared outside the first try so the second block can use it; the early return in
            // the first catch guarantees it is assigned by then.
            val dm: DownloadManager
            val ids = mutableListOf<Long>()
            try {
                dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // An unfiltered query lists every download row this DownloadManager returns,
                // whatever its status.
                val cursor = dm.query(DownloadManager.Query())
                if (cursor != null) {
                    cursor.use { c ->
                        val idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID)
                        val statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        // If either column is missing, nothing is collected and the removal step
                        // does nothing.
                        if (idIdx >= 0 && statusIdx >= 0) {
                            while (c.moveToNext()) {
                                val status = c.getInt(statusIdx)
                                if (status == DownloadManager.STATUS_PAUSED ||
                                    status == DownloadManager.STATUS_PENDING ||
                                    status == DownloadManager.STATUS_RUNNING
                                ) {
                                    ids.add(c.getLong(idIdx))
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                return
            }
            try {
                if (ids.isNotEmpty()) {
                    // All matching ids go in a single remove call; a failure there is ignored,
                    // like a failed query.
                    dm.remove(*ids.toLongArray())
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun getPrefs(ctx: Context): SharedPreferences {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun saveActiveDownloadId(ctx: Context, id: Long) {
        getPrefs(ctx).edit().putLong(ACTIVE_DOWNLOAD_ID_KEY, id).apply()
    }

    private fun clearActiveDownloadId(ctx: Context) {
        getPrefs(ctx).edit().remove(ACTIVE_DOWNLOAD_ID_KEY).apply()
    }

    /**
     * Returns null both when the key is absent and when the stored value is not positive, so a
     * stored 0 reads back as no active download.
     */
    private fun getActiveDownloadId(ctx: Context): Long? {
        if (!getPrefs(ctx).contains(ACTIVE_DOWNLOAD_ID_KEY)) return null
        val id = getPrefs(ctx).getLong(ACTIVE_DOWNLOAD_ID_KEY, -1L)
        return if (id > 0) id else null
    }

    /**
     * Cleanup runs before the handler is registered, so no Dart call can observe a download left
     * over from an earlier run.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        cleanupStaleDownloads(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "dting/app_update")
        channel.setMethodCallHandler(this)
    }

    /**
     * Detaching from the engine cancels unfinished downloads, just as attaching does.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        cleanUp()
        channel.setMethodCallHandler(null)
    }

    /**
     * Unknown method names answer notImplemented; a missing filePath answers INVALID_ARGUMENT
     * instead of throwing.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkInstallPermission" -> checkInstallPermission(result)
            "requestInstallPermission" -> requestInstallPermission(result)
            "getApkArchiveInfo_UNUSED" -> {
                val filePath = call.argument<String>("filePath")
                if (filePath != null) getApkArchiveInfo(filePath, result)
                else result.error("INVALID_ARGUMENT", "filePath参数为空", null)
            }
            "installApk" -> {
                val filePath = call.argument<String>("filePath")
                if (filePath != null) installApk(filePath, result)
                else result.error("INVALID_ARGUMENT", "filePath参数为空", null)
            }
            "dmEnqueue" -> enqueueDownload(call, result)
            "dmFindLatestByUri" -> findLatestByUri(call, result)
            "dmQuery" -> queryDownload(call, result)
            "dmPause" -> pauseDownload(call, result)
            "dmResume" -> resumeDownload(call, result)
            "dmRemove" -> removeDownload(call, result)
            "dmRemoveFailedForUri" -> removeFailedForUri(call, result)
            "dmCopyCompletedToCache" -> copyCompletedToCache(call, result)
            "dmGetPreparedApkPathIfExists" -> getPreparedApkPathIfExists(call, result)
            "dmTrackActiveDownloadId" -> trackActiveDownloadId(call, result)
            "dmClearActiveDownloadId" -> handleClearActiveDownloadId(result)
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Only the reference is dropped here, so a configuration change keeps downloads running.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Unlike a configuration change, a full detach from the activity cancels every unfinished
     * download through cleanUp.
     */
    override fun onDetachedFromActivity() {
        cleanUp()
        activity = null
    }

    /**
     * Does nothing before onAttachedToEngine has stored the context.
     */
    fun cleanUp() {
        val ctx = context ?: return
        cleanupStaleDownloads(ctx)
    }

    private fun checkInstallPermission(result: MethodChannel.Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity不可用", null)
            return
        }
        // Reports whether this app may currently install packages.
        result.success(act.packageManager.canRequestPackageInstalls())
    }

    /**
     * Answers true when install permission is already granted; otherwise it opens this package's
     * unknown-sources settings screen and answers false, so Dart has to call
     * checkInstallPermission again after the user returns.
     */
    private fun requestInstallPermission(result: MethodChannel.Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity不可用", null)
            return
        }
        if (act.packageManager.canRequestPackageInstalls()) {
            result.success(true)
            return
        }
        try {
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${act.packageName}")
            }
            act.startActivity(intent)
            result.success(false)
        } catch (e: Exception) {
            result.error("PERMISSION_ERROR", "无法打开设置页面: ${e.message}", null)
        }
    }

    private fun getApkArchiveInfo(path: String, result: MethodChannel.Result) {
        result.notImplemented()
    }

    /**
     * Answers true once the installer screen has been launched, not once installation finishes; a
     * missing file answers FILE_NOT_FOUND before any URI is built.
     */
    private fun installApk(path: String, result: MethodChannel.Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity不可用", null)
            return
        }
        try {
            val apkFile = File(path)
            if (!apkFile.exists()) {
                result.error("FILE_NOT_FOUND", "APK文件不存在: $path", null)
                return
            }
            // The file must lie under a path exposed by the FileProvider declared with authority
            // packageName plus ".fileprovider"; otherwise getUriForFile throws and the caller
            // receives INSTALL_ERROR.
            val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", apkFile)
            // The read grant lets the installer open the content URI, and NEW_TASK starts it as a
            // separate task.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.error("INSTALL_ERROR", "安装APK失败: ${e.message}", e)
        }
    }

    /**
     * Tries the external Downloads folder, then the external files root, then an internal
     * downloads folder, and always works inside an app_update subfolder created on demand.
     */
    private fun getDownloadDirectory(ctx: Context): File {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: ctx.getExternalFilesDir(null)
            ?: File(ctx.filesDir, "downloads")
        val appUpdateDir = File(dir, "app_update")
        if (!appUpdateDir.exists()) appUpdateDir.mkdirs()
        return appUpdateDir
    }

    private fun getDownloadManager(ctx: Context): DownloadManager {
        return ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * A null or blank title, for example "   ", falls back to the application label shown in the
     * launcher.
     */
    private fun resolveTitle(ctx: Context, title: String?): String {
        val t = title?.trim()
        if (!t.isNullOrEmpty()) return t
        return ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
    }

    private fun handleClearActiveDownloadId(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        clearActiveDownloadId(ctx)
        result.success(true)
    }

    /**
     * A null downloadId clears the record and answers true; a non-numeric string answers false and
     * leaves the stored id unchanged.
     */
    private fun trackActiveDownloadId(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val id = call.argument<String>("downloadId")
        if (id == null) {
            clearActiveDownloadId(ctx)
            result.success(true)
            return
        }
        val downloadId = id.toLongOrNull()
        if (downloadId == null) {
            result.success(false)
            return
        }
        saveActiveDownloadId(ctx, downloadId)
        result.success(true)
    }

    /**
     * No destination is set, so DownloadManager saves the file at its default location;
     * copyCompletedToCache later finds it through COLUMN_LOCAL_URI. The new id is recorded as
     * active before it is returned as a string.
     */
    private fun enqueueDownload(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val url = call.argument<String>("url") ?: ""
        if (url.isEmpty()) {
            result.error("INVALID_ARGUMENT", "url为空", null)
            return
        }
        val title = resolveTitle(ctx, call.argument<String>("title"))
        val description = call.argument<String>("description") ?: ""
        try {
            // DownloadManager.Request rejects URIs that are not http or https, and that exception
            // is reported as DM_ENQUEUE.
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(title)
                setDescription(description)
                setMimeType("application/vnd.android.package-archive")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Allows mobile data and Wi-Fi, including roaming, and does not wait for charging
                // or an idle device.
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                setAllowedOverRoaming(true)
                setRequiresCharging(false)
                setRequiresDeviceIdle(false)
            }
            val downloadId = getDownloadManager(ctx).enqueue(request)
            saveActiveDownloadId(ctx, downloadId)
            result.success(downloadId.toString())
        } catch (e: Exception) {
            result.error("DM_ENQUEUE", e.message, null)
        }
    }

    /**
     * An empty url answers null rather than an error, just as a url with no matching download
     * does.
     */
    private fun findLatestByUri(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val url = call.argument<String>("url") ?: ""
        if (url.isEmpty()) {
            result.success(null)
            return
        }
        val id = findLatestDownloadIdByUri(ctx, url)
        result.success(id?.toString())
    }

    /**
     * Picks the row with the newest last-modified time among rows whose URI equals url exactly.
     * With rows id 5 at 100 and id 9 at 300, it returns 9. Because ties use >=, the later row
     * wins, and without the timestamp column every ts is 0 so the last match wins.
     */
    private fun findLatestDownloadIdByUri(ctx: Context, url: String): Long? {
        val dm = getDownloadManager(ctx)
        val cursor = dm.query(DownloadManager.Query()) ?: return null
        cursor.use { c ->
            var bestId: Long? = null
            var bestTs = -1L
            val idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID)
            val uriIdx = c.getColumnIndex(DownloadManager.COLUMN_URI)
            val tsIdx = c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)
            if (uriIdx < 0 || idIdx < 0) return null
            while (c.moveToNext()) {
                if (c.getString(uriIdx) != url) continue
                val id = c.getLong(idIdx)
                val ts = if (tsIdx >= 0) c.getLong(tsIdx) else 0L
                if (ts >= bestTs) {
                    bestTs = ts
                    bestId = id
                }
            }
            return bestId
        }
    }

    /**
     * A missing or non-numeric id answers null, the same answer as an id DownloadManager no longer
     * knows.
     */
    private fun queryDownload(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val id = call.argument<String>("downloadId")
        if (id == null) {
            result.success(null)
            return
        }
        val taskId = id.toLongOrNull()
        if (taskId == null) {
            result.success(null)
            return
        }
        result.success(queryDownloadById(ctx, taskId))
    }

    /**
     * Null when no row has this id, for example after it was removed.
     */
    private fun queryDownloadById(ctx: Context, taskId: Long): Map<String, Any?>? {
        val dm = getDownloadManager(ctx)
        val cursor = dm.query(DownloadManager.Query().setFilterById(taskId)) ?: return null
        cursor.use { c ->
            if (!c.moveToFirst()) return null
            return rowToMap(c)
        }
    }

    /**
     * Builds the map Dart reads for one download, with status and reason passed on as raw
     * DownloadManager codes.
     */
    private fun rowToMap(cursor: Cursor): Map<String, Any?> {
        val taskId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
        // A null or absent reason becomes 0.
        val reason = if (reasonIdx >= 0 && !cursor.isNull(reasonIdx)) cursor.getInt(reasonIdx) else 0
        val url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)) ?: ""
        val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
        // A total of -1 means the size is still unknown.
        val total = if (totalIdx >= 0 && !cursor.isNull(totalIdx)) cursor.getLong(totalIdx) else -1L
        val soFarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
        val soFar = if (soFarIdx >= 0 && !cursor.isNull(soFarIdx)) cursor.getLong(soFarIdx) else 0L
        // With 512 of 2048 bytes done, progress is 100*512/2048 = 25. coerceIn caps it if the byte
        // count exceeds the total. An unknown total gives 0, or 100 once the status is successful.
        val progress = when {
            total > 0 -> ((100L * soFar) / total).toInt().coerceIn(0, 100)
            status == DownloadManager.STATUS_SUCCESSFUL -> 100
            else -> 0
        }
        val localIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
        val localUri = if (localIdx >= 0) {
            cursor.getString(localIdx)?.takeIf { it.isNotEmpty() } ?: ""
        } else {
            ""
        }
        // The file name is the last segment of the local URI, so a URI ending in /update.apk gives
        // "update.apk".
        val fileName = if (localIdx >= 0 && localUri.isNotEmpty()) {
            try {
                Uri.parse(localUri).lastPathSegment
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        val savedPath = ""
        return mapOf(
            "taskId" to taskId.toString(),
            "url" to url,
            "status" to status,
            "reason" to reason,
            "progress" to progress,
            "bytesDownloaded" to soFar,
            "totalBytes" to total,
            "savedDir" to savedPath,
            "fileName" to (fileName ?: ""),
            "localUri" to localUri,
        )
    }

    /**
     * Any failure, including the method not being found on this device, answers false rather than
     * an error.
     */
    private fun pauseDownload(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val id = call.argument<String>("downloadId")
        if (id == null) {
            result.success(false)
            return
        }
        val downloadId = id.toLongOrNull()
        if (downloadId == null) {
            result.success(false)
            return
        }
        try {
            // pauseDownload is not part of the public DownloadManager API, so it is called by reflection.
            val m = DownloadManager::class.java.getMethod("pauseDownload", java.lang.Long.TYPE)
            m.invoke(getDownloadManager(ctx), downloadId)
            result.success(true)
        } catch (_: Exception) {
            result.success(false)
        }
    }

    /**
     * On success the resumed id is recorded as the active download again, so the next cleanup
     * cancels it if it is still unfinished.
     */
    private fun resumeDownload(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val id = call.argument<String>("downloadId")
        if (id == null) {
            result.success(false)
            return
        }
        val downloadId = id.toLongOrNull()
        if (downloadId == null) {
            result.success(false)
            return
        }
        try {
            // resumeDownload is not part of the public DownloadManager API, so it is called by reflection.
            val m = DownloadManager::class.java.getMethod("resumeDownload", java.lang.Long.TYPE)
            m.invoke(getDownloadManager(ctx), downloadId)
            saveActiveDownloadId(ctx, downloadId)
            result.success(true)
        } catch (_: Exception) {
            result.success(false)
        }
    }

    /**
     * remove returns how many rows were deleted, and the answer is true only when at least one
     * was. The active record is cleared only when it names this id.
     */
    private fun removeDownload(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val id = call.argument<String>("downloadId")
        if (id == null) {
            result.success(false)
            return
        }
        val downloadId = id.toLongOrNull()
        if (downloadId == null) {
            result.success(false)
            return
        }
        try {
            val n = getDownloadManager(ctx).remove(downloadId)
            val active = getActiveDownloadId(ctx)
            if (active != null && active == downloadId) {
                clearActiveDownloadId(ctx)
            }
            result.success(n > 0)
        } catch (e: Exception) {
            result.error("DM_REMOVE", e.message, null)
        }
    }

    /**
     * Deletes only failed rows with exactly this URI, skips excludeDownloadId, and answers how
     * many removals succeeded. A non-numeric excludeDownloadId excludes nothing, and an empty url
     * answers 0.
     */
    private fun removeFailedForUri(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val url = call.argument<String>("url") ?: ""
        if (url.isEmpty()) {
            result.success(0)
            return
        }
        val exclude = call.argument<String>("excludeDownloadId")?.toLongOrNull()
        val dm = getDownloadManager(ctx)
        val toRemove = mutableListOf<Long>()
        val cursor = dm.query(DownloadManager.Query())
        if (cursor != null) {
            cursor.use { c ->
                val idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID)
                val uriIdx = c.getColumnIndex(DownloadManager.COLUMN_URI)
                val statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (uriIdx < 0 || idIdx < 0 || statusIdx < 0) {
                    // no-op
                } else {
                    while (c.moveToNext()) {
                        if (c.getString(uriIdx) != url) continue
                        val id = c.getLong(idIdx)
                        if (exclude != null && id == exclude) continue
                        if (c.getInt(statusIdx) != DownloadManager.STATUS_FAILED) continue
                        toRemove.add(id)
                    }
                }
            }
        }
        // Each id is removed separately, so one failing removal does not stop the rest from being
        // counted.
        var num = 0
        for (id in toRemove) {
            try {
                val n = dm.remove(id)
                if (n > 0) num++
            } catch (_: Exception) {
            }
        }
        result.success(num)
    }

    /**
     * Copies a successful download into the app_update folder and answers its absolute path. Any
     * state that is not ready, such as an unknown id, a download that is not successful or an
     * empty local URI, answers null rather than an error.
     */
    private fun copyCompletedToCache(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context不可用", null)
            return
        }
        val id = call.argument<String>("downloadId")
        if (id == null) {
            result.success(null)
            return
        }
        val downloadId = id.toLongOrNull()
        if (downloadId == null) {
            result.success(null)
            return
        }
        // versionCode may arrive as any Number and is narrowed to Int; a missing or non-numeric
        // value becomes 0.
        val flavorVc = call.argument<Any>("versionCode")
        val vc = (flavorVc as? Number)?.toInt() ?: 0
        // For versionCode 42 and id 17, the name is app_update_vc_42_17.apk;
        // getPreparedApkPathIfExists builds the same name to find this copy.
        val outFile = File(getDownloadDirectory(ctx), "app_update_vc_${vc}_$downloadId.apk")
        // A non-empty copy from an earlier call is returned without querying DownloadManager
        // again.
        if (outFile.isFile && outFile.length() > 0) {
            result.success(outFile.absolutePath)
            return
        }
        try {
            val dm = getDownloadManager(ctx)
            val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId)) ?: run {
                result.success(null)
                return
            }
            cursor.use { c ->
                if (!c.moveToFirst()) {
                    result.success(null)
                    return
                }
                val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    result.success(null)
                    return
                }
                val localIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                if (localIdx < 0) {
                    result.success(null)
                    return
                }
                val uriStr = c.getString(localIdx)
                if (uriStr.isNullOrEmpty()) {
                    result.success(null)
                    return
                }
                // The local URI is opened through the content resolver, so both file and content
                // URIs can be read.
                val src = ctx.contentResolver.openInputStream(Uri.parse(uriStr)) ?: run {
                    result.success(null)
                    return
                }
                src.use { input ->
                    outFile.outputStream().use { output -> input.copyTo(output) }
                }
                result.success(outFile.absolutePath)
            }
        } catch (e: Exception) {
            // A partly written copy is deleted so the non-empty check above never accepts a
            // truncated APK later.
            outFile.delete()
            result.error("DM_COPY", e.message, null)
        }
    }

    /**
     * Only checks for the copy made by copyCompletedToCache and never reports an error; a missing
     * context, a bad id or a missing or empty file all answer null.
     */
    private fun getPreparedApkPathIfExists(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.success(null)
            return
        }
        val id = call.argument<String>("downloadId")
        if (id == null) {
            result.success(null)
            return
        }
        val downloadId = id.toLongOrNull()
        if (downloadId == null) {
            result.success(null)
            return
        }
        val flavorVc = call.argument<Any>("versionCode")
        val vc = (flavorVc as? Number)?.toInt() ?: 0
        val outFile = File(getDownloadDirectory(ctx), "app_update_vc_${vc}_$downloadId.apk")
        if (outFile.isFile && outFile.length() > 0) {
            result.success(outFile.absolutePath)
        } else {
            result.success(null)
        }
    }
}
