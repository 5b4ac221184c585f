/*
 * Wraps an API call's outcome as a status code plus either result data or an error. Success
 * results hold AicactusApiError.DEFAULT as their error, and error results hold null data; the two
 * factories keep these pairings.
 */
package io.vallavik.adnetwork.internal

/**
 * Responseクラス
 */
class AicactusApiResponse<T>(
    private val responseCode: AicactusApiResponseCode,
    val responseData: T?,
    val errorData: AicactusApiError
) {

    fun isSuccess(): Boolean {
        return (responseCode == AicactusApiResponseCode.SUCCESS)
    }

    fun isNetworkError(): Boolean {
        return (responseCode == AicactusApiResponseCode.NETWORK_ERROR)
    }

    fun isServerError(): Boolean {
        return (responseCode == AicactusApiResponseCode.SERVER_ERROR)
    }

    fun isInternalError(): Boolean {
        return (responseCode == AicactusApiResponseCode.INTERNAL_ERROR)
    }

    companion object {
        fun <T> createAsError(
            responseCode: AicactusApiResponseCode,
            errorData: AicactusApiError
        ): AicactusApiResponse<T> {
            // Rejecting SUCCESS here means an error response can never report success.
            if (responseCode == AicactusApiResponseCode.SUCCESS) {
                throw AssertionError()
            }
            return AicactusApiResponse<T>(responseCode, null, errorData)
        }

        fun <T> createAsSuccess(responseData: T?): AicactusApiResponse<T> {
            // Every null-data success shares one instance. The unchecked cast is harmless because
            // that instance's data is null for any T.
            return if (responseData == null) {
                EMPTY_RESULT_SUCCESS as AicactusApiResponse<T>
            } else AicactusApiResponse(
                AicactusApiResponseCode.SUCCESS,
                responseData,
                AicactusApiError.DEFAULT
            )
        }

        private val EMPTY_RESULT_SUCCESS =
            AicactusApiResponse<Any>(
                AicactusApiResponseCode.SUCCESS,
                null,
                AicactusApiError.DEFAULT
            )
    }
}
