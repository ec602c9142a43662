/*
 * Exposes an on-device text model to the JavaScript side. It picks one of three model tiers from
 * the device's total RAM (7.5 GB and up, 5.5 GB and up, or below that), fetches that tier's file,
 * finds a model file on disk and loads it with LiteRT (for .litertlm) or MediaPipe (for other
 * files). Files arrive either through a blocking OkHttp download that emits progress events or
 * through the system DownloadManager, which JS polls by id. The init, close and destroy paths
 * change the shared engine fields only inside tasks on one single-threaded executor. initModel
 * must finish before the generate and test functions are called, or they reject with
 * NOT_INITIALIZED.
 */
package com.prinoro.daytrace

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.SessionConfig
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Expo module whose internal members are shared with the summary and test task classes that
 * receive the module instance.
 */
class DayTraceAIModelModule : Module() {

    // ── Internal state ────────────────────────────────────────────────────────
    internal var currentModelPath: String? = null
    /**
     * Becomes true only after a MediaPipe instance or a LiteRT engine has been built. The generate
     * and test entry points check it together with the two engine fields before they queue work.
     */
    internal var isModelLoaded: Boolean = false
    /**
     * Set only for .litertlm models. initModel closes both engines before building a new one, so
     * at most one of this field and llmInference is non-null after a successful init.
     */
    internal var liteRtEngine: Engine? = null
    /**
     * Set only when the resolved model path does not end in .litertlm.
     */
    internal var llmInference: LlmInference? = null

    // ── Constants ─────────────────────────────────────────────────────────────
    companion object {
        private const val TAG = "DayTraceAI"

        // Model download URLs
        private const val GEMMA4_E4B_URL =
            "https://model-store.example/gemma-4-E4B-it.litertlm"
        /**
         * Each URL pairs with the file-name constant of the same tier. Download code picks both
         * with identical RAM thresholds, so they must stay in step.
         */
        private const val GEMMA4_E2B_URL =
            "https://model-store.example/gemma-4-E2B-it.litertlm"
        private const val GEMMA3_1B_URL =
            "https://model-store.example/gemma3-1b-it-int4.task"

        // Model file names
        private const val GEMMA4_E4B_FILE = "gemma-4-E4B-it.litertlm"
        /**
         * The extension decides the engine later: .litertlm loads through LiteRT and .task through
         * MediaPipe.
         */
        private const val GEMMA4_E2B_FILE = "gemma-4-E2B-it.litertlm"
        private const val GEMMA3_1B_FILE = "gemma3-1b-it-int4.task"

        // Download settings
        private const val DOWNLOAD_BUFFER_SIZE = 32_768
        /**
         * Shared-preferences file and key that hold the pending DownloadManager id, with -1
         * meaning no id is saved.
         */
        private const val PREF_NAME = "daytrace_ai"
        private const val PREF_DOWNLOAD_ID = "download_id"

        // LiteRT SDK cache (SDK writes its own cache dir; we clear it on deleteModel)
        private const val LITERT_CACHE_SUBDIR = "litert_model_cache"
        
        // Dev fallback
        private const val DEV_FALLBACK_DIR = "/data/local/tmp/llm/"
    }

    // ── Executor — single background thread for ALL blocking AI work ──────────
    // All AI operations (init, generate, close, test) run here.
    internal val aiExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "DayTrace-AI-Worker").apply { isDaemon = true }
    }

    // ── Module definition ─────────────────────────────────────────────────────
    override fun definition() = ModuleDefinition {
        // JS looks up the module by this name.
        Name("DayTraceAIModel")

        // sendEvent can only emit names listed here.
        Events(
            "DayTraceDownloadProgress",   // progress 0.0 → 100.0
            "DayTraceToken",
            "DayTraceDownloadComplete"    // download finished
        )

        // ── Synchronous stubs (main-thread safe — no blocking) ────────────────
        // Required by RN NativeEventEmitter contract.
        Function("addListener") { _: String -> }
        // Both listener stubs do nothing; they exist so JS event-emitter wrappers find the methods
        // they call.
        Function("removeListeners") { _: Int -> }

        // ── Async functions (fast, no model loading — safe on RN bridge thread) ──
        AsyncFunction("getDeviceRAM") {
            // Always reads the live value, so it returns 0.0 when the React context is missing.
            val ram = getRamGB()
            // Rounds to one decimal, for example 7.63 becomes 76.3, rounds to 76, then divides
            // back to 7.6.
            val rounded = Math.round(ram * 10.0) / 10.0
            Log.d(TAG, "getDeviceRAM → ${rounded}GB")
            return@AsyncFunction rounded
        }

        // Reports whether any usable model file exists, not whether one is loaded.
        AsyncFunction("isModelAvailable") {
            val ctx = appContext.reactContext
            // A missing context yields false instead of an error, so JS treats it as "no model".
            if (ctx == null) {
                Log.e(TAG, "isModelAvailable: React context is null")
                return@AsyncFunction false
            }
            // findModelFile also accepts other tiers' files, external storage and the dev
            // directory, so this can be true even when the current tier's file is absent.
            val path = findModelFile(ctx)
            val found = path != null
            Log.d(TAG, "isModelAvailable → $found (path=$path)")
            return@AsyncFunction found
        }

        // The name comes from the RAM tier alone. It can differ from the file that findModelFile
        // actually loads.
        AsyncFunction("getModelName") {
            val name = getSelectedModelName()
            Log.d(TAG, "getModelName → $name")
            return@AsyncFunction name
        }

        // ── Multi-step cleanup: clears disk and SDK cache ─────────────────────
        AsyncFunction("deleteModel") {
            // Removes the LiteRT cache and one model file. It returns the result of that deletion,
            // or true when nothing was found.
            val ctx = appContext.reactContext
            if (ctx == null) {
                Log.e(TAG, "deleteModel: React context is null")
                return@AsyncFunction false
            }

            // Step 1: clear LiteRT SDK cache (safe — does not touch model files)
            clearLiteRtCache(ctx)

            // Step 2: delete the model file from disk
            val modelPath = findModelFile(ctx)
            // Only the first file findModelFile returns is deleted; files from other tiers or
            // locations stay on disk. An engine already loaded from that file is not closed here.
            if (modelPath != null) {
                val file = File(modelPath)
                if (file.exists()) {
                    val deleted = file.delete()
                    Log.d(TAG, "deleteModel: deleted $modelPath → $deleted")
                    return@AsyncFunction deleted
                }
            }

            // Also try deleting the model file for the current RAM tier directly
            val modelsDir = File(ctx.filesDir, "models")
            // This fallback runs only when findModelFile found nothing. It checks the current
            // tier's name in internal storage.
            val ramGB = getRamGB()
            // For example, 6.0 GB of RAM selects GEMMA4_E2B_FILE and 3.0 GB selects
            // GEMMA3_1B_FILE.
            val targetFile = when {
                ramGB >= 7.5 -> GEMMA4_E4B_FILE
                ramGB >= 5.5 -> GEMMA4_E2B_FILE
                else -> GEMMA3_1B_FILE
            }
            val target = File(modelsDir, targetFile)
            if (target.exists()) {
                val deleted = target.delete()
                Log.d(TAG, "deleteModel: deleted target directly → $deleted")
                return@AsyncFunction deleted
            }

            Log.d(TAG, "deleteModel: no file found to delete")
            // Absence counts as success, so JS cannot tell "deleted" from "nothing there" by the
            // result.
            return@AsyncFunction true // nothing to delete = success
        }

        // ── Explicit cache clear — safe to call without deleting model ────────
        AsyncFunction("clearModelCache") {
            val ctx = appContext.reactContext
            if (ctx == null) {
                Log.e(TAG, "clearModelCache: React context is null")
                return@AsyncFunction false
            }
            // Leaves model files and any loaded engine untouched. It returns false only if walking
            // the cache throws.
            val cleared = clearLiteRtCache(ctx)
            Log.d(TAG, "clearModelCache → $cleared")
            return@AsyncFunction cleared
        }

        // ── Direct HTTP download with progress events ─────────────────────────
        AsyncFunction("downloadModel") {
            // Blocking download into internal storage. Every network and disk step runs on the
            // thread that executes this AsyncFunction, and the promise resolves with the final
            // absolute path.
            Log.d(TAG, "downloadModel: started")

            // Errors thrown before the try block, such as this one, are not rewrapped by the catch
            // below.
            val ctx = appContext.reactContext
                ?: throw Exception("DOWNLOAD_ERROR: React context not available")

            // isNetworkAvailable returns true when it cannot tell, so this rejects only on a
            // definite "no network".
            if (!isNetworkAvailable(ctx)) {
                 throw Exception("DOWNLOAD_ERROR: No network connection available.")
            }

            val totalRam = getRamGB()
            Log.d(TAG, "downloadModel: device RAM = ${totalRam}GB")

            // Below 2.5 GB no tier applies. The same cut-off appears in startBackgroundDownload
            // and in getSelectedModelName.
            if (totalRam < 2.5) {
                 throw Exception("MODEL_UNAVAILABLE: Device has insufficient RAM (${totalRam}GB, need 3GB+)")
            }

            // For example, 3.8 GB selects the .task URL and file, so the MediaPipe path will be
            // used later.
            val downloadUrl = when {
                 totalRam >= 7.5 -> GEMMA4_E4B_URL
                 totalRam >= 5.5 -> GEMMA4_E2B_URL
                 else -> GEMMA3_1B_URL
            }
            val fileName = when {
                 totalRam >= 7.5 -> GEMMA4_E4B_FILE
                 totalRam >= 5.5 -> GEMMA4_E2B_FILE
                 else -> GEMMA3_1B_FILE
            }

            // Internal files dir, unlike startBackgroundDownload, which writes under the external
            // files dir. findModelFile searches both places.
            val modelsDir = File(ctx.filesDir, "models")
            if (!modelsDir.exists()) {
                val created = modelsDir.mkdirs()
                Log.d(TAG, "downloadModel: created models dir: $created")
            }

            val modelFile = File(modelsDir, fileName)
            // Bytes are written to the .tmp file and moved to the final name only after the stream
            // ends, so a partial download never carries the model's name.
            val tempFile = File(modelsDir, "$fileName.tmp")

            // The five-minute read timeout applies between reads, not to the whole transfer.
            // Connection failures are retried by OkHttp.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build()

            // A partial wake lock keeps the CPU running while the screen may be off, so the long
            // transfer is not suspended.
            val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The tag is only a label shown in system wake-lock reports.
            val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DayTrace:ModelDownload")
            
            // The outer try ensures the finally releases the wake lock on every exit, including
            // the early returns below. Its catch removes the temp file and rethrows with a
            // DOWNLOAD_ERROR prefix.
            try {
                // The timeout releases the lock by itself after 45 minutes, even if the finally is
                // never reached.
                wakeLock.acquire(45 * 60 * 1000L) // 45 min timeout
                Log.d(TAG, "downloadModel: WakeLock acquired (45 min)")
            // The HEAD probe is best effort; any failure here is caught and the full download
            // still proceeds.
            try {
                // Asks only for headers, to compare the remote size with a file already on disk.
                val headRequest = Request.Builder().url(downloadUrl).head().build()
                client.newCall(headRequest).execute().use { headResponse ->
                    val remoteSize = headResponse.header("Content-Length")?.toLongOrNull() ?: -1L
                    if (modelFile.exists()) {
                        val localSize = modelFile.length()
                        // For example, a local and remote size of 529,000,000 bytes each returns
                        // the existing path with no transfer.
                        if (remoteSize > 0 && localSize == remoteSize) {
                            Log.d(TAG, "downloadModel: already complete ($localSize bytes)")
                            sendEvent("DayTraceDownloadProgress", mapOf("progress" to 100.0))
                            return@AsyncFunction modelFile.absolutePath
                        }
                        // When the remote size is unknown, the local file is left here. The
                        // download below still runs and replaces it at the end.
                        if (remoteSize > 0) {
                            Log.w(TAG, "downloadModel: size mismatch (local=$localSize remote=$remoteSize), re-downloading")
                            modelFile.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                // Losing the HEAD response (for example offline mid-check) falls back to a size
                // heuristic.
                Log.w(TAG, "downloadModel: HEAD check failed: ${e.message}")
                // Without a remote size, any existing file over 100,000,000 bytes is accepted as
                // complete. The finally still releases the wake lock on this return.
                if (modelFile.exists() && modelFile.length() > 100_000_000) {
                    sendEvent("DayTraceDownloadProgress", mapOf("progress" to 100.0))
                    return@AsyncFunction modelFile.absolutePath
                }
            }

            // There is no resume: a leftover temp file from an earlier attempt is discarded and
            // the transfer restarts from byte zero.
            if (tempFile.exists()) {
                tempFile.delete()
                Log.d(TAG, "downloadModel: cleared stale temp file")
            }

            Log.d(TAG, "downloadModel: downloading from $downloadUrl")
            val request = Request.Builder().url(downloadUrl).build()
            // use closes the response and its connection however the block exits.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("DOWNLOAD_ERROR: HTTP ${response.code}")
                
                // A null body is turned into a DOWNLOAD_ERROR, which the outer catch rewraps once
                // more.
                val body = response.body ?: throw Exception("DOWNLOAD_ERROR: Empty response body")
                // This is -1 when the server sends no length. In that case only the 0 and 100
                // progress events are emitted.
                val totalBytes = body.contentLength()
                Log.d(TAG, "downloadModel: size = ${totalBytes / 1_048_576} MB")
                // Sends an explicit 0 so the JS progress bar resets before the first chunk.
                sendEvent("DayTraceDownloadProgress", mapOf("progress" to 0.0))

                // The nested use blocks close the file before the rename below, and close the
                // network stream even on write errors.
                body.byteStream().use { inputStream ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var bytesRead: Int
                    var downloaded = 0L
                    var lastLoggedProgress = -1.0

                    // read returns up to DOWNLOAD_BUFFER_SIZE bytes per call, or -1 at end of
                    // stream, which ends the loop.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        
                        if (totalBytes > 0) {
                            // Progress is a percentage, for example 250,000,000 of 1,000,000,000
                            // bytes gives 25.0.
                            val progress = (downloaded * 100.0) / totalBytes
                            // Emit event every 0.1% for smoother UI progress
                            if (progress >= lastLoggedProgress + 0.1 || progress >= 100.0) {
                                sendEvent("DayTraceDownloadProgress", mapOf("progress" to progress))
                                // Logs every emitted value whose integer part is a multiple of
                                // ten, so several emits between 10.0 and 10.9 all log.
                                if (progress.toInt() % 10 == 0) {
                                    Log.d(TAG, "downloadModel: ${"%.1f".format(progress)}%")
                                }
                                // The threshold moves to the last emitted value, not to a fixed
                                // 0.1 step grid.
                                lastLoggedProgress = progress
                            }
                        }
                    }
                    // Pushes buffered bytes to the file before the stream closes and the file is
                    // renamed.
                    output.flush()
                }
                }
            }

            // renameTo can fail when the target exists, so any older model file is removed first.
            if (modelFile.exists()) modelFile.delete()
            val renamed = tempFile.renameTo(modelFile)
            // If the rename still fails, copying and then deleting the temp file gives the same
            // end state at the cost of a second write.
            if (!renamed) {
                tempFile.copyTo(modelFile, overwrite = true)
                tempFile.delete()
            }
            
            Log.d(TAG, "downloadModel: SUCCESS → ${modelFile.absolutePath}")
            // Sent even when the loop already emitted 100, so JS always sees a final 100.
            sendEvent("DayTraceDownloadProgress", mapOf("progress" to 100.0))
            // This last expression is the value the promise resolves with.
            modelFile.absolutePath
        } catch (e: Exception) {
            // The partial temp file never survives a failure. The message keeps the exception
            // class name so JS can still see the cause after the rewrap.
            if (tempFile.exists()) tempFile.delete()
            val msg = "DOWNLOAD_ERROR: ${e.javaClass.simpleName}: ${e.message}"
            Log.e(TAG, msg, e)
            throw Exception(msg)
        } finally {
                // The lock may already have expired through its timeout; releasing an unheld lock
                // would throw, hence the check.
                if (wakeLock.isHeld) {
                    wakeLock.release()
                    Log.d(TAG, "downloadModel: WakeLock released")
                }
            }
        }

        // ── Background download via DownloadManager (survives app kill) ─────────
        AsyncFunction("startBackgroundDownload") {
            // Hands the transfer to the system DownloadManager and resolves with its id, or -1L
            // when a complete file is already present. JS then polls getDownloadProgress with that
            // id.
            val ctx = appContext.reactContext
                ?: throw Exception("DOWNLOAD_ERROR: React context not available")

            // Same network and RAM guards as downloadModel, so both download paths refuse the same
            // devices.
            if (!isNetworkAvailable(ctx)) {
                throw Exception("DOWNLOAD_ERROR: No network connection available.")
            }

            // Tier thresholds here must match the ones in findModelFile, or the downloaded name
            // will not be the first one searched.
            val ramGB = getRamGB()
            if (ramGB < 2.5) {
                throw Exception("MODEL_UNAVAILABLE: Device has insufficient RAM (${ramGB}GB, need 3GB+)")
            }

            val url = when {
                ramGB >= 7.5 -> GEMMA4_E4B_URL
                ramGB >= 5.5 -> GEMMA4_E2B_URL
                else -> GEMMA3_1B_URL
            }
            val fileName = when {
                ramGB >= 7.5 -> GEMMA4_E4B_FILE
                ramGB >= 5.5 -> GEMMA4_E2B_FILE
                else -> GEMMA3_1B_FILE
            }

            // Check disk space
            val externalDir = ctx.getExternalFilesDir(null)
                ?: throw Exception("DOWNLOAD_ERROR: External storage not available")
            // usableSpace is the space this app can actually write on that volume.
            val availableBytes = externalDir.usableSpace
            // Below 4 GiB this only logs a warning, and only below 1 GiB does it refuse. For
            // example, 2.5 GiB free logs and continues.
            if (availableBytes < 4L * 1024 * 1024 * 1024) { // 4GB
                Log.w(TAG, "startBackgroundDownload: low disk space (${availableBytes / 1_048_576} MB)")
                if (availableBytes < 1L * 1024 * 1024 * 1024) { // 1GB
                   throw Exception("DOWNLOAD_ERROR: Insufficient disk space. You need at least 4GB free.")
                }
            }

            // This path equals the destination given to setDestinationInExternalFilesDir below, so
            // modelFile names the file DownloadManager will write.
            val modelsDir = File(externalDir, "models")
            if (!modelsDir.exists()) modelsDir.mkdirs()
            
            val modelFile = File(modelsDir, fileName)

            // Check if a previous download is in progress
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // -1L means no earlier enqueue is remembered.
            val existingId = prefs.getLong(PREF_DOWNLOAD_ID, -1L)
            if (existingId != -1L) {
                // Cancel the previous download before starting a new one; a finished one is kept,
                // since removing it deletes its file
                val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The cursor is closed by use. If the id is unknown to DownloadManager,
                // moveToFirst is false and the download is treated as unfinished.
                val finished = dm.query(DownloadManager.Query().setFilterById(existingId)).use {
                    it.moveToFirst() && it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                }
                // Only unfinished downloads are removed, because removal also deletes the
                // downloaded file. The saved id itself is not cleared here.
                if (!finished) dm.remove(existingId)
            }

            // Start fresh
            if (modelFile.exists() && modelFile.length() < 100_000_000) {
                // Files under 100,000,000 bytes count as incomplete and are deleted, so
                // DownloadManager can write a fresh file at that name.
                Log.d(TAG, "startBackgroundDownload: deleting incomplete/small file (${modelFile.length()} bytes)")
                modelFile.delete()
            }

            // If model already exists fully, return immediately
            if (modelFile.exists() && modelFile.length() >= 100_000_000) {
                // A file of at least 100,000,000 bytes counts as complete. Both events are emitted
                // and -1L is returned, which JS must read as "no download id to poll".
                Log.d(TAG, "startBackgroundDownload: file already exists, skipping")
                sendEvent("DayTraceDownloadProgress", mapOf("progress" to 100.0))
                sendEvent("DayTraceDownloadComplete", mapOf(
                    "success" to true,
                    "path" to modelFile.absolutePath
                ))
                return@AsyncFunction -1L
            }

            // The request's settings decide where and when the system downloads, independent of
            // this app's lifetime.
            val dmRequest = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle("DayTrace AI Model")
                // The description uses the RAM-tier name, which matches the URL chosen above
                // because both use the same thresholds.
                setDescription("Downloading ${getSelectedModelName()} model...")
                // Keeps the system notification visible during the transfer and after it
                // completes.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The null type puts the file directly under the app's external files root, at the
                // same models/ path checked above.
                setDestinationInExternalFilesDir(ctx, null, "models/$fileName")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                // Both Wi-Fi and mobile data are allowed, matching the metered and roaming
                // permissions above.
                setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI or
                    DownloadManager.Request.NETWORK_MOBILE
                )
            }

            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Enqueue errors are logged and passed to JS unchanged, without the DOWNLOAD_ERROR
            // prefix.
            val downloadId = try {
                dm.enqueue(dmRequest)
            } catch (e: Exception) {
                Log.e(TAG, "startBackgroundDownload: enqueue failed", e)
                throw e
            }

            // Persist download ID so it survives app restart
            prefs.edit().putLong(PREF_DOWNLOAD_ID, downloadId).apply()

            // Completion is not observed here; JS learns of it by polling getDownloadProgress with
            // the returned id.
            Log.d(TAG, "startBackgroundDownload: enqueued id=$downloadId → models/$fileName")
            return@AsyncFunction downloadId
        }

        // ── Query DownloadManager progress by download ID ───────────────────────
        AsyncFunction("getDownloadProgress") { downloadId: Long ->
            val ctx = appContext.reactContext
                ?: return@AsyncFunction mapOf("status" to "error", "progress" to 0.0)

            // Reads one DownloadManager row by id and maps it to a status string plus byte counts.
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)
            // The cursor is closed by hand on both return paths below.
            val cursor = dm.query(query)

            // An unknown or removed id yields not_found with zero progress.
            if (!cursor.moveToFirst()) {
                cursor.close()
                return@AsyncFunction mapOf("status" to "not_found", "progress" to 0.0)
            }

            // Column indices are looked up by name, so their order in the cursor does not matter.
            val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

            val status = cursor.getInt(statusIdx)
            val downloaded = cursor.getLong(bytesIdx)
            val total = cursor.getLong(totalIdx)
            // COLUMN_REASON holds a failure or pause code; it is returned raw for JS to interpret.
            val reason = cursor.getInt(reasonIdx)
            cursor.close()

            // For example, 512 MiB of 2048 MiB gives 25.0. Before the size is known the total is
            // not positive and progress is 0.0.
            val progress = if (total > 0) (downloaded.toDouble() / total) * 100.0 else 0.0

            // Any status code outside the five DownloadManager constants maps to "unknown".
            val statusStr = when (status) {
                DownloadManager.STATUS_PENDING -> "pending"
                DownloadManager.STATUS_RUNNING -> "running"
                DownloadManager.STATUS_PAUSED -> "paused"
                DownloadManager.STATUS_SUCCESSFUL -> "success"
                DownloadManager.STATUS_FAILED -> "failed"
                else -> "unknown"
            }

            // Failures log at error level with the raw reason; other states log at debug level.
            if (status == DownloadManager.STATUS_FAILED) {
                Log.e(TAG, "getDownloadProgress: id=$downloadId FAILED with reason $reason")
            } else {
                Log.d(TAG, "getDownloadProgress: id=$downloadId status=$statusStr progress=${"%.1f".format(progress)}% total=$total")
            }

            // Only this path returns downloaded, total and reason. The error and not_found maps
            // carry just status and progress.
            return@AsyncFunction mapOf(
                "status" to statusStr,
                "progress" to progress,
                "downloaded" to downloaded,
                "total" to total,
                "reason" to reason
            )
        }

        // ── Cancel a DownloadManager download ──────────────────────────────────
        AsyncFunction("cancelDownload") { downloadId: Long ->
            val ctx = appContext.reactContext ?: return@AsyncFunction false
            // Removing a download also deletes its partial or finished file.
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // remove returns how many downloads were removed, 0 when the id matched nothing.
            val removed = dm.remove(downloadId)
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // The saved id is cleared even if it differs from the id passed in or nothing was
            // removed.
            prefs.edit().remove(PREF_DOWNLOAD_ID).apply()
            Log.d(TAG, "cancelDownload: id=$downloadId removed=$removed")
            // True when at least one download was removed.
            return@AsyncFunction removed > 0
        }

        // ── Get saved download ID (for resume across restarts) ──────────────────
        AsyncFunction("getSavedDownloadId") {
            // Returns -1L both when no id is saved and when the context is missing.
            val ctx = appContext.reactContext ?: return@AsyncFunction -1L
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return@AsyncFunction prefs.getLong(PREF_DOWNLOAD_ID, -1L)
        }

        // ── initModel: offload construction to the AI thread ──────────────────
        AsyncFunction("initModel") { promise: Promise ->
            Log.d(TAG, "initModel: started — dispatching to AI thread")
            // The context is captured here, on the calling thread, and used later by the worker
            // task.
            val ctx = appContext.reactContext
            if (ctx == null) {
                promise.reject("INIT_ERROR", "React context not available", null)
                return@AsyncFunction
            }
            // Returns at once; the promise is settled from the AI worker thread. Tasks queued
            // earlier, such as a running generation, finish before this rebuild starts.
            aiExecutor.submit(Runnable {
                try {
                    // Close any previous engine
                    llmInference?.close()
                    // Both engines are closed and cleared first, so a failed init leaves no model
                    // loaded rather than the old one.
                    llmInference = null
                    liteRtEngine?.close()
                    liteRtEngine = null
                    // Generate or test calls made while the rebuild is in progress see false and
                    // reject.
                    isModelLoaded = false
                    Log.d(TAG, "initModel: old engine closed")

                    val modelPath = findModelFile(ctx)
                    // Only paths ending in .litertlm take the LiteRT branch; every other result
                    // goes to MediaPipe.
                    val isLiteRT = modelPath?.endsWith(".litertlm") == true
                    
                    if (!isLiteRT) {
                        // MediaPipe options cap the token count at 2048.
                        val options = LlmInference.LlmInferenceOptions.builder()
                            .setModelPath(modelPath)
                            .setMaxTokens(2048)
                            .build()
                        // createFromOptions loads the model file, so this call does the slow work.
                        llmInference = LlmInference.createFromOptions(ctx, options)
                        currentModelPath = modelPath
                        isModelLoaded = true
                        Log.d(TAG, "initModel: data created (MediaPipe) — SUCCESS")
                        promise.resolve("Model loaded successfully")
                    } else {
                        // cacheDir points to the directory that clearLiteRtCache empties.
                        val engineConfig = EngineConfig(
                            modelPath = modelPath!!,
                            backend = selectBackend(),
                            cacheDir = File(ctx.cacheDir, LITERT_CACHE_SUBDIR).absolutePath
                        )
                        
                        Log.d(TAG, "initModel: Initializing LiteRT engine (16k tokens)")
                        // The engine is kept in a local variable until it passes the checks, so a
                        // failure never leaves a half-built engine in liteRtEngine.
                        val newEngine = Engine(engineConfig)
                        newEngine.initialize()
                        
                        // The session config is used only for the test session; later sessions are
                        // built by the task classes.
                        val sessionConfig = SessionConfig(
                            samplerConfig = SamplerConfig(
                                topK = 40,
                                topP = 0.95,
                                temperature = 0.2
                            )
                        )
                        // Creating and closing one session proves the engine can serve requests.
                        // If creation throws, the engine is closed before the error reaches the
                        // catch.
                        val testSession = try { newEngine.createSession(sessionConfig) } catch (e: Exception) { newEngine.close(); throw e }
                        testSession.close()

                        // The shared fields change only after every step has succeeded.
                        liteRtEngine = newEngine
                        currentModelPath = modelPath
                        isModelLoaded = true
                        Log.d(TAG, "initModel: data created (LiteRT) — SUCCESS")
                        promise.resolve("Model loaded successfully")
                    }
                } catch (e: Exception) {
                    // Any failure leaves both engine fields null and isModelLoaded false, so the
                    // generate functions reject.
                    isModelLoaded = false
                    llmInference = null
                    liteRtEngine = null
                    val msg = "Failed to create inference engine: ${e.message}"
                    Log.e(TAG, "initModel: CRASH — $msg", e)
                    promise.reject("INIT_ERROR", msg, e)
                }
            })
        }

        // ── generateSummary ───────────────────────────────────────────────────
        AsyncFunction("generateSummary") { events: String, language: String, promise: Promise ->
            if (!isModelLoaded || (llmInference == null && liteRtEngine == null)) {
                // Rejects at once on the calling thread instead of queueing work that cannot run.
                promise.reject("NOT_INITIALIZED", "Call initModel first.", null)
                return@AsyncFunction
            }
            Log.d(TAG, "generateSummary: dispatching to AI thread")

            // The task receives the module itself and reads its engines and prompt builders on the
            // AI thread, after any init or close queued before it.
            aiExecutor.submit(GenerateSummaryTask(this@DayTraceAIModelModule, events, language, promise))
        }

        // ── generateSummaryStream ──────────────────────────────────────────
        AsyncFunction("generateSummaryStream") { events: String, language: String, promise: Promise ->
            if (!isModelLoaded || (llmInference == null && liteRtEngine == null)) {
                // Same guard as generateSummary.
                promise.reject("NOT_INITIALIZED", "Call initModel first.", null)
                return@AsyncFunction
            }
            Log.d(TAG, "generateSummaryStream: dispatching setup to AI thread")

            // The setup is queued behind any earlier AI work, in submission order.
            aiExecutor.submit(GenerateSummaryStreamTask(this@DayTraceAIModelModule, events, language, promise))
        }

        // Same readiness check as the generate functions; the test itself runs on the AI thread.
        AsyncFunction("testModel") { promise: Promise ->
            if (!isModelLoaded || (llmInference == null && liteRtEngine == null)) {
                promise.reject("NOT_INITIALIZED", "Call initModel first.", null)
                return@AsyncFunction
            }
            Log.d(TAG, "testModel: dispatching to AI thread")

            aiExecutor.submit(TestModelTask(this@DayTraceAIModelModule, promise))
        }

        AsyncFunction("closeModel") { promise: Promise ->
            Log.d(TAG, "closeModel: dispatching to AI thread")
            // Because it is queued, closing waits for any generation tasks submitted earlier
            // instead of closing an engine they are using.
            aiExecutor.submit(Runnable {
                try {
                    llmInference?.close()
                    llmInference = null
                    liteRtEngine?.close()
                    liteRtEngine = null
                    isModelLoaded = false
                    // Clearing the path as well means a later initModel resolves the file again
                    // from scratch.
                    currentModelPath = null
                    Log.d(TAG, "closeModel: SUCCESS")
                    promise.resolve(true)
                } catch (e: Exception) {
                    promise.reject("CLOSE_ERROR", "Failed to close model: ${e.message}", e)
                }
            })
        }

        // ── Lifecycle ─────────────────────────────────────────────────────────
        OnDestroy {
            // Runs when the module is torn down.
            Log.d(TAG, "OnDestroy: cleaning up")
            // Submit cleanup to the AI thread, then shut down the executor
            aiExecutor.submit(Runnable {
                llmInference?.close()
                llmInference = null
                liteRtEngine?.close()
                liteRtEngine = null
                isModelLoaded = false
                currentModelPath = null
                Log.d(TAG, "OnDestroy: LlmInference closed")
            })
            // shutdown lets queued tasks, including the cleanup above, run, but rejects any
            // submitted afterwards.
            aiExecutor.shutdown()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Private helpers
    // ══════════════════════════════════════════════════════════════════════════

    /** Returns device total RAM in GB. Returns 0.0 if reactContext is null. */
    private fun getRamGB(): Double {
        // A null context gives 0.0, which is below every tier: downloads refuse and the model name
        // becomes "unavailable".
        val ctx: Context = appContext.reactContext ?: return 0.0
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mem)
        // Bytes to GiB, for example 8,053,063,680 / 1,073,741,824 = 7.5, which reaches the top
        // tier.
        return mem.totalMem.toDouble() / (1024.0 * 1024.0 * 1024.0)
    }

    /** Returns the model name string for the RAM tier. */
    internal fun getSelectedModelName(): String = when {
        // Queries the system up to three times, once per threshold. The thresholds match the
        // download and file-search tiers.
        getRamGB() >= 7.5 -> "Gemma 4 E4B"
        getRamGB() >= 5.5 -> "Gemma 4 E2B"
        getRamGB() >= 2.5 -> "Gemma 3 1B"
        else -> "unavailable"
    }

    /** Returns the model format/extension needed for the RAM tier. */
    private fun getModelFormat(): String = when {
        getRamGB() >= 5.5 -> "litertlm"
        getRamGB() >= 2.5 -> "task"
        else -> "none"
    }

    /** Returns true if the device has an active internet connection. */
    private fun isNetworkAvailable(ctx: Context): Boolean {
        // Returns true whenever it cannot decide, so only a definite lack of connectivity blocks a
        // download.
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true // assume connected if service unavailable
            // No active network is a definite false.
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            // Checks only that the network claims internet access.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            Log.w(TAG, "isNetworkAvailable: ${e.message}")
            true // assume connected if check fails — let OkHttp decide
        }
    }

    /** Prefers GPU acceleration and falls back to CPU if the GPU backend cannot be created. */
    internal fun selectBackend(): Backend = try {
        // Only exceptions thrown while constructing the Backend value fall back to CPU. Errors
        // raised later inside Engine.initialize reach initModel's catch instead.
        Backend.GPU()
    } catch (e: Exception) {
        Log.w(TAG, "GPU backend unavailable, falling back to CPU: ${e.message}")
        Backend.CPU()
    }

    /**
     * Clears only the LiteRT SDK's own cache directory.
     * Does NOT touch the model file on disk.
     */
    private fun clearLiteRtCache(context: Context): Boolean {
        // Deletes the LiteRT cache directory and everything in it, including the directory itself.
        return try {
            val cacheDir = File(context.cacheDir, LITERT_CACHE_SUBDIR)
            if (!cacheDir.exists()) {
                Log.d(TAG, "clearLiteRtCache: no cache dir found, nothing to clear")
                // A missing directory counts as already cleared.
                return true
            }
            var freed = 0L
            // Bottom-up order deletes children before their parent, so each directory is empty
            // when its turn comes.
            cacheDir.walkBottomUp().forEach { file ->
                val size = file.length()
                if (file.delete()) {
                    // Only entries actually deleted add to freed, which is used for the log alone.
                    // A failed deletion does not change the true result.
                    freed += size
                }
            }
            Log.d(TAG, "clearLiteRtCache: cleared ${freed / 1024} KB from ${cacheDir.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "clearLiteRtCache: failed — ${e.message}", e)
            false
        }
    }

    /**
     * Build separate system + user prompts for LiteRT SDK.
     * The event data goes in the user message.
     */
    internal fun buildLiteRtPrompt(events: String, language: String): Pair<String, String> {
        // language is inserted verbatim between two sentences, so whatever text the caller passes
        // becomes part of the system instruction.
        val systemInstruction = buildString {
            append("You are a personal daily journal assistant. ")
            append(language)
            append(" You write reflective, emotionally aware, first-person journal entries.")
        }
        // The events text is appended after a blank line with no escaping, so it forms the end of
        // the user message.
        val userPrompt = buildString {
            append("Using ONLY the data below, write a warm first-person ")
            append("journal entry (200-300 words). ")
            append("Mention specific apps, times, and places naturally. ")
            append("Reflect on how the day felt. Do NOT invent events.\n\n")
            append(events)
        }
        // The first value is the system instruction and the second is the user message.
        return Pair(systemInstruction, userPrompt)
    }

    /**
     * Prompt format for MediaPipe (expects Gemma template in string).
     */
    internal fun buildSummaryPrompt(events: String, language: String): String = buildString {
        // The turn markers wrap a single user turn and then open a model turn, so the model's
        // output continues as its reply.
        append("<start_of_turn>user\n")
        append("You are a journal assistant. ")
        append(language)
        append("\n")
        // This prompt asks for 80 to 120 words, shorter than the 200 to 300 in the LiteRT prompt.
        append("Write a brief first-person journal entry (80-120 words) from the data below. Be concise. Do not repeat yourself. Do not invent events.\n\n")
        append(events)
        append("\n<end_of_turn>\n<start_of_turn>model\n")
    }

    /**
     * Resolve the best available model file with generic fallback.
     * Order: exact match → external storage → other known model files →
     * any model file in models/ → dev fallback.
     */
    internal fun findModelFile(context: Context): String? {
        // Returns the first usable file in the documented order, or null. A file counts as usable
        // when it is non-empty, so a partly written file with the right name is accepted.
        val modelsDir = File(context.filesDir, "models")

        // 1. Try exact match for current RAM tier
        val ramGB = getRamGB()
        // Same thresholds as the download functions, so a freshly downloaded file is found at the
        // first step.
        val targetName = when {
            ramGB >= 7.5 -> GEMMA4_E4B_FILE
            ramGB >= 5.5 -> GEMMA4_E2B_FILE
            else -> GEMMA3_1B_FILE
        }
        val targetFile = File(modelsDir, targetName)
        // Only non-empty files match; a zero-length file falls through to the next step.
        if (targetFile.exists() && targetFile.length() > 0) {
            Log.d(TAG, "findModelFile: found ${targetFile.absolutePath} (${targetFile.length()} bytes)")
            return targetFile.absolutePath
        }

        // 2. Try external storage models
        val externalModelsDir = context.getExternalFilesDir(null)?.let { File(it, "models") }
        // getExternalFilesDir can return null when storage is unavailable; that case skips this
        // step.
        if (externalModelsDir != null && externalModelsDir.exists()) {
            // Check exact target
            val extTarget = File(externalModelsDir, targetName)
            // DownloadManager writes here, so background downloads are found at this step.
            if (extTarget.exists() && extTarget.length() > 0) {
                Log.d(TAG, "findModelFile: found in externalFilesDir → ${extTarget.absolutePath}")
                return extTarget.absolutePath
            }
            // Scan external for any model
            externalModelsDir.listFiles()?.forEach { file ->
                if (file.extension in listOf("task", "litertlm") && file.length() > 0) {
                    // Takes the first match in listFiles order, which the file system does not
                    // guarantee.
                    Log.d(TAG, "findModelFile: external generic scan → ${file.absolutePath}")
                    return file.absolutePath
                }
            }
        }

        // 3. Try the known model files of the other tiers
        val allCandidates = listOf(GEMMA4_E4B_FILE, GEMMA4_E2B_FILE, GEMMA3_1B_FILE) - targetName
        // The other tiers are tried in a fixed order, largest model first.
        for (name in allCandidates) {
            val f = File(modelsDir, name)
            if (f.exists() && f.length() > 0) {
                Log.d(TAG, "findModelFile: using secondary ${f.absolutePath}")
                return f.absolutePath
            }
        }

        // 4. Scan models/ for any .task or .litertlm file (generic fallback)
        if (modelsDir.exists()) {
            // Names ending in .tmp have the extension tmp, so OkHttp's partial downloads never
            // match this scan.
            modelsDir.listFiles()?.forEach { file ->
                if (file.extension in listOf("task", "litertlm") && file.length() > 0) {
                    Log.d(TAG, "findModelFile: generic scan → ${file.absolutePath}")
                    // Returning from inside forEach exits findModelFile itself, since the lambda
                    // is inline.
                    return file.absolutePath
                }
            }
        }

        // 5. Dev fallback
        val devDir = File(DEV_FALLBACK_DIR)
        // This path lets a file pushed to the device by hand be used when none has been
        // downloaded.
        if (devDir.exists()) {
            for (name in listOf("gemma3-1b.task", GEMMA3_1B_FILE)) {
                val f = File(devDir, name)
                if (f.exists() && f.length() > 0) {
                    Log.d(TAG, "findModelFile: dev fallback ${f.absolutePath}")
                    return f.absolutePath
                }
            }
            // Scan dev fallback too
            for (file in devDir.listFiles() ?: emptyArray()) {
                // This scan accepts only .task files, so a .litertlm file in this directory is
                // never picked.
                if (file.extension == "task" && file.length() > 0) return file.absolutePath
            }
        }

        Log.d(TAG, "findModelFile: no model found")
        // Callers treat null as "no model".
        return null
    }
}
