/*
 * Starts and stops native local servers. Starting passes each option to
 * SecureLocalServerNative.startServerNative and repackages its reply. Stopping one server by
 * appId, or all servers, delegates directly. The ByJs variants copy the JSON-object options into
 * the typed options and reuse the typed functions, so both entry points share one path.
 */
package uts.sdk.modules.secureLocalServer

fun startSecureLocalServer(options: SecureLocalServerStartOptions): SecureLocalServerStartResult {
	// preferredPort is converted with toInt(), so a fractional value loses its fraction (for
	// example, 8080.7 becomes 8080).
	val result = SecureLocalServerNative.startServerNative(
		options.appId,
		options.rootDir,
		options.pkgPath,
		options.password,
		options.entry,
		options.audioRoot,
		options.preferredPort.toInt()
	);
	// The native side reports success by returning a non-empty base URL
	return SecureLocalServerStartResult(
		result.baseUrl.isNotEmpty(),
		result.baseUrl,
		result.entryUrl,
		result.port,
		result.message
	);
}

fun stopSecureLocalServer(appId: String): Boolean {
	return SecureLocalServerNative.stopServerNative(appId);
}

fun stopAllSecureLocalServers() {
	SecureLocalServerNative.stopAllServersNative();
}

fun startSecureLocalServerByJs(options: SecureLocalServerStartOptionsJSONObject): SecureLocalServerStartResult {
	return startSecureLocalServer(SecureLocalServerStartOptions(
		options.appId,
		options.rootDir,
		options.pkgPath,
		options.password,
		options.entry,
		options.audioRoot,
		options.preferredPort
	));
}

fun stopSecureLocalServerByJs(appId: String): Boolean {
	return stopSecureLocalServer(appId);
}

fun stopAllSecureLocalServersByJs() {
	stopAllSecureLocalServers();
}
