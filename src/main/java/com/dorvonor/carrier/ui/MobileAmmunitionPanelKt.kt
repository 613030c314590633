package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileApiException
import java.io.IOException

// Turns a failure into a user-facing message; Korean messages from the failure are shown as they are.
fun ammunitionFailureMessage(failure: Exception): String = when (failure) {
    is IOException -> "서버에 연결하지 못했습니다. 네트워크가 돌아오면 다시 확인해 주세요. 보관한 원문과 영수증은 그대로 유지합니다."
    else -> if ((failure.message ?: "").any { it.code in 0xAC00..0xD7A3 }) {
        // The range is the Unicode Hangul syllables block; a match implies a non-null message, so
        // this never throws.
        failure.message ?: throw IllegalArgumentException("Required value was null.")
    } else {
        "요청 결과를 안전하게 확인하지 못했습니다. 원래 요청을 보존했으니 다시 확인해 주세요."
    }
}

// Shows a failed load as the error message; a 401 or 403 also reports the workspace as unavailable.
internal fun failed(onUnavailable: (String) -> Unit, error: MutableState<String?>, cause: Exception) {
    error.value = ammunitionFailureMessage(cause)
    if (cause is MobileApiException && cause.status in setOf(401, 403)) onUnavailable(requireNotNull(error.value))
}
