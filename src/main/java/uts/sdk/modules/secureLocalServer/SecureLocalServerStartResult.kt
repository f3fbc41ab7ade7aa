/*
 * Start outcome built from the native reply. success defaults to false, but startSecureLocalServer
 * sets it from whether baseUrl is non-empty.
 */
package uts.sdk.modules.secureLocalServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SecureLocalServerStartResult (
	@JsonNotNull
	open var success: Boolean = false,
	@JsonNotNull
	open var baseUrl: String,
	@JsonNotNull
	open var entryUrl: String,
	@JsonNotNull
	open var port: Number,
	@JsonNotNull
	open var message: String,
) : UTSObject()
