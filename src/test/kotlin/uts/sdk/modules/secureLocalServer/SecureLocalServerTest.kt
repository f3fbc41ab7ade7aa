/*
 * Drives the local server plugin only through its JS-facing start and stop functions, under
 * Robolectric, and checks replies by writing raw HTTP/1.1 over sockets to 127.0.0.1. Helpers build
 * the start options, write app files into a temporary folder, pack entries into a zip XORed with a
 * password, and poll a port until it refuses connections. The tests cover missing parameters,
 * folder and package apps, path escapes, the audio route, several apps sharing one server, and
 * stopAll. The @After hook stops every server, so no app or open port carries over into the next
 * test.
 */
package uts.sdk.modules.secureLocalServer

import com.sun.management.UnixOperatingSystemMXBean
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureLocalServerTest {
	@get:Rule
	val temp = TemporaryFolder()

	/**
	 * status is the status line minus the protocol, e.g. "200 OK"; body is everything after the
	 * first blank line.
	 */
	private data class Reply(val status: String, val contentType: String, val body: String)

	@After
	fun stopAll() = stopAllSecureLocalServersByJs()

	/**
	 * entry is always left empty, so each test relies on the server's own choice of entry page,
	 * which is index.html in servesAppFromFolder.
	 */
	private fun start(
		appId: String,
		rootDir: String = "",
		pkgPath: String = "",
		password: String = "",
		audioRoot: String = "",
		preferredPort: Int = 0,
	): SecureLocalServerStartResult {
		val options = SecureLocalServerStartOptionsJSONObject()
		options.appId = appId
		options.rootDir = rootDir
		options.pkgPath = pkgPath
		options.password = password
		options.entry = ""
		options.audioRoot = audioRoot
		options.preferredPort = preferredPort
		return startSecureLocalServerByJs(options)
	}

	private fun request(port: Number, path: String, method: String = "GET"): Reply {
		// The request has no body and the reply is read until the server closes the connection, so
		// this blocks if the connection is kept open; the header match is case-sensitive and gives
		// "" when Content-Type is absent.
		Socket("127.0.0.1", port.toInt()).use { socket ->
			socket.getOutputStream().write("$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
			val text = String(socket.getInputStream().readBytes())
			val head = text.substringBefore("\r\n\r\n").split("\r\n")
			val contentType = head.firstOrNull { it.startsWith("Content-Type: ") }?.substringAfter(": ") ?: ""
			return Reply(head[0].substringAfter(" "), contentType, text.substringAfter("\r\n\r\n"))
		}
	}

	/**
	 * The path is relative to the temporary root, and parent folders are created first.
	 */
	private fun file(path: String, text: String): File =
		File(temp.root, path).apply { parentFile.mkdirs(); writeText(text) }

	/** A zip of the given entries, XORed with the password's UTF-8 bytes, stored raw or as Base64 text. */
	private fun writePackage(name: String, password: String, base64: Boolean, vararg entries: Pair<String, String>): String {
		val zip = ByteArrayOutputStream()
		// use closes the stream, which writes the zip's central directory; reading zip before the
		// close would give an incomplete archive.
		ZipOutputStream(zip).use { out ->
			for ((entryName, text) in entries) {
				out.putNextEntry(ZipEntry(entryName))
				out.write(text.toByteArray())
				out.closeEntry()
			}
		}
		val key = password.toByteArray(Charsets.UTF_8)
		// The key repeats over the data: byte i uses key[i % key.size], so with "right" (5 bytes)
		// byte 7 is XORed with key[2].
		val bytes = zip.toByteArray().mapIndexed { i, b -> (b.toInt() xor key[i % key.size].toInt()).toByte() }.toByteArray()
		val pkg = File(temp.root, name)
		// The MIME encoder breaks lines with CRLF every 76 characters, so the "text" package
		// serves only if the server's Base64 reading accepts those breaks.
		if (base64) pkg.writeText(java.util.Base64.getMimeEncoder().encodeToString(bytes)) else pkg.writeBytes(bytes)
		return pkg.path
	}

	/** The listening socket lets go when its accept thread wakes, a moment after the stop returns. */
	private fun assertClosed(port: Number) {
		// Polls every 20 ms for up to 2 seconds, returning at the first refused connection and
		// failing once a connection still succeeds after the deadline.
		val deadline = System.currentTimeMillis() + 2000
		while (true) {
			try {
				Socket("127.0.0.1", port.toInt()).close()
			} catch (_: ConnectException) {
				return
			}
			assertTrue("port $port still accepts", System.currentTimeMillis() < deadline)
			Thread.sleep(20)
		}
	}

	@Test
	fun startWithoutAppIdOrSourceFails() {
		val root = temp.newFolder("app").path
		// Both an empty appId with a folder and an appId with neither rootDir nor pkgPath must
		// fail with the same message.
		for (result in listOf(start("", rootDir = root), start("app"))) {
			assertFalse(result.success)
			assertEquals("缺少本地服务必要参数", result.message)
		}
	}

	@Test
	fun servesAppFromFolder() {
		file("app/index.html", "<h1>home</h1>")
		file("app/css/site.css", "body{}")
		file("app/js/app.js", "run()")
		file("secret.txt", "secret")
		// The trailing slash on rootDir must not change serving; entryUrl is baseUrl, the appId
		// and index.html.
		val result = start("demo", rootDir = File(temp.root, "app").path + "/")
		assertTrue(result.success)
		assertEquals("${result.baseUrl}/demo/index.html", result.entryUrl)
		val port = result.port
		for (path in listOf("/demo/", "/demo")) {
			assertEquals(Reply("200 OK", "text/html; charset=utf-8", "<h1>home</h1>"), request(port, path))
		}
		assertEquals(Reply("200 OK", "text/css; charset=utf-8", "body{}"), request(port, "/demo/css/site.css"))
		// The query string is dropped before the file lookup and the content type is chosen.
		assertEquals("application/javascript; charset=utf-8", request(port, "/demo/js/app.js?v=1").contentType)
		// secret.txt lies beside the app folder, so a plain or percent-encoded ".." must not leave
		// the root and gets the same 404 as a missing file.
		for (path in listOf("/demo/none.html", "/demo/../secret.txt", "/demo/%2e%2e/secret.txt")) {
			assertEquals(Reply("404 Not Found", "text/plain; charset=utf-8", "File Not Found"), request(port, path))
		}
		assertEquals("App Not Found", request(port, "/other/").body)
		// Only GET is served; POST gets 405.
		assertEquals("405 Method Not Allowed", request(port, "/demo/", "POST").status)
	}

	@Test
	fun servesAppFromEncryptedPackage() {
		// "ä" is two UTF-8 bytes, so the key is longer than the password's character count and the
		// server must XOR with the same UTF-8 bytes.
		val password = "pässwort"
		val entries = arrayOf("index.html" to "<p>packed</p>", "sub/app.js" to "packed()")
		val raw = start("raw", pkgPath = writePackage("raw.pkg", password, false, *entries), password = password)
		val text = start("text", pkgPath = writePackage("text.pkg", password, true, *entries), password = password)
		assertTrue(raw.success && text.success)
		for (appId in listOf("raw", "text")) {
			// Every request goes to raw.port because both apps live on the one shared server.
			assertEquals(Reply("200 OK", "text/html; charset=utf-8", "<p>packed</p>"), request(raw.port, "/$appId/"))
			assertEquals(Reply("200 OK", "application/javascript; charset=utf-8", "packed()"), request(raw.port, "/$appId/sub/app.js"))
			assertEquals("404 Not Found", request(raw.port, "/$appId/none.js").status)
		}
	}

	@Test
	fun badPackageFailsWithMessage() {
		val pkgPath = writePackage("app.pkg", "right", false, "index.html" to "x")
		val missing = start("missing", pkgPath = File(temp.root, "none.pkg").path, password = "right")
		val wrong = start("wrong", pkgPath = pkgPath, password = "wrong")
		// A missing file and a wrong password both fail with a message and register no app, so
		// stopping that appId reports false.
		for ((appId, result) in listOf("missing" to missing, "wrong" to wrong)) {
			assertFalse(result.success)
			assertTrue(result.message.isNotEmpty())
			assertFalse(stopSecureLocalServerByJs(appId))
		}
	}

	@Test
	fun servesAudioForFolderAndPackageApps() {
		file("app/index.html", "home")
		file("audio/voice/a.mp3", "ID3")
		val audioRoot = File(temp.root, "audio").path
		val folder = start("folder", rootDir = File(temp.root, "app").path, audioRoot = audioRoot)
		start("packed", pkgPath = writePackage("app.pkg", "key", false, "index.html" to "x"), password = "key", audioRoot = audioRoot)
		for (appId in listOf("folder", "packed")) {
			// The packed app's audio is read from audioRoot on disk, not from its package, through
			// the __audio__ prefix.
			assertEquals(Reply("200 OK", "audio/mpeg", "ID3"), request(folder.port, "/$appId/__audio__/voice/a.mp3"))
			assertEquals("404 Not Found", request(folder.port, "/$appId/__audio__/none.mp3").status)
		}
	}

	@Test
	fun severalAppsShareOneServerUntilTheLastStops() {
		file("one/index.html", "one")
		file("two/index.html", "two")
		ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { taken ->
			val system = ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean
			val openBefore = system.openFileDescriptorCount
			val first = start("one", rootDir = File(temp.root, "one").path, preferredPort = taken.localPort)
			assertTrue(first.port.toInt() > taken.localPort)
			// The only new descriptor allowed after start is the server's listening socket, so the
			// socket from the refused bind must not linger; the cast works only on Unix-like JVMs.
			assertEquals("the socket of the failed bind stays open", openBefore + 1, system.openFileDescriptorCount)
			val second = start("two", rootDir = File(temp.root, "two").path)
			assertEquals(first.port, second.port)
			assertTrue(stopSecureLocalServerByJs("one"))
			assertFalse(stopSecureLocalServerByJs("unknown"))
			// The server keeps running for "two" after "one" leaves, and answers the removed app
			// with App Not Found.
			assertEquals("App Not Found", request(first.port, "/one/").body)
			assertEquals("two", request(first.port, "/two/").body)
			assertTrue(stopSecureLocalServerByJs("two"))
			// Only the last stop closes the shared listening socket.
			assertClosed(first.port)
		}
	}

	@Test
	fun stopAllClosesTheServer() {
		file("app/index.html", "home")
		val result = start("one", rootDir = File(temp.root, "app").path)
		start("two", rootDir = File(temp.root, "app").path)
		// With preferredPort 0 the server picks a port in 8686..8706.
		assertTrue(result.port.toInt() in 8686..8706)
		stopAllSecureLocalServersByJs()
		assertClosed(result.port)
		assertFalse(stopSecureLocalServerByJs("two"))
	}
}
