// Stand-in for Expo modules core's AppContext (the app host's API): what the host hands each module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?) {
    /** The host's receiver of the module's events (the app's JavaScript listeners). */
    var eventListener: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> }
}
