/*
 * Either Success holding data or Error holding AicactusApiError. Error extends Result<Nothing>, so
 * it fits any Result<R>.
 */
package io.vallavik.adnetwork.api

import io.vallavik.adnetwork.internal.AicactusApiError

sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()

    data class Error(val error: AicactusApiError) : Result<Nothing>()
}
