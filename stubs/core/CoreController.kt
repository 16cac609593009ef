// Stand-in for the proxy core: it keeps the config that it runs and whether it runs, and proxies
// no traffic.
package core

class CoreController {
    @Volatile
    var config: String? = null
        private set

    @Volatile
    var running: Boolean = false
        private set

    fun start(config: String) {
        this.config = config
        running = true
    }

    /** Drops the core's state, the config among it. */
    fun reset() {
        config = null
    }

    fun stop() {
        running = false
    }
}
