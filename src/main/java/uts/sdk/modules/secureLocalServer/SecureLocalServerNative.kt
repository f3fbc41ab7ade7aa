/*
 * Serves static files over HTTP on the loopback address for any number of app ids, each mounted
 * under its own first URL path segment. A mount serves files either from a directory on disk or
 * from an in-memory map of zip entries. That map is read from a package file, Base64-decoded when
 * the file looks like Base64 text, then XOR-decoded with the password. All mounts share one
 * ServerSocket: startServerNative binds it on the first mount, and stopServerNative or
 * stopAllServersNative closes it once no mounts remain. An accept thread hands each connection to
 * its own thread, which answers one GET request and then closes the connection.
 */
package uts.sdk.modules.secureLocalServer

import android.util.Base64
import io.dcloud.uts.console
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

object SecureLocalServerNative {
	/**
	 * Used both as the bind address and in the returned URLs, so the server is reachable only from
	 * this device.
	 */
	private const val HOST = "127.0.0.1"
	/**
	 * A second path segment equal to this routes the request to the mount's audioRoot on disk,
	 * even when the mount has a package.
	 */
	private const val AUDIO_SEGMENT = "__audio__"

	/**
	 * On failure the URLs are empty and port is 0; message holds the reason, which is empty if the
	 * exception had no message.
	 */
	data class StartResult(
		val baseUrl: String,
		val entryUrl: String,
		val port: Int,
		val message: String,
	)

	/**
	 * Per app id; an empty packageEntries map means non-audio requests are served from rootDir.
	 */
	private data class MountInfo(
		val rootDir: String,
		val pkgPath: String,
		val password: String,
		val entry: String,
		val audioRoot: String,
		val packageEntries: ConcurrentHashMap<String, ByteArray>,
	)

	private data class FileResponse(
		val statusCode: Int,
		val contentType: String,
		val body: ByteArray,
	)

	/**
	 * Keyed by the trimmed app id and read by client threads during request handling, so a
	 * concurrent map is used.
	 */
	private val mounts = ConcurrentHashMap<String, MountInfo>()

	private var serverSocket: ServerSocket? = null
	private var currentPort: Int = 0
	private var acceptThread: Thread? = null

	@Synchronized
	fun startServerNative(
		appId: String,
		rootDir: String,
		pkgPath: String,
		password: String,
		entry: String,
		audioRoot: String,
		preferredPort: Int,
	): StartResult {
		// Paths are normalized before use, e.g. entry "/./sub/../index.html" becomes
		// "sub/index.html", because "." and ".." segments are dropped rather than resolved.
		val safeAppId = appId.trim()
		val normalizedRootDir = normalizeDir(rootDir)
		val normalizedPkgPath = pkgPath.trim()
		val normalizedEntry = normalizeRelativePath(entry).ifEmpty { "index.html" }
		val normalizedAudioRoot = normalizeDir(audioRoot)

		// Needs an app id plus at least one of rootDir or pkgPath.
		if (safeAppId.isEmpty() || (normalizedRootDir.isEmpty() && normalizedPkgPath.isEmpty())) {
			return StartResult(baseUrl = "", entryUrl = "", port = 0, message = "缺少本地服务必要参数")
		}

		// The whole package is loaded before mounting, so a load failure returns early and leaves
		// mounts unchanged.
		var packageEntries = ConcurrentHashMap<String, ByteArray>()
		if (normalizedPkgPath.isNotEmpty()) {
			try {
				packageEntries = loadPackageEntries(normalizedPkgPath, password)
			} catch (error: Throwable) {
				return StartResult(
					baseUrl = "",
					entryUrl = "",
					port = 0,
					message = error.message ?: "",
				)
			}
		}

		// Mounting an existing app id replaces its previous mount.
		mounts[safeAppId] = MountInfo(
			rootDir = normalizedRootDir,
			pkgPath = normalizedPkgPath,
			password = password,
			entry = normalizedEntry,
			audioRoot = normalizedAudioRoot,
			packageEntries = packageEntries,
		)

		// If the server cannot start, the mount just added is removed, so a failed start leaves no
		// mount behind.
		val startMessage = ensureServerStarted(preferredPort)
		if (startMessage.isNotEmpty()) {
			mounts.remove(safeAppId)
			return StartResult(baseUrl = "", entryUrl = "", port = 0, message = startMessage)
		}

		// Uses the port that was actually bound, which may differ from preferredPort: a busy port
		// moves to the next one, and a running server keeps its port.
		val baseUrl = "http://$HOST:$currentPort"
		val entryUrl = "$baseUrl/$safeAppId/$normalizedEntry"
		return StartResult(baseUrl = baseUrl, entryUrl = entryUrl, port = currentPort, message = "")
	}

	@Synchronized
	fun stopServerNative(appId: String): Boolean {
		val removed = mounts.remove(appId.trim()) != null
		if (mounts.isEmpty()) {
			closeServerLocked()
		}
		return removed
	}

	@Synchronized
	fun stopAllServersNative() {
		mounts.clear()
		closeServerLocked()
	}

	@Synchronized
	private fun ensureServerStarted(preferredPort: Int): String {
		// An open socket is reused as is, and preferredPort is ignored.
		if (serverSocket != null && currentPort > 0 && !(serverSocket?.isClosed ?: true)) {
			return ""
		}
		val startPort = if (preferredPort > 0) preferredPort else 8686
		var lastMessage = "本地服务启动失败"
		// Tries 21 consecutive ports, e.g. 8686 through 8706, and returns the last bind error if
		// all of them fail.
		for (step in 0..20) {
			val port = startPort + step
			var opened: ServerSocket? = null
			try {
				val socket = ServerSocket()
				opened = socket
				socket.reuseAddress = true
				socket.bind(InetSocketAddress(InetAddress.getByName(HOST), port))
				serverSocket = socket
				currentPort = port
				acceptThread = thread(isDaemon = true, name = "secure-local-server-$port") {
					acceptLoop(socket)
				}
				console.log("secure-local-server android started", port)
				return ""
			} catch (error: Throwable) {
				// Closes a socket that was created but failed to bind, so it is not left open.
				opened?.close()
				lastMessage = error.message ?: ""
			}
		}
		return lastMessage
	}

	private fun acceptLoop(socket: ServerSocket) {
		// Closing the socket in closeServerLocked makes accept throw, which ends the loop; other
		// accept errors are ignored and the loop keeps accepting.
		while (!socket.isClosed) {
			try {
				val client = socket.accept()
				thread(isDaemon = true) {
					handleClient(client)
				}
			} catch (_: Throwable) {
				if (socket.isClosed) {
					break
				}
			}
		}
	}

	private fun handleClient(client: Socket) {
		try {
			// A read that waits more than 5 s throws, and the catch below then tries to send a 500
			// response.
			client.soTimeout = 5000
			val reader = BufferedReader(InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))
			val requestLine = reader.readLine() ?: ""
			if (requestLine.isEmpty()) {
				writeTextResponse(client.getOutputStream(), 400, "Bad Request")
				return
			}

			// Header lines are read up to the blank line and discarded; a request body is never
			// read.
			var line = reader.readLine()
			while (line != null && line.isNotEmpty()) {
				line = reader.readLine()
			}

			// "GET /demo/index.html HTTP/1.1" splits into method "GET" and path
			// "/demo/index.html"; any other method gets 405.
			val requestParts = requestLine.split(" ")
			if (requestParts.size < 2 || requestParts[0] != "GET") {
				writeTextResponse(client.getOutputStream(), 405, "Method Not Allowed")
				return
			}

			val response = resolveResponse(parsePath(requestParts[1]))
			writeBinaryResponse(
				client.getOutputStream(),
				response.statusCode,
				response.contentType,
				response.body,
			)
		} catch (error: Throwable) {
			// The error is reported as a 500 response when the stream is still writable; a failure
			// while writing it is ignored.
			try {
				writeTextResponse(client.getOutputStream(), 500, error.message ?: "Internal Server Error")
			} catch (_: Throwable) {
			}
		} finally {
			try {
				client.close()
			} catch (_: Throwable) {
			}
		}
	}

	private fun resolveResponse(path: String): FileResponse {
		// "/demo/__audio__/a/b.mp3" gives segments [demo, __audio__, a, b.mp3], which is an audio
		// request for "a/b.mp3" under demo's audioRoot.
		val segments = path.trimStart('/').split('/').filter { it.isNotEmpty() }
		if (segments.isEmpty()) {
			return textResponse(404, "Not Found")
		}

		val appId = segments[0]
		val mount = mounts[appId]
			?: return textResponse(404, "App Not Found")

		val isAudio = segments.size > 1 && segments[1] == AUDIO_SEGMENT
		val requestRelative = if (isAudio) {
			segments.drop(2).joinToString("/")
		} else {
			segments.drop(1).joinToString("/")
		}

		// An empty non-audio path falls back to the mount entry.
		val relativePath = normalizeRelativePath(requestRelative.ifEmpty { if (isAudio) "" else mount.entry })

		// When a package is loaded, non-audio requests come only from memory and rootDir is never
		// consulted; a missing key is a 404.
		if (!isAudio && mount.packageEntries.isNotEmpty()) {
			// relativePath can still be empty after normalization, e.g. "/demo/..", so the entry
			// is used again here.
			val body = mount.packageEntries[relativePath.ifEmpty { mount.entry }]
			if (body != null) {
				val resolvedPath = relativePath.ifEmpty { mount.entry }
				return FileResponse(
					statusCode = 200,
					contentType = guessMimeType(resolvedPath),
					body = maybePatchHtmlResponse(resolvedPath, body),
				)
			}
			return textResponse(404, "File Not Found")
		}

		// The raw relative path is passed on, and resolveFilePath normalizes it; an empty audio
		// path becomes "index.html" under audioRoot.
		val targetFile = if (isAudio) {
			resolveFilePath(mount.audioRoot, requestRelative)
		} else {
			resolveFilePath(mount.rootDir, requestRelative.ifEmpty { mount.entry })
		}

		if (targetFile == null || !targetFile.exists() || !targetFile.isFile) {
			return textResponse(404, "File Not Found")
		}

		val resolvedPath = if (requestRelative.isEmpty()) mount.entry else normalizeRelativePath(requestRelative)
		return FileResponse(
			statusCode = 200,
			contentType = guessMimeType(targetFile.name),
			body = maybePatchHtmlResponse(resolvedPath, targetFile.readBytes()),
		)
	}

	/**
	 * Returns null when baseDir is empty or missing, or when the candidate's canonical path, with
	 * symlinks resolved, lies outside the canonical root.
	 */
	private fun resolveFilePath(baseDir: String, relativePath: String): File? {
		if (baseDir.isEmpty()) {
			return null
		}
		val rootDir = File(baseDir)
		if (!rootDir.exists()) {
			return null
		}
		val normalizedRelativePath = normalizeRelativePath(relativePath).ifEmpty { "index.html" }
		val candidate = File(rootDir, normalizedRelativePath)
		val rootCanonicalPath = rootDir.canonicalFile.path
		val candidateCanonicalPath = candidate.canonicalFile.path
		if (candidateCanonicalPath != rootCanonicalPath && !candidateCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
			return null
		}
		return candidate.canonicalFile
	}

	private fun maybePatchHtmlResponse(entryPath: String, body: ByteArray): ByteArray {
		return body
	}

	private fun parsePath(rawPath: String): String {
		// Query and fragment are cut off before decoding, e.g. "/a/b%20c.js?v=1" becomes "/a/b
		// c.js". URLDecoder also turns '+' into a space, and a malformed escape keeps the
		// undecoded path.
		val path = rawPath.substringBefore('?').substringBefore('#')
		return try {
			URLDecoder.decode(path, "UTF-8")
		} catch (_: Throwable) {
			path
		}
	}

	private fun normalizeRelativePath(path: String): String {
		// Backslashes become slashes, and empty, "." and ".." segments are removed.
		val normalized = path.replace('\\', '/').trim().trimStart('/')
		val parts = normalized.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
		return parts.joinToString("/")
	}

	private fun normalizeDir(path: String): String {
		// Only trailing slashes are removed, e.g. "/data/app/" becomes "/data/app".
		return path.replace('\\', '/').trim().trimEnd('/')
	}

	/**
	 * Each error is thrown as an IllegalArgumentException whose message startServerNative returns
	 * in StartResult.
	 */
	private fun loadPackageEntries(pkgPath: String, password: String): ConcurrentHashMap<String, ByteArray> {
		val pkgFile = File(pkgPath)
		if (!pkgFile.exists() || !pkgFile.isFile) {
			throw IllegalArgumentException("资源包不存在")
		}
		val encryptedBytes = readEncryptedPkgBytes(pkgFile)
		if (encryptedBytes.isEmpty()) {
			throw IllegalArgumentException("资源包为空")
		}
		val zipBytes = xorBytes(encryptedBytes, password)
		val entries = ConcurrentHashMap<String, ByteArray>()
		ZipInputStream(ByteArrayInputStream(zipBytes)).use { zipInputStream ->
			var entry = zipInputStream.nextEntry
			while (entry != null) {
				if (!entry.isDirectory) {
					// Entry names are normalized the same way as request paths so lookups match;
					// if two names normalize alike, the later entry wins.
					val normalized = normalizeRelativePath(entry.name)
					if (normalized.isNotEmpty()) {
						entries[normalized] = zipInputStream.readBytes()
					}
				}
				zipInputStream.closeEntry()
				entry = zipInputStream.nextEntry
			}
		}
		if (entries.isEmpty()) {
			throw IllegalArgumentException("资源包解析失败")
		}
		return entries
	}

	// The package may be stored either as raw bytes or as Base64 text
	private fun readEncryptedPkgBytes(pkgFile: File): ByteArray {
		// Decoding is attempted only when the trimmed text passes looksLikeBase64, and the raw
		// bytes are kept if decoding throws.
		val rawBytes = pkgFile.readBytes()
		if (rawBytes.isEmpty()) return rawBytes
		val asText = try {
			String(rawBytes, StandardCharsets.UTF_8).trim()
		} catch (_: Throwable) {
			""
		}
		if (!looksLikeBase64(asText)) return rawBytes
		return try {
			Base64.decode(asText, Base64.DEFAULT)
		} catch (_: Throwable) {
			rawBytes
		}
	}

	private fun looksLikeBase64(text: String): Boolean {
		// Needs at least 16 characters and, once CR and LF are removed, a length that is a
		// multiple of 4 and only Base64 alphabet characters.
		if (text.isEmpty() || text.length < 16) return false
		val normalized = text.replace("\r", "").replace("\n", "")
		if (normalized.isEmpty() || normalized.length % 4 != 0) return false
		for (char in normalized) {
			val validLetter = char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9'
			if (!validLetter && char != '+' && char != '/' && char != '=') {
				return false
			}
		}
		return true
	}

	// Repeating-key XOR with the UTF-8 bytes of the password
	private fun xorBytes(input: ByteArray, password: String): ByteArray {
		// An empty password returns the input unchanged. Otherwise byte i is XORed with key byte i
		// mod key length, e.g. with key "ab" byte 3 uses 'b'. Applying the same key twice restores
		// the input.
		if (password.isEmpty()) {
			return input
		}
		val keyBytes = password.toByteArray(StandardCharsets.UTF_8)
		return ByteArray(input.size) { index ->
			(input[index].toInt() xor keyBytes[index % keyBytes.size].toInt()).toByte()
		}
	}

	private fun textResponse(statusCode: Int, text: String): FileResponse {
		return FileResponse(
			statusCode = statusCode,
			contentType = "text/plain; charset=utf-8",
			body = text.toByteArray(StandardCharsets.UTF_8),
		)
	}

	private fun writeTextResponse(outputStream: OutputStream, statusCode: Int, text: String) {
		writeBinaryResponse(
			outputStream,
			statusCode,
			"text/plain; charset=utf-8",
			text.toByteArray(StandardCharsets.UTF_8),
		)
	}

	private fun writeBinaryResponse(outputStream: OutputStream, statusCode: Int, contentType: String, body: ByteArray) {
		// Codes not listed, such as 500, get the reason phrase "Internal Server Error".
		val statusText = when (statusCode) {
			200 -> "OK"
			400 -> "Bad Request"
			404 -> "Not Found"
			405 -> "Method Not Allowed"
			else -> "Internal Server Error"
		}
		// Content-Length is the body size, and each connection carries exactly one response.
		val header = "HTTP/1.1 $statusCode $statusText\r\n" +
			"Content-Type: $contentType\r\n" +
			"Content-Length: ${body.size}\r\n" +
			"Connection: close\r\n" +
			"Cache-Control: no-store\r\n" +
			"\r\n"
		outputStream.write(header.toByteArray(StandardCharsets.UTF_8))
		outputStream.write(body)
		outputStream.flush()
	}

	private fun guessMimeType(fileName: String): String {
		// Matching uses only the name's suffix, compared without case.
		val lower = fileName.lowercase(Locale.ROOT)
		return when {
			lower.endsWith(".html") || lower.endsWith(".htm") -> "text/html; charset=utf-8"
			lower.endsWith(".js") -> "application/javascript; charset=utf-8"
			lower.endsWith(".css") -> "text/css; charset=utf-8"
			lower.endsWith(".json") -> "application/json; charset=utf-8"
			lower.endsWith(".svg") -> "image/svg+xml"
			lower.endsWith(".png") -> "image/png"
			lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
			lower.endsWith(".gif") -> "image/gif"
			lower.endsWith(".webp") -> "image/webp"
			lower.endsWith(".ico") -> "image/x-icon"
			lower.endsWith(".mp3") -> "audio/mpeg"
			lower.endsWith(".wav") -> "audio/wav"
			lower.endsWith(".ogg") -> "audio/ogg"
			lower.endsWith(".mp4") -> "video/mp4"
			lower.endsWith(".txt") -> "text/plain; charset=utf-8"
			else -> "application/octet-stream"
		}
	}

	@Synchronized
	private fun closeServerLocked() {
		// Closing the socket ends the accept loop, while client threads already running finish
		// their own requests. Resetting currentPort to 0 makes the next ensureServerStarted bind
		// again.
		try {
			serverSocket?.close()
		} catch (_: Throwable) {
		}
		serverSocket = null
		currentPort = 0
		acceptThread = null
	}
}
