/*
 * Holds a shared TaggedKey and a static lookup from a fragment to m0_2; the lookup first requires
 * the fragment to have host state and throws IllegalStateException naming the fragment when it has
 * none.
 */
package androidx.lifecycle

import extras.TaggedKey
import host.ScreenFragment
import host.SyncToken
import viewmodel.ExtrasHolder

/** Shared key and the lookup of [m0_2] for a fragment. */
abstract class j0_2 {
    companion object {
        /**
         * Exposed as a plain static field so Java callers read it without going through a getter.
         */
        @JvmField
        val a: TaggedKey = TaggedKey(4)

        @JvmStatic
        fun a(fragment: ScreenFragment): m0_2 {
            if (fragment.hostState() == null) {
                throw IllegalStateException("Fragment $fragment not attached to a context.")
            }
            ExtrasHolder.shared
            fragment.hostState()
            val token: SyncToken = SyncToken(9)
            kotlin.jvm.internal.s_2.a(m0_2::class.java)
            synchronized(token) {
                throw NullPointerException()
            }
        }
    }
}
