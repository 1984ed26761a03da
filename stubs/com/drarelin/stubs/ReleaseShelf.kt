/*
 * STAND-IN for the maker's update API and its file host. Part of the cloud stand-in.
 */
package com.drarelin.stubs

import org.json.JSONObject

object ReleaseShelf {
    internal fun handle(body: JSONObject): JSONObject = CloudBackendStub.fail("Unknown action: ${body.optString("action")}")
}
