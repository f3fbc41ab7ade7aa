/*
 * Options shape received from JS. Its fields are lateinit, so reading an unassigned one throws
 * UninitializedPropertyAccessException.
 */
package uts.sdk.modules.secureLocalServer

import io.dcloud.uts.UTSJSONObject

open class SecureLocalServerStartOptionsJSONObject (
	
) : UTSJSONObject() {
	lateinit var appId: String
	lateinit var rootDir: String
	lateinit var pkgPath: String
	lateinit var password: String
	lateinit var entry: String
	lateinit var audioRoot: String
	lateinit var preferredPort: Number
}
