// Stand-in for the Flutter engine's method call: [a] is the method's name and [b] its arguments.
package m8

class n_2(@JvmField val a: String, @JvmField val b: Any?)
