/*
 * Starts loading configuration and calls back once that attempt ends.
 */
package online.lanvavex.app.service.config

interface Config {
    fun initialize(onComplete: () -> Unit)
}
