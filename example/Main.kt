// The host's part, as the uni-app runtime would play it: one command a line on standard input.
//   start appId=… rootDir=… pkgPath=… password=… entry=… audioRoot=… preferredPort=…
//   stop APPID
//   stopAll
// At the end of input every app is stopped.
import uts.sdk.modules.secureLocalServer.SecureLocalServerStartOptionsJSONObject
import uts.sdk.modules.secureLocalServer.startSecureLocalServerByJs
import uts.sdk.modules.secureLocalServer.stopAllSecureLocalServersByJs
import uts.sdk.modules.secureLocalServer.stopSecureLocalServerByJs

/**
 * Loops until standard input ends, when readLine gives null and the break leaves the loop; the
 * call after the loop then stops every app, so no server outlives the host.
 */
fun main() {
	while (true) {
		// A blank line trims to "" and splits into one empty word, so words[0] always exists and
		// the "" branch below ignores it.
		val words = (readLine() ?: break).trim().split(Regex("\\s+"))
		when (words[0]) {
			"start" -> {
				// A word with no '=' becomes a key with value ""; if a key repeats, associate
				// keeps the last value, so "appId=a appId=b" gives "b".
				val values = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
				val options = SecureLocalServerStartOptionsJSONObject()
				// A missing key becomes "", and the plugin judges it: an empty appId, or neither
				// rootDir nor pkgPath, fails with a message.
				options.appId = values["appId"] ?: ""
				options.rootDir = values["rootDir"] ?: ""
				options.pkgPath = values["pkgPath"] ?: ""
				options.password = values["password"] ?: ""
				options.entry = values["entry"] ?: ""
				options.audioRoot = values["audioRoot"] ?: ""
				// A missing or non-numeric preferredPort becomes 0, as in the tests, where such
				// starts took a port in 8686..8706.
				options.preferredPort = values["preferredPort"]?.toIntOrNull() ?: 0
				val result = startSecureLocalServerByJs(options)
				println("success=${result.success} baseUrl=${result.baseUrl} entryUrl=${result.entryUrl} port=${result.port} message=${result.message}")
			}
			"stop" -> println("stopped=${stopSecureLocalServerByJs(words.getOrElse(1) { "" })}")
			"stopAll" -> {
				stopAllSecureLocalServersByJs()
				println("stopped all")
			}
			"" -> {}
			else -> println("unknown command: ${words[0]}")
		}
	}
	stopAllSecureLocalServersByJs()
}
