// Stand-in for the Flutter engine's method-call result, which the host hands in with each call.
package l8

interface k_2 {
    /** The error answer. */
    fun b(code: String, message: String?, details: Any?)

    /** The success answer. */
    fun c(value: Any?)
}
