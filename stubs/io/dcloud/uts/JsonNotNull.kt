// Stand-in for the uni-app runtime (io.dcloud.uts), which loads this plugin and is served by no registry.
package io.dcloud.uts

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull
