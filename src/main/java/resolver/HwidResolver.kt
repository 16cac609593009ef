/*
 * Chooses the hwid a link runs with, and an opaque link such as vless:id@host makes
 * getQueryParameter throw.
 */
package resolver

import android.net.Uri

object HwidResolver {
    /** The link's own hwid wins over the current one. */
    fun resolve(currentHwid: String, url: String): String =
        Uri.parse(url).getQueryParameter("hwid") ?: currentHwid
}
