// Stand-in for the Flutter engine's method channel; only the result that the host hands in with
// each call is used.
package io.flutter.plugin.common

class MethodChannel {
    /**
     * Flutter's Result also declares notImplemented(), but this stub has only success and error.
     */
    interface Result {
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun success(result: Any?)
    }
}
