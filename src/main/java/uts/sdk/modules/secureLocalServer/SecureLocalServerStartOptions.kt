/*
 * Typed start options that are forwarded field for field to the native start call. The port stays
 * a Number until it is converted to Int.
 */
package uts.sdk.modules.secureLocalServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SecureLocalServerStartOptions (
	@JsonNotNull
	open var appId: String,
	@JsonNotNull
	open var rootDir: String,
	@JsonNotNull
	open var pkgPath: String,
	@JsonNotNull
	open var password: String,
	@JsonNotNull
	open var entry: String,
	@JsonNotNull
	open var audioRoot: String,
	@JsonNotNull
	open var preferredPort: Number,
) : UTSObject()
