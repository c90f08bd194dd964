/*
 * Represents an error returned by the server, parsed from JSON that may carry either the
 * errno/error or the code/message key pair, and turns its numeric code into a localized message
 * from the app's string resources. Three fixed code tables sort the error into not logged in,
 * access denied or invalid login, each checked by a linear scan, and a code may fall in none of
 * them. As a Parcelable it writes the code and then the text, and the Parcel constructor reads
 * them in that order.
 */
package de.renvino.webweaver.api.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError implements Parcelable {

	private static final int[] notLoggedInErrors = new int[]{100, 101, 104, 105, 106};
	private static final int[] accessDeniedErrors = new int[]{102, 103, 109, 112, 119, 121, 132, 133, 135, 140, 141,
		145, 147, 147, 152, 153, 156, 159, 161, 164, 166, 169, 171, 174, 176, 179, 181, 183, 186, 189, 190,
		192, 197, 200, 207, 210, 212, 215, 227, 228, 229};
	private static final int[] loginInvalidErrors = new int[]{107, 108};
	private int errorCode;
  private String errorText;

	public ApiError() {

	}

	public ApiError(final JSONObject jsonObject) {
		readParams(jsonObject);
	}

	public void readParams(final JSONObject jsonObject) {
		try {
			if (jsonObject.has("errno")) {
				this.errorCode = jsonObject.getInt("errno");
			}
			if (jsonObject.has("error")) {
				this.errorText = jsonObject.getString("error");
			}
			// The code/message pair is read after errno/error, so when a response has both pairs
			// the later keys overwrite the earlier ones.
			if(jsonObject.has("code")) {
				this.errorCode = jsonObject.getInt("code");
			}
			if(jsonObject.has("message")) {
				this.errorText = jsonObject.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getErrorString(final Context context) {
		// Code 0 means no code was parsed, so the message depends on connectivity: the generic
		// not-found text when online, the NETWORK_Error translation when offline.
		if (this.errorCode == 0) {
			return NetworkUtility.isConnected(context) ? context.getString(R.string.SOAP_errno_notfound) :
					WebWeaverApplication.getTranslation("NETWORK_Error");
		}
		// Code 107 goes through Translator.getOptionalTranslation, with the bundled SOAP_errno107
		// string passed as the default.
		if (this.errorCode == 107) {
			return Translator.getOptionalTranslation("login_error_not_found", context.getString(R.string.SOAP_errno107));
		}
		// Other codes map to a resource by name; for example, code 112 becomes SOAP_errno112,
		// looked up in this app's own package.
		final String errorResourceName = "SOAP_errno" + String.valueOf(this.errorCode);
		final String packageName = context.getPackageName();
		try {
			final Resources resources = context.getResources();
			// getIdentifier returns 0 for an unknown name, and getString(0) throws
			// Resources.NotFoundException, which the catch turns into the generic not-found
			// message.
			return context.getString(resources.getIdentifier(errorResourceName, "string", packageName));
		} catch (final Resources.NotFoundException e) {
			e.printStackTrace();
			return context.getString(R.string.SOAP_errno_notfound);
		}
	}

	public boolean isNotLoggedIn() {
		return contains(notLoggedInErrors, this.errorCode);
	}

	public boolean isAccessDenied() {
		return contains(accessDeniedErrors, this.errorCode);
	}

	public boolean isLoginInvalid() {
		return contains(loginInvalidErrors, this.errorCode);
	}

	/**
	 * Linear scan that returns true on the first equal entry and false for an empty array.
	 */
	public boolean contains(final int[] array, final int key) {
		for (final int i : array) {
			if (i == key) {
				return true;
			}
		}

		return false;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

  public String getErrorText() {
    return this.errorText;
  }

  public void setErrorText(final String errorText) {
    this.errorText = errorText;
  }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.errorCode);
		dest.writeString(this.errorText);
	}

	public static final Parcelable.Creator<ApiError> CREATOR = new Parcelable.Creator<ApiError>() {
		public ApiError createFromParcel(final Parcel in) {
			return new ApiError(in);
		}

		public ApiError[] newArray(final int size) {
			return new ApiError[size];
		}
	};

	public ApiError(Parcel in) {
		this.errorCode = in.readInt();
		this.errorText = in.readString();
	}
}
