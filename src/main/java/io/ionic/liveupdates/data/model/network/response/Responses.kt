/*
 * Results of the update server calls, each carrying either its data or an ErrorResponse with the
 * exception's class name and message.
 */
package io.ionic.liveupdates.data.model.network.response

import io.ionic.liveupdates.data.model.PayloadFile

data class ManifestResponse(
    val error: ErrorResponse? = null,
    val files: List<PayloadFile>? = null,
    val responseURL: String? = null,
    val manifestHref: String? = null,
    val responseQuery: String? = null
)

/**
 * A null error means the file was written.
 */
data class DownloadResponse(val error: ErrorResponse?)

data class ErrorResponse(val error: ErrorDetail)

data class ErrorDetail(val type: String, val message: String)
