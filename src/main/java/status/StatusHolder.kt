/*
 * Holds the latest service state in a StateFlow, which keeps only the newest value.
 */
package status

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** The service's state: VPNService sets it, and the plug-in reads and awaits it. */
class StatusHolder {
    private val state = MutableStateFlow(ServiceStatus.Stopped)

    fun current(): ServiceStatus = state.value

    fun set(status: ServiceStatus) {
        state.value = status
    }

    /** Returns once the state is [status], or when [ms] have passed. */
    suspend fun await(status: ServiceStatus, ms: Long) {
        // A waiter can miss a state that is replaced before it resumes, and on timeout the null
        // from withTimeoutOrNull is dropped.
        withTimeoutOrNull(ms) { state.first { it == status } }
    }
}
