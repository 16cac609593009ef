/*
 * The two states the service reports, and StatusHolder starts at Stopped.
 */
package status

enum class ServiceStatus {
    Stopped,
    Started
}
