/*
 * Builds the text the core runs: a share link becomes a JSON object with the hwid and one
 * outbound, and JSON text passes through unchanged.
 */
package config

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** Builds the JSON config that the core runs. */
object ConfigBuilder {
    /** A share link `scheme://id@host:port?…#name` gives one outbound of the scheme's protocol. */
    fun fromLink(context: Context, url: String, hwid: String): String {
        val uri = Uri.parse(url)
        // JSONObject drops a null value, so an empty link gives an outbound without fields.
        val outbound = JSONObject()
            .put("protocol", uri.scheme)
            .put("address", uri.host)
            .put("port", uri.port)
            .put("id", uri.userInfo)
        return JSONObject()
            .put("hwid", hwid)
            .put("outbounds", JSONArray().put(outbound))
            .toString()
    }

    /** A JSON config is run as it is given. */
    fun fromJson(context: Context, json: String): String = json
}
