package com.dorvonor.carrier.data

/**
 * Failure holds no value and is typed StationApiOutcome<Nothing>, so one Failure fits an outcome
 * of any T.
 */
sealed interface StationApiOutcome<out T> {
  data class Success<T>(val value: T) : StationApiOutcome<T>
  data class Failure(
    val message: String,
    val retryable: Boolean,
    val statusCode: Int? = null,
    val code: String? = null
  ) : StationApiOutcome<Nothing> {
    /** True for the server rejections of the shown QR token after which a replacement QR may be issued. */
    val permitsQrReplacement: Boolean
      get() = when (code) {
        "QR_EXPIRED" -> statusCode == 410
        "QR_TTL_INVALID",
        "INVALID_QR_TOKEN" -> statusCode == 400
        else -> false
      }
  }
}
