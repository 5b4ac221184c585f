/*
 * Carries an error's HTTP-style response code, message and optional category, and can be passed
 * between Android components as a Parcelable. The secondary constructors and the companion
 * factories all end up filling the same three fields. When no response code is given it defaults
 * to -1, and when no category is given it defaults to NOT_DEFINED. An exception contributes its
 * toString() text as the message. writeToParcel and the Parcel constructor must keep the same
 * field order, and equals and hashCode compare the same three fields.
 */
package io.vallavik.adnetwork.internal

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects
import kotlin.properties.Delegates

class AicactusApiError() : Parcelable {
    /**
     * Delegates.notNull throws if this is read before it is assigned.
     */
    private var responseCode by Delegates.notNull<Int>()
    var message: String = ""
        private set

    private var errorCode: ErrorCode? = null

    enum class ErrorCode {
        ACTIVITY_NOT_FOUND,
        HTTP_RESPONSE_PARSE_ERROR,
        NOT_DEFINED
    }

    constructor(parcel: Parcel) : this() {
        responseCode = parcel.readInt()
        message = "${parcel.readString()}"
        val tempErrorCode = parcel.readInt()
        // A value of -1 marks a null category, matching writeToParcel. Other values index the
        // constants by ordinal, so reordering the enum changes how parcelled values decode.
        errorCode = if (tempErrorCode == -1) null else ErrorCode.values()[tempErrorCode]
    }

    constructor(e: Exception) : this(DEFAULT_HTTP_RESPONSE_CODE, e.toString(), ErrorCode.NOT_DEFINED)

    constructor(message: String) : this(DEFAULT_HTTP_RESPONSE_CODE, message, ErrorCode.NOT_DEFINED)

    constructor(e: Exception, errorCode: ErrorCode) : this(DEFAULT_HTTP_RESPONSE_CODE, e.toString(), errorCode)

    constructor(responseCode: Int, message: String, errorCode: ErrorCode) : this() {
        this.responseCode = responseCode
        this.message = message
        this.errorCode = errorCode
    }

    companion object {
        private const val DEFAULT_HTTP_RESPONSE_CODE = -1

        fun createWithHttpResponseCode(responseCode: Int, errorString: String): AicactusApiError {
            return AicactusApiError(responseCode, errorString, ErrorCode.NOT_DEFINED)
        }

        /**
         * For example, (404, e) yields code 404, message e.toString() and category NOT_DEFINED.
         */
        fun createWithHttpResponseCode(responseCode: Int, e: Exception): AicactusApiError {
            return createWithHttpResponseCode(responseCode, e.toString())
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<AicactusApiError> {
            override fun createFromParcel(parcel: Parcel): AicactusApiError {
                return AicactusApiError(parcel)
            }

            // Every slot is filled with an empty error instead of null
            override fun newArray(size: Int): Array<AicactusApiError> {
                return Array(size) { AicactusApiError() }
            }
        }

        /**
         * AicactusApiResponse uses this shared instance as the error of every success result.
         */
        val DEFAULT = AicactusApiError(DEFAULT_HTTP_RESPONSE_CODE, "Not Defined Error", ErrorCode.NOT_DEFINED)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(responseCode)
        parcel.writeString(message)
        parcel.writeInt(errorCode?.ordinal ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun hashCode(): Int {
        return Objects.hash(responseCode, message, errorCode)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AicactusApiError) return false
        return responseCode == other.responseCode
                && message == other.message
                && errorCode == other.errorCode
    }
}
