/*
 * Models a failed request as a user-facing message, an ErrorTypes category, a numeric code, an
 * internal message, an optional throwable and an untyped payload. Public constructors cover server
 * error objects, plain exception text, QuickBlox error lists and bare codes. Static factories fill
 * in fixed cases through a private no-argument constructor. Parcelable writes every field except
 * the payload, so the payload does not survive a parcel round trip.
 */
package com.talsatra.common.communication.errors;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.baseResponses.ErrorResponse;
import com.talsatra.fieldbitcommon.R;

import java.util.List;

public class RequestError implements Parcelable {

	// region Constants

	public static final int ERROR_CODE_NO_INTERNET = -501;

	public static final int ERROR_INTERNAL_ERROR_CHAT_DISCONNECTED = 7777;
	/**
	 * Both getTimeoutError and getBadResultError set this code, so the code alone cannot tell a
	 * timeout from a missing response body.
	 */
	public static final int ERROR_FB_TIMEOUT = 9999;
	/**
	 * Default code of getGeneralError(String, Throwable), and therefore of
	 * getGeneralError(String).
	 */
	public static final int ERROR_FB_UNKNOWN_ERROR = 999;
	public static final int ERROR_FB_INVALID_USER_CREDENTIALS = 709;

	// connect to QB.
	public static final int ERROR_QB_LOGIN_INTERUPTED = -1;

	public static final int ERROR_QB_GETTING_CHAT_DIALOGS = 10001;
	public static final int ERROR_CODE_NO_COMMUNICATION_WITH_SERVER = 10002;

	public static final int ERROR_FAILED_CHAT_LOGIN = -998;

	public static final int ERROR_BAD_TIME_STAMP = -999;

	//failed login by server property
	public static final int ERROR_INVALID_AUTH_TOKEN = 703;
	public static final int ERROR_INVALID_ORGANIZATION_ID = 723;
	public static final int ERROR_USER_NOT_ADMINISTRATOR = 725;
	public static final int ERROR_MAIL_NOT_EXIST = 727;
	public static final int ERROR_INCOMPATIBLE_VERSION = 730;
	public static final int ERROR_INVALID_TEMP_TOKEN = 734;
	public static final int ERROR_CONCURRENT_GROUP_MAX_USERS = 739;

	public static final int ERROR_REGISTERED_AS_DEVICE_MODE = 791;
	public static final int ERROR_LAST_LOGIN_ATTEMPT = 764;

	public static final int ERROR_PASSWORD_RENEW_NEEDED = 754;
	public static final int ERROR_SECURITY_TOKEN_NEEDED = 755;
	public static final int ERROR_ACCOUNT_IS_DISABLED = 753;
	public static final int ERROR_FAILED_SENDING_SMS = 742;
	public static final int ERROR_TOKEN_EXPIRED = 796;
	public static final int ERROR_WRONG_PASSWORD_POLICY = 767;
	public static final int ERROR_PASSWORD_USED_RECENTLY = 766;

	public static final int ERROR_JSON_KEY_IS_MISSING = 701;


	// region Server error codes

	public static final int DEVICE_BLOCKED_EXCEPTION = 790;
	public static final int ERROR_ILLEGAL_ARGUMENT_EXCEPTION = 792;
	public static final int ERROR_UNEQUAL_ORIGINAL_TARGET_LIST_EXCEPTION = 812;
	public static final int ERROR_UNKNOWN_EXTERNAL_SERVER_INSTALLATION_EXCEPTION = 814;
	public static final int ERROR_EXTERNAL_SERVER_NOT_AVAILABLE_EXCEPTION = 813;
	public static final int ERROR_SSO_INVALID_CONFIGURATION = 811;
	public static final int ERROR_NOT_PARTICIPATE_IN_TICKET = 717;
	public static final int ERROR_INVALID_SECURITY_TOKEN = 765;
	public static final int ERROR_SAME_USER = 715;
	public static final int ERROR_NOT_VALID_PARTICIPATE = 718;
	public static final int ERROR_NO_CREDITS = 737;
	/**
	 * getNotLoggedInError pairs this code with type Exception rather than Server.
	 */
	public static final int ERROR_NOT_LOGGED_IN = 719;
	public static final int ERROR_TICKET_NOT_EXIST = 714;
	public static final int ERROR_NOT_AUTHORIZED_USER = 716;
	public static final int ERROR_INVALID_PARAMETER = 745;
	public static final int ERROR_TICKET_ALREADY_TAKEN = 713;
	public static final int ERROR_INVALID_VALUE = 782;

	// endregion

	// endregion

	// region Error Types

	public enum ErrorTypes {
		/**
		 * The parcel code stores the ordinal and maps it back through values(), so writer and
		 * reader must agree on this order. Reordering the constants changes which type an ordinal
		 * decodes to.
		 */
		Server, Communication, QuickBlox, Exception, NoInternet
	}

	// endregion

	// region Members

	private String mMessage;
	/**
	 * Stays null for RequestError(int). mMessage also stays null there and in
	 * getChatLoginInterruptedError.
	 */
	private ErrorTypes mErrorType;

	/**
	 * The default -1 equals ERROR_QB_LOGIN_INTERUPTED, so a code of -1 alone does not show whether
	 * a code was ever set.
	 */
	private int mErrorCode = -1;

	private String mInternalErrorMessage = "";

	private Throwable mThrowable;

	/**
	 * Not parcelled and not printed by toString.
	 */
	private Object payloadObject;

	// endregion

	// region Constructors

	public RequestError(ErrorResponse errorResponse) {
		// The type is Server even when errorResponse is null, which leaves the message null and
		// the code -1.
		this.mErrorType = ErrorTypes.Server;
		if (errorResponse != null) {
			this.mMessage = errorResponse.getErrorMessage();
			this.mErrorCode = errorResponse.getErrorCode();
		}
	}

	public RequestError(String errorMessage) {
		this.mErrorType = ErrorTypes.Exception;
		this.mMessage = errorMessage;
	}

	public RequestError(List<String> errors) { // QuickBlox error
		this.mErrorType = ErrorTypes.QuickBlox;

		// Only the first entry is kept; for example, ["a", "b"] gives message "a". A null or empty
		// list falls back to the localized general-error string.
		if (errors != null && !errors.isEmpty()) {
			this.mMessage = errors.get(0);
		} else {
			this.mMessage = BaseTalsaTraApplication.getContext().getString(R.string.error_general_error);
		}
	}

	public RequestError(List<String> errors, int errorCode) {
		// this(errors) sets the type and message first, then this overwrites the default code.
		this(errors);
		this.mErrorCode = errorCode;
	}

	/**
	 * Only the code is set, so getErrorType and getMessage return null.
	 */
	public RequestError(int errorCode) {
		this.mErrorCode = errorCode;
	}

	private RequestError() {
	}

	// endregion

	// region Public static constructors

	public static RequestError getNoInternetError() {
		RequestError requestError = new RequestError();
		requestError.mErrorType = ErrorTypes.NoInternet;
		// These factories read strings through BaseTalsaTraApplication's context, so they need it
		// to be available.
		requestError.mMessage = BaseTalsaTraApplication.getContext().getString(R.string.error_no_internet_connection);
		requestError.mErrorCode = ERROR_CODE_NO_INTERNET;
		return requestError;
	}

	public static RequestError getNotLoggedInError() {
		RequestError requestError = new RequestError();
		requestError.mErrorType = ErrorTypes.Exception;
		requestError.mMessage = BaseTalsaTraApplication.getContext().getString(R.string.error_not_logged_in);
		requestError.mErrorCode = ERROR_NOT_LOGGED_IN;
		return requestError;
	}

	public static RequestError getGeneralError(String innerErrorMessage) {
		// Delegates to the three-argument form, which supplies ERROR_FB_UNKNOWN_ERROR, and that in
		// turn calls the four-argument form.
		return getGeneralError(innerErrorMessage, null);
	}

	public static RequestError getGeneralError(String innerErrorMessage, int errorCode) {
		return getGeneralError(innerErrorMessage, null, errorCode);
	}

	public static RequestError getGeneralError(String innerErrorMessage, Throwable t) {
		return getGeneralError(innerErrorMessage, t, ERROR_FB_UNKNOWN_ERROR);
	}

	public static RequestError getGeneralError(String innerErrorMessage, Throwable t, int errorCode) {
		RequestError requestError = new RequestError();
		requestError.mErrorType = ErrorTypes.Server;
		// The user-facing message is always the generic string. The caller's text lands only in
		// mInternalErrorMessage, and may be null there.
		requestError.mMessage = BaseTalsaTraApplication.getContext().getString(R.string.error_general_error);
		requestError.mErrorCode = errorCode;
		requestError.mInternalErrorMessage = innerErrorMessage;
		requestError.setThrowable(t);
		return requestError;
	}

	public static RequestError getChatLoginInterruptedError() {
		RequestError requestError = new RequestError();
		requestError.mErrorType = ErrorTypes.QuickBlox;
		// No message is set, so getMessage returns null for this error.
		requestError.mErrorCode = ERROR_QB_LOGIN_INTERUPTED;
		return requestError;
	}

	public static RequestError getTimeoutError() {
		RequestError requestError = new RequestError();
		requestError.mErrorType = ErrorTypes.Server;
		requestError.mMessage = BaseTalsaTraApplication.getContext().getString(R.string.error_unable_to_reach_server);
		requestError.mErrorCode = ERROR_FB_TIMEOUT;
		return requestError;
	}

	/**
	 * Same fields as getTimeoutError. RequestCallback uses it when a response has no body.
	 */
	public static RequestError getBadResultError() {
		RequestError requestError = new RequestError();
		requestError.mErrorType = ErrorTypes.Server;
		requestError.mMessage = BaseTalsaTraApplication.getContext().getString(R.string.error_unable_to_reach_server);
		requestError.mErrorCode = ERROR_FB_TIMEOUT;
		return requestError;
	}

	// endregion

	// region Public Methods

	public int getErrorCode() {
		return this.mErrorCode;
	}

	public String getMessage() {
		return this.mMessage;
	}

	public ErrorTypes getErrorType() {
		return this.mErrorType;
	}

	public boolean isAuthTokenExpired() {
		// True only when the code equals ERROR_INVALID_AUTH_TOKEN. The error type is not
		// consulted.
		return (this.mErrorCode == ERROR_INVALID_AUTH_TOKEN);
	}

	public boolean isNoInternetError() {
		return (this.mErrorCode == ERROR_CODE_NO_INTERNET);
	}

	public void setThrowable(Throwable throwable) {
		this.mThrowable = throwable;
	}

	public Throwable getThrowable() {
		return this.mThrowable;
	}

	public String getInternalErrorMessage() {
		return mInternalErrorMessage;
	}

	public Object getPayloadObject() {
		return payloadObject;
	}

	public void setPayloadObject(Object payloadObject) {
		this.payloadObject = payloadObject;
	}

	@Override
	public String toString() {
		return "RequestError{" +
				"mMessage='" + mMessage + '\'' +
				", mErrorType=" + mErrorType +
				", mErrorCode=" + mErrorCode +
				", mInternalErrorMessage='" + mInternalErrorMessage + '\'' +
				", mThrowable=" + mThrowable +
				'}';
	}

	// endregion

	// region Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mMessage);
		dest.writeInt(this.mErrorType == null ? -1 : this.mErrorType.ordinal());
		dest.writeInt(this.mErrorCode);
		dest.writeString(this.mInternalErrorMessage);
		// Throwable is Serializable, but a non-serializable field inside it makes this write fail
		// at runtime.
		dest.writeSerializable(this.mThrowable);
	}

	/**
	 * Fields must be read in exactly the order writeToParcel wrote them; any mismatch shifts every
	 * later field.
	 */
	protected RequestError(Parcel in) {
		this.mMessage = in.readString();
		int tmpMErrorType = in.readInt();
		// -1 restores a null type; any other value indexes values().
		this.mErrorType = tmpMErrorType == -1 ? null : ErrorTypes.values()[tmpMErrorType];
		this.mErrorCode = in.readInt();
		this.mInternalErrorMessage = in.readString();
		this.mThrowable = (Throwable) in.readSerializable();
	}

	/**
	 * Parcelable requires this static CREATOR so Android can rebuild instances and arrays from a
	 * Parcel.
	 */
	public static final Creator<RequestError> CREATOR = new Creator<RequestError>() {
		@Override
		public RequestError createFromParcel(Parcel source) {
			return new RequestError(source);
		}

		@Override
		public RequestError[] newArray(int size) {
			return new RequestError[size];
		}
	};

	// endregion
}
