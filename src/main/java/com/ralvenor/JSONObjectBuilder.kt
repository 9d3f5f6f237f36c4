/*
 * Builds a JSON object that holds only a signal_id field.
 */
package com.ralvenor

import org.json.JSONObject

internal object JSONObjectBuilder {
    fun signal(signalId: String): JSONObject = JSONObject().put("signal_id", signalId)
}
