// Stand-in for the network monitoring bridge that an app's build tooling injects; no registry
// serves it. It hands back the body's own source, unmonitored.
package com.safedk.android.internal.partials

import okhttp3.ResponseBody
import okio.BufferedSource

object OkHttpNetworkBridge {
    fun retrofitExceptionCatchingRequestBody_source(responseBody: ResponseBody): BufferedSource =
        responseBody.source()
}
