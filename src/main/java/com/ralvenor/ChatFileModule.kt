/*
 * Connects the React Native chat screen to Android file handling. It covers picking a document
 * into the app cache, opening or previewing cached and remote files, reading small text files, and
 * saving files to the shared Downloads folder. Each entry point builds a safe display name with
 * normalizedName and checks it with requireSupportedExtension before touching any bytes. The work
 * then runs on a shared three-thread executor, and failures are mapped through classify into
 * ChatFileException codes. All byte copies go through copyLimited, which enforces the size caps
 * and emits progress events. Picking spans two calls: pickFile stores pendingPickPromise, and
 * onActivityResult consumes it.
 */
package com.ralvenor

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Registers itself as an ActivityEventListener so that the system picker's result is delivered
 * back to this instance.
 */
class ChatFileModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Holds the promise of the single picker that may be open at a time. It is non-null only from
     * pickFile's launch until onActivityResult or invalidate settles and clears it.
     */
    private var pendingPickPromise: Promise? = null

    init {
        // Without this registration, onActivityResult would never run and a pick promise would
        // never settle.
        reactContext.addActivityEventListener(this)
        // Runs synchronously while the module is being constructed, on whichever thread creates
        // the module.
        cleanupOldCacheFiles()
    }

    /**
     * JavaScript looks the module up under this name.
     */
    override fun getName(): String = "ChatFileModule"

    @ReactMethod
    fun pickFile(promise: Promise) {
        // A second call is rejected instead of replacing the stored promise, because replacing it
        // would leave the first caller waiting forever.
        if (pendingPickPromise != null) {
            promise.reject("CHAT_FILE_PICKING", "A file picker is already open")
            return
        }

        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("CHAT_FILE_ACTIVITY_MISSING", "The chat screen is not available")
            return
        }

        // The promise is stored before launching so that the result callback can find it; the
        // catch below clears it again if the launch throws.
        pendingPickPromise = promise
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams. The
        // wildcard type together with EXTRA_MIME_TYPES restricts the choice to the listed formats.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, FILE_MIME_TYPES)
        }

        try {
            // The request code lets onActivityResult ignore results that belong to other
            // activities.
            activity.startActivityForResult(intent, REQUEST_PICK_FILE)
        } catch (e: Exception) {
            pendingPickPromise = null
            promise.reject("CHAT_FILE_PICK_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun openFile(source: String, name: String?, mimeType: String?, promise: Promise) {
        // Normalizing, a possible download and the viewer lookup all run on the executor; only the
        // final launch runs on the UI thread.
        executor.execute {
            try {
                // The source string supplies a fallback name when name is null.
                val displayName = normalizedName(name, mimeType, source)
                requireSupportedExtension(displayName.extensionOf())
                // An http or https source is downloaded into the preview cache under the default
                // 50 MiB cap. A file source must lie inside the module's cache root.
                val file = materializeForOpen(source, displayName)
                // The file is made world-readable but not writable, so a viewer can read it but
                // not change the cached copy.
                file.setReadable(true, false)
                file.setWritable(false, false)
                // If the file is not under a path configured for this authority, getUriForFile
                // throws IllegalArgumentException. That is not an IOException, so classify reports
                // it as CHAT_FILE_OPEN_FAILED.
                val uri = FileProvider.getUriForFile(
                    reactContext,
                    "${reactContext.packageName}.fileprovider",
                    file
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, resolveMimeType(displayName, mimeType))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The ClipData carries the URI so that the read grant still applies once the
                    // intent is wrapped in a chooser.
                    clipData = ClipData.newRawUri("Qchat file", uri)
                }
                val activity = reactContext.currentActivity
                    ?: throw ChatFileException(
                        "CHAT_FILE_ACTIVITY_MISSING",
                        "The chat screen is not available"
                    )
                // Viewers are queried first so that a device with no matching app rejects with
                // CHAT_FILE_NO_VIEWER instead of showing an empty chooser.
                val viewers = activity.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                if (viewers.isEmpty()) {
                    throw ChatFileException("CHAT_FILE_NO_VIEWER", "No application can open this file")
                }
                // The launch must happen on the UI thread. The promise is settled inside this
                // block, so the result reflects whether startActivity succeeded.
                activity.runOnUiThread {
                    try {
                        activity.startActivity(Intent.createChooser(intent, null))
                        promise.resolve(true)
                    } catch (e: ActivityNotFoundException) {
                        promise.reject("CHAT_FILE_NO_VIEWER", "No application can open this file", e)
                    } catch (e: Exception) {
                        promise.reject("CHAT_FILE_OPEN_FAILED", e.message, e)
                    }
                }
            } catch (error: Exception) {
                reject(promise, classify(error, "CHAT_FILE_OPEN_FAILED"))
            }
        }
    }

    @ReactMethod
    fun readTextFile(source: String, name: String?, mimeType: String?, promise: Promise) {
        executor.execute {
            try {
                val displayName = normalizedName(name, mimeType, source)
                val extension = displayName.extensionOf()
                requireSupportedExtension(extension)
                // Only the six plain-text extensions can be previewed. For example, "report.pdf"
                // passes the support check above but is rejected here.
                if (extension !in TEXT_EXTENSIONS) {
                    throw ChatFileException(
                        "CHAT_FILE_PREVIEW_UNSUPPORTED",
                        "This file cannot be shown as text"
                    )
                }
                val file = materializeForOpen(source, displayName)
                // The 8 MiB text limit is checked after the file is materialized, so a remote
                // source is still downloaded under the 50 MiB cap first.
                if (file.length() > MAX_TEXT_PREVIEW_BYTES) {
                    throw ChatFileException(
                        "CHAT_FILE_PREVIEW_TOO_LARGE",
                        "This text file is too large to preview"
                    )
                }
                // decodeTextFile reads the whole file into memory, which is why the size is
                // checked just before.
                promise.resolve(decodeTextFile(file))
            } catch (error: Exception) {
                reject(promise, classify(error, "CHAT_FILE_OPEN_FAILED"))
            }
        }
    }

    @ReactMethod
    fun preparePreviewFile(
        source: String,
        name: String?,
        mimeType: String?,
        authorization: String?,
        promise: Promise
    ) {
        executor.execute {
            try {
                val displayName = normalizedName(name, mimeType, source)
                requireSupportedExtension(displayName.extensionOf())
                // Previews use the larger MAX_PREVIEW_BYTES cap and forward the authorization
                // value as a request header for remote downloads.
                val file = materializeForOpen(source, displayName, authorization, maxBytes = MAX_PREVIEW_BYTES)
                // Refreshing the timestamp keeps cleanupOldCacheFiles from deleting a file that
                // was just used.
                file.setLastModified(System.currentTimeMillis())
                promise.resolve(
                    Arguments.createMap().apply {
                        putString("uri", Uri.fromFile(file).toString())
                        putString("path", file.absolutePath)
                        putDouble("size", file.length().toDouble())
                    }
                )
            } catch (error: Exception) {
                reject(promise, classify(error, "CHAT_FILE_OPEN_FAILED"))
            }
        }
    }

    @ReactMethod
    fun saveFile(
        source: String,
        name: String?,
        mimeType: String?,
        requestId: String,
        promise: Promise
    ) {
        executor.execute {
            try {
                val displayName = normalizedName(name, mimeType, source)
                requireSupportedExtension(displayName.extensionOf())
                // API 29 and above write through MediaStore Downloads; older releases write the
                // file directly and need the storage permission.
                val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // requestId tags the progress events emitted while the file is copied.
                    saveWithMediaStore(source, displayName, mimeType, requestId)
                } else {
                    saveLegacy(source, displayName, mimeType, requestId)
                }
                promise.resolve(result)
            } catch (error: Exception) {
                reject(promise, classify(error, "CHAT_FILE_DOWNLOAD_FAILED"))
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes belong to other modules and are left alone.
        if (requestCode != REQUEST_PICK_FILE) {
            return
        }

        // The promise is taken and cleared before anything else, so it settles only once and a new
        // pickFile is not blocked by this one.
        val promise = pendingPickPromise
        pendingPickPromise = null
        if (promise == null) {
            return
        }

        val uri = data?.data
        // Both a cancelled picker and a result without a URI reject as CHAT_FILE_CANCELLED.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.reject("CHAT_FILE_CANCELLED", "File selection was cancelled")
            return
        }

        // Copying can take a while for large files, so it runs on the executor instead of the
        // thread that delivered the result.
        executor.execute {
            try {
                promise.resolve(copyPickedFile(uri))
            } catch (error: Exception) {
                reject(promise, classify(error, "CHAT_FILE_PICK_FAILED"))
            }
        }
    }

    /**
     * Picker results arrive through onActivityResult, so new intents need no handling.
     */
    override fun onNewIntent(intent: Intent) = Unit

    /**
     * JavaScript's NativeEventEmitter calls these two methods. Progress events are emitted whether
     * or not any listener is registered.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit

    /**
     * An open pick is rejected here so that the JavaScript caller does not wait forever after the
     * module is torn down.
     */
    override fun invalidate() {
        reactContext.removeActivityEventListener(this)
        pendingPickPromise?.reject("CHAT_FILE_PICK_FAILED", "The file picker was closed")
        pendingPickPromise = null
        super.invalidate()
    }

    /**
     * Copies a picked document into the outgoing cache folder and describes the copy for
     * JavaScript. The returned URI lies under the cache root, so openFile and saveFile accept it
     * later.
     */
    private fun copyPickedFile(sourceUri: Uri): WritableMap {
        val resolver = reactContext.contentResolver
        // The name comes from the provider's DISPLAY_NAME column if present, otherwise from the
        // URI's last path segment, otherwise from a fixed default.
        val rawName = queryDisplayName(resolver, sourceUri)
            ?: sourceUri.lastPathSegment?.substringAfterLast('/')
            ?: "qchat_file"
        // getType may return null. In that case normalizedName leaves the name's own extension, if
        // any, to decide support.
        val mimeType = resolver.getType(sourceUri)
        // rawName is also passed as the source, so the fallback name is the same string.
        val displayName = normalizedName(rawName, mimeType, rawName)
        val extension = displayName.extensionOf()
        requireSupportedExtension(extension)

        // The size is 0 when the provider does not report one. The 50 MiB cap is then enforced
        // only while streaming, inside copyLimited.
        val size = queryFileSize(resolver, sourceUri)
        if (size > MAX_FILE_BYTES) {
            throw tooLargeException()
        }

        val outgoingDirectory = File(reactContext.cacheDir, "$CACHE_ROOT/outgoing")
        if (!outgoingDirectory.exists() && !outgoingDirectory.mkdirs()) {
            throw ChatFileException("CHAT_FILE_STORAGE", "Unable to prepare local file storage")
        }

        // A millisecond timestamp and a 32-hex-character UUID prefix keep picks with the same name
        // apart. The display name stays last so its extension survives, as in "<millis>_<32
        // hex>_notes.txt".
        val destination = File(
            outgoingDirectory,
            "${System.currentTimeMillis()}_${UUID.randomUUID().toString().replace("-", "")}_$displayName"
        )
        try {
            val input = resolver.openInputStream(sourceUri)
                ?: throw ChatFileException("CHAT_FILE_SOURCE_UNAVAILABLE", "Unable to read the selected file")
            // An empty requestId turns progress events off. The reported size serves as the
            // declared length, and 0 means unknown.
            val copied = input.use { source ->
                destination.outputStream().use { output -> copyLimited(source, output, size, "") }
            }
            // Zero-byte documents are rejected even when the copy itself succeeded.
            if (copied <= 0L) {
                throw ChatFileException("CHAT_FILE_SOURCE_UNAVAILABLE", "The selected file is empty")
            }
            // name and file_name, and size and file_size, carry the same values under two key
            // spellings.
            return Arguments.createMap().apply {
                val uri = Uri.fromFile(destination).toString()
                val resolvedMimeType = resolveMimeType(displayName, mimeType)
                putString("uri", uri)
                putString("name", displayName)
                putString("file_name", displayName)
                putDouble("size", copied.toDouble())
                putDouble("file_size", copied.toDouble())
                putString("mime_type", resolvedMimeType)
                putString("extension", extension)
            }
        } catch (error: Exception) {
            // Removes a partial or empty copy before rethrowing, so no stray file stays in the
            // outgoing folder.
            destination.delete()
            throw error
        }
    }

    private fun materializeForOpen(
        source: String,
        displayName: String,
        authorization: String? = null,
        maxBytes: Long = MAX_FILE_BYTES
    ): File {
        val sourceUri = Uri.parse(source)
        // The scheme is lowercased, so "HTTPS" also takes the download path. content: URIs and
        // scheme-less strings are rejected.
        return when (sourceUri.scheme?.lowercase(Locale.US)) {
            "http", "https" -> downloadRemoteFile(source, displayName, authorization, maxBytes)
            "file" -> validatedLocalFile(sourceUri).also { requireNonEmpty(it, maxBytes) }
            else -> throw ChatFileException(
                "CHAT_FILE_SOURCE_UNAVAILABLE",
                "The file address is unavailable"
            )
        }
    }

    private fun downloadRemoteFile(
        source: String,
        displayName: String,
        authorization: String?,
        maxBytes: Long
    ): File {
        // Downloads are cached per source and credentials pair.
        val cacheKey = sha256("$source\n${authorization.orEmpty()}").take(24)
        val directory = File(reactContext.cacheDir, "$CACHE_ROOT/preview/$cacheKey")
        if (!directory.exists() && !directory.mkdirs()) {
            throw ChatFileException("CHAT_FILE_STORAGE", "Unable to prepare file preview storage")
        }
        // A non-empty file already in the key folder is reused without any network access, and its
        // timestamp is refreshed so cleanup keeps it.
        val target = File(directory, displayName)
        if (target.isFile && target.length() > 0L) {
            target.setLastModified(System.currentTimeMillis())
            return target
        }

        // Bytes go to a hidden, uniquely named .part file, so the cache check above never sees a
        // half-written target.
        val temporary = File(directory, ".$displayName.${UUID.randomUUID()}.part")
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            // Connect waits up to 15 s and each read up to 60 s. A timeout raises
            // SocketTimeoutException, which classify maps to CHAT_FILE_NETWORK.
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "Qchat-Android")
            // The header is sent only when the trimmed value is not blank.
            authorization?.trim()?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", it)
            }
        }

        try {
            connection.connect()
            val status = connection.responseCode
            // Statuses 401, 403, 404 and 410 mean the file cannot be had and map to
            // CHAT_FILE_SOURCE_UNAVAILABLE. Any other non-2xx status, such as 500 or 503, maps to
            // CHAT_FILE_NETWORK.
            if (status !in 200..299) {
                throw ChatFileException(
                    if (status == 401 || status == 410 || status == 403 || status == 404) {
                        "CHAT_FILE_SOURCE_UNAVAILABLE"
                    } else {
                        "CHAT_FILE_NETWORK"
                    },
                    "The file server returned HTTP $status"
                )
            }
            // contentLengthLong is -1 when the server sends no length. The early check then
            // passes, and only the streamed byte count is capped.
            val total = connection.contentLengthLong
            if (total > maxBytes) {
                throw tooLargeException()
            }
            val copied = connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    copyLimited(input, output, total, "", maxBytes)
                }
            }
            if (copied <= 0L) {
                throw ChatFileException(
                    "CHAT_FILE_SOURCE_UNAVAILABLE",
                    "The downloaded file is empty"
                )
            }
            // A concurrent download may already have produced the target file.
            if (!temporary.renameTo(target)) {
                // A failed rename is accepted only when another task has already left a non-empty
                // target. This task's own temporary file is then discarded.
                if (!target.isFile || target.length() <= 0L) {
                    throw ChatFileException(
                        "CHAT_FILE_STORAGE",
                        "Unable to finish preparing the file preview"
                    )
                }
                temporary.delete()
            }
            target.setReadable(true, false)
            target.setWritable(false, false)
            target.setLastModified(System.currentTimeMillis())
            return target
        } catch (error: Exception) {
            // The .part file is removed on any failure, and the finally block disconnects on every
            // path.
            temporary.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    private fun saveWithMediaStore(
        source: String,
        displayName: String,
        mimeType: String?,
        requestId: String
    ): WritableMap {
        // Files are saved under an app subfolder of the public Downloads directory.
        val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/Qchat"
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val resolver = reactContext.contentResolver
        // An item with the same name in the same folder is returned as it stands, with written and
        // total reported as 0, and nothing is copied.
        val existing = findExisting(collection, displayName, relativePath)
        if (existing != null) {
            return Arguments.createMap().apply {
                putString("uri", existing.toString())
                putBoolean("alreadyExists", true)
                putString("directory", relativePath)
                putString("displayName", displayName)
                putDouble("written", 0.0)
                putDouble("total", 0.0)
            }
        }

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, displayName)
            put(MediaStore.Downloads.MIME_TYPE, resolveMimeType(displayName, mimeType))
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            // IS_PENDING set to 1 hides the item from other apps until the copy finishes and the
            // flag is cleared below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw ChatFileException("CHAT_FILE_STORAGE", "Unable to create a Download item")

        try {
            val output = resolver.openOutputStream(uri, "w")
                ?: throw ChatFileException("CHAT_FILE_STORAGE", "Unable to open the Download item")
            var total = 0L
            // The output is opened first and closed last, so the source stream and any connection
            // behind it are released before the output closes.
            val copied = output.use { stream ->
                openSource(source).use { input ->
                    ensureStorageAvailable(input.length)
                    // total is captured outside the lambda so that the result map can report it.
                    total = input.length
                    copyLimited(input.input, stream, input.length, requestId)
                }
            }

            // Clearing IS_PENDING publishes the finished item.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)

            return Arguments.createMap().apply {
                putString("uri", uri.toString())
                putBoolean("alreadyExists", false)
                putString("directory", relativePath)
                putString("displayName", displayName)
                putDouble("written", copied.toDouble())
                // When the source gave no length, total falls back to the number of bytes copied.
                putDouble("total", if (total > 0L) total.toDouble() else copied.toDouble())
            }
        } catch (error: Exception) {
            // Deletes the half-written MediaStore row so that a failed save leaves no pending item
            // behind.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun saveLegacy(
        source: String,
        displayName: String,
        mimeType: String?,
        requestId: String
    ): WritableMap {
        // The permission is only checked here, not requested, so the JavaScript side must obtain
        // it before calling saveFile.
        if (ContextCompat.checkSelfPermission(
                reactContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw ChatFileException(
                "CHAT_FILE_PERMISSION",
                "Storage permission is required to save this file"
            )
        }

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val directory = File(downloads, "Qchat")
        if (!directory.exists() && !directory.mkdirs()) {
            throw ChatFileException("CHAT_FILE_STORAGE", "Unable to create the Download directory")
        }

        val destination = File(directory, displayName)
        // A non-empty file with the same name counts as already saved; written and total both
        // report its current length.
        if (destination.isFile && destination.length() > 0L) {
            return Arguments.createMap().apply {
                putString("uri", Uri.fromFile(destination).toString())
                putBoolean("alreadyExists", true)
                putString("directory", "${downloads.name}/Qchat")
                putString("displayName", displayName)
                putDouble("written", destination.length().toDouble())
                putDouble("total", destination.length().toDouble())
            }
        }

        // The temporary file sits in the destination folder, so renameTo stays on one filesystem.
        // The nanoTime suffix separates concurrent saves of the same name.
        val temporary = File(directory, ".$displayName.${System.nanoTime()}.tmp")
        try {
            val result = FileOutputStream(temporary).use { output ->
                openSource(source).use { input ->
                    ensureStorageAvailable(input.length)
                    val copied = copyLimited(input.input, output, input.length, requestId)
                    // The pair carries both the copied count and the declared length out of the
                    // use blocks.
                    copied to input.length
                }
            }

            // A failed rename falls into the catch below, which removes the temporary file.
            if (!temporary.renameTo(destination)) {
                throw ChatFileException("CHAT_FILE_STORAGE", "Unable to finish saving the file")
            }
            // The scan makes the new file visible to other apps. Its callback is null, so the scan
            // is not awaited.
            MediaScannerConnection.scanFile(
                reactContext,
                arrayOf(destination.absolutePath),
                arrayOf(resolveMimeType(displayName, mimeType)),
                null
            )

            val (copied, total) = result
            return Arguments.createMap().apply {
                putString("uri", Uri.fromFile(destination).toString())
                putBoolean("alreadyExists", false)
                putString("directory", "${downloads.name}/Qchat")
                putString("displayName", displayName)
                putDouble("written", copied.toDouble())
                putDouble("total", if (total > 0L) total.toDouble() else copied.toDouble())
            }
        } catch (error: Throwable) {
            if (temporary.exists()) {
                temporary.delete()
            }
            throw error
        }
    }

    /**
     * Opens a save source as a stream together with its declared length. Local files face the same
     * cache-root and non-empty checks used for opening.
     */
    private fun openSource(source: String): OpenedSource {
        val sourceUri = Uri.parse(source)
        return when (sourceUri.scheme?.lowercase(Locale.US)) {
            "http", "https" -> openRemoteSource(source)
            "file" -> {
                val file = validatedLocalFile(sourceUri)
                requireNonEmpty(file)
                OpenedSource(file.inputStream(), file.length())
            }
            else -> throw ChatFileException(
                "CHAT_FILE_SOURCE_UNAVAILABLE",
                "The file address is unavailable"
            )
        }
    }

    private fun openRemoteSource(source: String): OpenedSource {
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 60_000
            // Only the User-Agent header is set on this request.
            setRequestProperty("User-Agent", "Qchat-Android")
        }
        // The connection is disconnected on every failure up to this point. After success, the
        // returned stream owns it.
        val status = try {
            connection.connect()
            connection.responseCode
        } catch (error: Exception) {
            connection.disconnect()
            throw error
        }
        if (status !in 200..299) {
            connection.disconnect()
            throw ChatFileException(
                if (status == 401 || status == 410 || status == 403 || status == 404) {
                    "CHAT_FILE_SOURCE_UNAVAILABLE"
                } else {
                    "CHAT_FILE_NETWORK"
                },
                "The file server returned HTTP $status"
            )
        }
        // A declared length over 50 MiB fails before any bytes are read; an unknown length of -1
        // passes to the streaming cap.
        if (connection.contentLengthLong > MAX_FILE_BYTES) {
            connection.disconnect()
            throw tooLargeException()
        }
        // Closing the stream also releases the connection.
        val input = object : FilterInputStream(connection.inputStream) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    connection.disconnect()
                }
            }
        }
        // length is -1 when the server sends no length, and callers treat any value of 0 or less
        // as unknown.
        return OpenedSource(
            input = input,
            length = connection.contentLengthLong
        )
    }

    // Only files inside the module's own cache directory may be opened.
    private fun validatedLocalFile(uri: Uri): File {
        // Canonical paths resolve ".." and symbolic links, so a path that climbs out of the cache
        // root fails the prefix test.
        val root = File(reactContext.cacheDir, CACHE_ROOT).canonicalFile
        val file = File(uri.path.orEmpty()).canonicalFile
        // Appending the separator rejects the root itself and any sibling whose name merely starts
        // with the root's name, such as "chat_files_old".
        if (!file.path.startsWith("${root.path}${File.separator}")) {
            throw ChatFileException(
                "CHAT_FILE_INVALID_PATH",
                "The local file path is not owned by Qchat"
            )
        }
        return file
    }

    private fun requireNonEmpty(file: File, maxBytes: Long = MAX_FILE_BYTES) {
        // A missing path, a directory and a zero-length file all count as unavailable.
        if (!file.isFile || file.length() <= 0L) {
            throw ChatFileException("CHAT_FILE_SOURCE_UNAVAILABLE", "The file is missing or empty")
        }
        if (file.length() > maxBytes) {
            throw tooLargeException()
        }
    }

    // Honors a byte order mark, then tries strict UTF-8 and falls back to GB18030.
    private fun decodeTextFile(file: File): String {
        // The whole file is read at once; readTextFile has already limited it to 8 MiB.
        val bytes = file.inputStream().use { it.readBytes() }

        // A UTF-8 byte order mark is skipped by decoding from offset 3.
        if (
            bytes.size >= 3 &&
            bytes[0].unsignedByte() == 0xEF &&
            bytes[1].unsignedByte() == 0xBB &&
            bytes[2].unsignedByte() == 0xBF
        ) {
            return decodeBytes(bytes, Charsets.UTF_8, 3)
        }

        // FF FE selects UTF-16LE and FE FF selects UTF-16BE; both skip the two-byte mark.
        if (
            bytes.size >= 2 &&
            bytes[0].unsignedByte() == 0xFF &&
            bytes[1].unsignedByte() == 0xFE
        ) {
            return decodeBytes(bytes, Charsets.UTF_16LE, 2)
        }

        if (
            bytes.size >= 2 &&
            bytes[0].unsignedByte() == 0xFE &&
            bytes[1].unsignedByte() == 0xFF
        ) {
            return decodeBytes(bytes, Charsets.UTF_16BE, 2)
        }

        // The strict decoder throws on the first invalid sequence. A file that is mostly UTF-8 but
        // holds one bad byte is therefore decoded entirely as GB18030.
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            decodeBytes(bytes, Charset.forName("GB18030"), 0)
        }
    }

    /**
     * Decodes leniently: malformed or unmappable input becomes the replacement character instead
     * of throwing. offset skips a byte order mark.
     */
    private fun decodeBytes(
        bytes: ByteArray,
        charset: Charset,
        offset: Int
    ): String {
        return charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(bytes, offset, bytes.size - offset))
            .toString()
    }

    // Progress is reported every 2 percent, or every 512 KiB when the length is unknown.
    private fun copyLimited(
        input: InputStream,
        output: OutputStream,
        declaredLength: Long,
        requestId: String,
        maxBytes: Long = MAX_FILE_BYTES
    ): Long {
        // A known oversized length fails before a single byte is written; -1 or 0 passes.
        if (declaredLength > maxBytes) {
            throw tooLargeException()
        }

        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        var lastReported = -1
        var bytesSinceReport = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) {
                break
            }
            copied += count
            // The running total is checked before writing, so the output never receives more than
            // maxBytes bytes.
            if (copied > maxBytes) {
                throw tooLargeException()
            }
            output.write(buffer, 0, count)

            // For example, 3 MiB copied of 10 MiB declared gives 30. The value is clamped to 100
            // if the server sends more than it declared, and it is -1 when the length is unknown.
            val percent = if (declaredLength > 0L) {
                ((copied * 100L) / declaredLength).toInt().coerceIn(0, 100)
            } else {
                -1
            }
            val shouldReport = if (percent >= 0) {
                // lastReported starts at -1, so the first event fires at 1 percent and then every
                // 2 points, such as 1, 3, 5, plus a report at 100.
                percent >= lastReported + 2 || percent == 100
            } else {
                // Without a length, events fire after each 512 KiB has been copied, with percent
                // set to -1.
                bytesSinceReport += count
                if (bytesSinceReport >= 512 * 1024) {
                    bytesSinceReport = 0L
                    true
                } else {
                    false
                }
            }
            if (requestId.isNotBlank() && shouldReport) {
                // In unknown-length mode this stores -1, which the byte-count branch never reads.
                lastReported = percent
                emitProgress(requestId, percent, copied, declaredLength)
            }
        }
        output.flush()
        // A final 100 percent event always follows. Its total equals the bytes copied when the
        // length was unknown, so JavaScript sees completion even after an earlier report of 98.
        if (requestId.isNotBlank()) {
            emitProgress(
                requestId,
                100,
                copied,
                if (declaredLength > 0L) declaredLength else copied
            )
        }
        return copied
    }

    private fun findExisting(collection: Uri, displayName: String, relativePath: String): Uri? {
        val projection = arrayOf(MediaStore.Downloads._ID)
        // Matches the name and the relative path. The path argument gets a trailing slash
        // appended, and the first row's _ID is joined onto the collection URI to form the item
        // URI.
        val selection = "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?"
        val arguments = arrayOf(displayName, "$relativePath/")
        reactContext.contentResolver.query(collection, projection, selection, arguments, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return Uri.withAppendedPath(collection, cursor.getLong(0).toString())
            }
        }
        return null
    }

    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        // Returns null when the query yields no cursor or no row.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0)
            }
        }
        return null
    }

    private fun queryFileSize(resolver: ContentResolver, uri: Uri): Long {
        // Returns 0 when there is no row or the SIZE column is null; callers treat 0 as unknown.
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0)
            }
        }
        return 0L
    }

    private fun normalizedName(rawName: String?, mimeType: String?, source: String): String {
        val fallback = source.substringBefore('?').substringAfterLast('/').ifBlank { "qchat_file" }
        // Control characters and the characters / \ : * ? " < > | are removed, then the name is
        // trimmed and cut to 180 characters.
        val stripped = (rawName ?: fallback).trim().filterNot { character ->
            character.code < 32 || character in "/\\:*?\"<>|"
        }.trim().take(180).ifBlank { "qchat_file" }
        val extension = extensionForMime(mimeType)
        // An extension taken from the MIME type is added only when the name has none. For example,
        // "report" with application/pdf becomes "report.pdf", while "notes.txt" stays unchanged.
        return if (stripped.extensionOf().isBlank() && extension.isNotBlank()) {
            "$stripped.$extension"
        } else {
            stripped
        }
    }

    private fun requireSupportedExtension(extension: String) {
        // The comparison ignores case, so "PDF" is accepted like "pdf".
        if (extension.lowercase(Locale.US) !in SUPPORTED_EXTENSIONS) {
            throw ChatFileException("CHAT_FILE_UNSUPPORTED", "This file format is not supported")
        }
    }

    private fun String.extensionOf(): String {
        // The query string is dropped first, so "a.json?v=2" gives "json".
        val clean = substringBefore('?')
        val dot = clean.lastIndexOf('.')
        // A name with no dot, or one ending in a dot such as "notes.", has no extension.
        // "a.tar.GZ" gives "gz".
        return if (dot < 0 || dot == clean.lastIndex) {
            ""
        } else {
            clean.substring(dot + 1).lowercase(Locale.US)
        }
    }

    private fun resolveMimeType(name: String, preferred: String?): String {
        val extension = name.extensionOf()
        // The module's own table wins, then the platform map, then the caller's value. So
        // "notes.txt" sent as application/pdf still resolves to text/plain.
        MIME_BY_EXTENSION[extension]?.let { return it }
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { return it }
        preferred?.trim()?.takeIf { it.isNotBlank() && it != "*/*" }?.let { return it }
        return "application/octet-stream"
    }

    private fun extensionForMime(mimeType: String?): String {
        val clean = mimeType?.lowercase(Locale.US)?.trim() ?: return ""
        // The reverse lookup takes the first matching entry in declaration order, so "text/plain"
        // maps to "txt" and not "log".
        MIME_BY_EXTENSION.entries.firstOrNull { it.value == clean }?.key?.let { return it }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(clean)?.lowercase(Locale.US).orEmpty()
    }

    private fun ensureStorageAvailable(requiredBytes: Long) {
        if (requiredBytes <= 0L) {
            return
        }
        // Requires the declared length plus 4 MiB of headroom on external storage; a 10 MiB file
        // needs at least 14 MiB free.
        val available = StatFs(Environment.getExternalStorageDirectory().absolutePath).availableBytes
        if (available < requiredBytes + 4L * 1024L * 1024L) {
            throw ChatFileException("CHAT_FILE_STORAGE", "There is not enough storage space")
        }
    }

    private fun emitProgress(requestId: String, percent: Int, written: Long, total: Long) {
        val payload = Arguments.createMap().apply {
            putString("requestId", requestId)
            putInt("percent", percent)
            putDouble("written", written.toDouble())
            putDouble("total", total.toDouble())
        }
        // JavaScript subscribes to ChatFileSaveProgress and tells saves apart by requestId.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("ChatFileSaveProgress", payload)
    }

    private fun reject(promise: Promise, error: ChatFileException) {
        // The exception's code becomes the promise's error code.
        promise.reject(error.code, error.message, error)
    }

    private fun classify(error: Exception, fallbackCode: String): ChatFileException {
        // The order matters: the three network exceptions are IOExceptions, so they must come
        // before the IOException branch. An UnknownHostException thus yields CHAT_FILE_NETWORK and
        // not CHAT_FILE_DOWNLOAD_FAILED.
        return when (error) {
            is ChatFileException -> error
            is ActivityNotFoundException -> ChatFileException(
                "CHAT_FILE_NO_VIEWER",
                "No application can open this file",
                error
            )
            is SecurityException -> ChatFileException(
                "CHAT_FILE_PERMISSION",
                "Permission was denied",
                error
            )
            is SocketTimeoutException, is UnknownHostException, is ConnectException -> {
                ChatFileException(
                    "CHAT_FILE_NETWORK",
                    "The network request failed",
                    error
                )
            }
            is IOException -> ChatFileException(
                "CHAT_FILE_DOWNLOAD_FAILED",
                "Unable to read or save the file",
                error
            )
            else -> ChatFileException(fallbackCode, error.message ?: "Unable to process the file", error)
        }
    }

    private fun tooLargeException(): ChatFileException {
        // Builds the CHAT_FILE_TOO_LARGE error used by the byte-limit checks.
        return ChatFileException(
            "CHAT_FILE_TOO_LARGE",
            "Files cannot be larger than 50 MB"
        )
    }

    private fun sha256(value: String): String {
        // Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    // Removes cached files older than seven days.
    private fun cleanupOldCacheFiles() {
        // runCatching swallows any error, so a failed cleanup never stops the module from being
        // constructed.
        runCatching {
            val root = File(reactContext.cacheDir, CACHE_ROOT)
            // Seven days is 604,800,000 ms. Files in use get fresh timestamps and survive, and
            // emptied folders are left in place.
            val cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
            root.walkBottomUp().forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Masks off the sign, so the byte -17 becomes 239, which is 0xEF.
     */
    private fun Byte.unsignedByte(): Int = toInt() and 0xFF

    /**
     * Pairs a stream with its declared length. Closing it closes the stream, which for remote
     * sources also disconnects.
     */
    private data class OpenedSource(
        val input: InputStream,
        val length: Long
    ) : AutoCloseable {
        override fun close() {
            input.close()
        }
    }

    companion object {
        /**
         * The request code that onActivityResult matches.
         */
        private const val REQUEST_PICK_FILE = 24071
        private const val CACHE_ROOT = "chat_files"
        /**
         * 52,428,800 bytes, the default cap for picks, opens and saves.
         */
        private const val MAX_FILE_BYTES = 50 * 1024 * 1024L
        /**
         * 8,388,608 bytes, the largest text file readTextFile decodes.
         */
        private const val MAX_TEXT_PREVIEW_BYTES = 8 * 1024 * 1024L
        /**
         * 268,435,456 bytes, the cap for preparePreviewFile only.
         */
        private const val MAX_PREVIEW_BYTES = 256 * 1024 * 1024L
        /**
         * Because it lives in the companion object, the pool is shared by every module instance:
         * three tasks run at once and the rest queue.
         */
        private val executor = Executors.newFixedThreadPool(3)

        /**
         * Every entry point rejects names whose extension is not in this set.
         */
        private val SUPPORTED_EXTENSIONS = setOf(
            "txt", "md", "csv", "json", "xml", "log", "pdf",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "rtf", "odt", "ods", "odp", "zip"
        )

        private val TEXT_EXTENSIONS = setOf(
            "txt", "md", "csv", "json", "xml", "log"
        )

        /**
         * Filters what the picker offers. A picked document's name is still checked against
         * SUPPORTED_EXTENSIONS after it is copied.
         */
        private val FILE_MIME_TYPES = arrayOf(
            "text/*",
            "application/json",
            "application/xml",
            "application/octet-stream",
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/rtf",
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation",
            "application/zip"
        )

        /**
         * Entries are looked up before the platform MimeTypeMap. Their order also decides reverse
         * lookups in extensionForMime.
         */
        private val MIME_BY_EXTENSION = mapOf(
            "txt" to "text/plain",
            "md" to "text/markdown",
            "csv" to "text/csv",
            "json" to "application/json",
            "xml" to "application/xml",
            "log" to "text/plain",
            "pdf" to "application/pdf",
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "rtf" to "application/rtf",
            "odt" to "application/vnd.oasis.opendocument.text",
            "ods" to "application/vnd.oasis.opendocument.spreadsheet",
            "odp" to "application/vnd.oasis.opendocument.presentation",
            "zip" to "application/zip"
        )
    }
}
