/*
 * Keeps the login state of the app as a lazily created singleton: the session id, the current
 * user, the saved "stay logged in" login, a list of stored logins, the push token and the last
 * host URL. The constructor reads these back from a private preferences file, and every write goes
 * through setStringPreference, which stores keys and values passed through StringCrypto.
 * getStringPreference reads the current format first and moves values found in the older format
 * over to the new one. A login can be staged with keepUsername and addToken and then persisted
 * with save, which forwards to saveLogin.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginStore {

	/**
	 * Logins remembered for the user, kept in order and persisted as a JSON array under
	 * KEY_LOGIN_LIST.
	 */
	private List<UserLogin> storedLogins;
	/**
	 * currentLogin lives only in memory; savedLogin is the one restored on next start and is also
	 * written to preferences.
	 */
	private UserLogin currentLogin, savedLogin;
	
	private User currentUser;
	private String sessionId = "", firebaseToken = "";
	
	private static LoginStore mInstance;
	
    private SharedPreferences sharedPreferences;

    /**
     * Not synchronized, so the first call is expected on one thread; later calls return the same
     * instance whatever Context is passed.
     */
    public static LoginStore getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new LoginStore(ctx);
        }
        return mInstance;
    }

    public static LoginStore getStaticInstance() throws NullPointerException {
        return getInstance(WebWeaverApplication.getContext());
    }

    public static String getCurrentLoginString() {
	    // getStaticInstance creates the singleton if needed, so mInstance is set when currentUser
	    // is read; this reads the field directly and does not load the user from preferences.
	    if (LoginStore.getStaticInstance() != null && mInstance.currentUser != null) {
		    return mInstance.currentUser.getLogin();
        } else {
	        return "";
        }
    }

    public static String getCurrentLoginEscaped() {
        String escapeLogin = getCurrentLoginString();

        // Doubles every single quote, in the style of SQL string literals, e.g. O'Neil becomes
        // O''Neil.
        return escapeLogin.replace("'", "''");
    }

    private LoginStore(Context ctx) {
	    // Must run first, because the getStringPreference calls below read from this field.
	    sharedPreferences = ctx.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
		
		storedLogins = new ArrayList<>();
		firebaseToken = getStringPreference(KEY_FIREBASE_TOKEN);

		String loginListString = getStringPreference(KEY_LOGIN_LIST);
		String loginSavedString = getStringPreference(KEY_SAVED_LOGIN);

		if (loginListString != null && !loginListString.equals("")) {
			try {
				JSONArray listLogins = new JSONArray(loginListString);

				for (int i = 0; i < listLogins.length(); i++) {
					// A parse error stops the loop, so logins read before the bad entry are kept
					// and later ones are dropped.
					storedLogins.add(new UserLogin(listLogins.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (loginSavedString != null && !loginSavedString.equals("")) {
		    try {
		        JSONObject jsonLogin = new JSONObject(loginSavedString);
		        
		        savedLogin = new UserLogin(jsonLogin);
		        // A saved login makes the app start with that login as current.
		        currentLogin = savedLogin;
		        
		    } catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
		    currentLogin = null;
		    savedLogin = null;
		}

		// Asynchronous: the token read from preferences above is used until this listener replaces
		// and re-persists it.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        setFirebaseToken(newToken);
                    }
                });
    }
	
	/**
	 * Returns the live list, so changes by callers are seen here but are only written by saveLogin
	 * or removeLogin.
	 */
	public List<UserLogin> getStoredLogins() {
		return storedLogins;
	}

	public UserLogin getCurrentLogin() {
		return currentLogin;
	}
	
	public void setCurrentLogin(UserLogin currentLogin) {
		this.currentLogin = currentLogin;
	}
	
	/**
	 * Held in memory only; the password field is never written, since getJson stores just username
	 * and token.
	 */
	public void setCurrentLogin(String username, String password) {
		this.currentLogin = new UserLogin();

		this.currentLogin.username = username;
		this.currentLogin.password = password;
	}

	public UserLogin getSavedLogin() {
        return savedLogin;
    }
	
	/**
	 * Stops the message service first, then clears session id, saved login and host URL in storage
	 * and the current login in memory; stored logins and the current user are left as they are.
	 */
	public void removeAllLoginInformation() {
		Context context = WebWeaverApplication.getContext();

		ApiHandler.stopMessageService(context);

		setSessionId("");
		setSavedLogin(null);
		setCurrentLogin(null);
		setUrlHostRequest(null);
	}

	public void setSavedLogin(UserLogin savedLogin) {
		this.savedLogin = savedLogin;
		
		if (savedLogin != null) {
			setStringPreference(KEY_SAVED_LOGIN, savedLogin.getJson().toString());
		} else {
			// An empty string, not null, so the constructor's empty check sees no saved login on
			// next start.
			setStringPreference(KEY_SAVED_LOGIN, "");
		}
	}

	public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns "" rather than creating the singleton when none exists yet.
     */
    public static String getStaticSessionId() {
        if (mInstance != null) {
            return mInstance.getSessionId();
        } else {
            return "";
        }
    }

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		setStringPreference(KEY_SESSION_ID, sessionId);
	}

	public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
        setStringPreference(KEY_FIREBASE_TOKEN, firebaseToken);
    }

	public User getCurrentUser() {
		// Loads lazily from preferences once; if nothing is stored or the JSON fails to parse,
		// this returns null.
		if (currentUser == null) {
			String currentUserJson = getStringPreference(KEY_CURRENT_USER);

			try {
				if (currentUserJson != null) {
					JSONObject user = new JSONObject(currentUserJson);
					currentUser = new User(user);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return currentUser;
	}


    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
        // currentUser must not be null here, because toJson is called on it.
        setStringPreference(KEY_CURRENT_USER, currentUser.toJson().toString());
    }

    public String getLoginWithoutDomain() {
	    // Throws if no user is stored, since getCurrentUser then returns null.
	    String login = getCurrentUser().getLogin();

	    return Utility.getLoginWithoutDomain(login);
    }


	/**
	 * Static cache shared across instances; null means not loaded yet.
	 */
	private static String urlHostRequest;
	private static boolean freeVersionAllowed;

	public static String getUrlHostRequest() {
		// Only reads preferences once the singleton exists, so before that it returns null.
		if (urlHostRequest == null && mInstance != null) {
            urlHostRequest = getStaticInstance().getStringPreference(KEY_LAST_HOST_URL);
        }

		return urlHostRequest;
	}

	public void setUrlHostRequest(String newUrl) {
		urlHostRequest = newUrl;
		// Passing null removes the stored value, as removeAllLoginInformation does.
		setStringPreference(KEY_LAST_HOST_URL, newUrl);
	}

    /**
     * Inner, non-static class, so instances can only be created through a LoginStore.
     */
    public class UserLogin {
        public String username;
        public String password;
        public String token;

        public UserLogin() {

        }

        /**
         * Reads only username and token; either stays null when its key is missing.
         */
        public UserLogin(JSONObject input) {
            try {
                if (input.has("username")) {
                    username = input.getString("username");
                }
                if (input.has("token")) {
                    token = input.getString("token");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject getJson() {
            JSONObject output = new JSONObject();

            try {
                output.put("username", username);
                output.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return output;
        }

        @Override
        public String toString() {
            return username;
        }
    }


    /**
     * Separate from the file used by KeyValueStorage, so values here are not visible through that
     * class.
     */
    private static final String KEY_SHARED_PREFS = "WebWeaver_Data";

    private static final String KEY_SESSION_ID = "KEY_SESSION_ID";
    private static final String KEY_CURRENT_USER = "KEY_CURRENT_USER";
    private static final String KEY_LOGIN_LIST = "KEY_LOGIN_LIST";
    private static final String KEY_SAVED_LOGIN = "KEY_SAVED_LOGIN";
    private static final String KEY_LAST_HOST_URL = "KEY_LAST_HOST_URL";
    private static final String KEY_FIREBASE_TOKEN = "KEY_FIREBASE_TOKEN";

    /**
     * Staging fields filled by keepUsername and addToken and consumed by save.
     */
    private boolean keptAddtoList = false;
    private boolean keptStayLogged = false;
    private String keptUsername = null;
    private String keptToken = null;

    public void keepUsername(String username, boolean addToList, boolean stayLogged) {
        keptUsername = username;
        keptAddtoList = addToList;
        keptStayLogged = stayLogged;
    }

    public LoginStore addToken(String token) {
        keptToken = token;

        return this;
    }

    /**
     * Does nothing unless keepUsername set a username and addToken set a token first; the staged
     * values are not cleared afterwards.
     */
    public void save() {
        if (keptUsername != null && keptToken != null) {
            saveLogin(keptUsername, keptToken, keptAddtoList, keptStayLogged);
        }
    }

	/**
     * Saves the login information entered by the user
     * @param username username of the user
     * @param token token for given username
     * @param addToList add login information to the saved user logins
     * @param stayLoggedIn stay logged in for next start of app
	 */
	public void saveLogin(String username, String token, boolean addToList, boolean stayLoggedIn) {
		UserLogin oneLogin = new UserLogin();
		
		oneLogin.username = username;
		oneLogin.token = token;

		// Without stayLoggedIn any earlier saved login is cleared as well.
		if (stayLoggedIn) {
		    savedLogin = oneLogin;
		} else {
		    savedLogin = null;
		}
		
		if (addToList) {
			// Replaces an entry with the same username and then ends the loop by pushing i past
			// the end; e.g. list [a, b] with b saved again gives [a, b'], while c gives [a, b, c].
			for (int i = 0; i < storedLogins.size(); i++) {
				if (storedLogins.get(i).username.equals(username)) {
					storedLogins.set(i, oneLogin);
					oneLogin = null;
					
					i = storedLogins.size();
				}
			}
			
			if (oneLogin != null) {
				storedLogins.add(oneLogin);
			}
		}
		
		// The whole list is written every time, even when addToList is false.
		JSONArray listLogins = new JSONArray();
		
		for (int i = 0; i < storedLogins.size(); i++) {
			listLogins.put(storedLogins.get(i).getJson());
		}

		setStringPreference(KEY_LOGIN_LIST, listLogins.toString());
		setSavedLogin(savedLogin);
	}
	
	public void removeLogin(String loginName) {
		// Removes only the first matching entry; an unknown name leaves the list unchanged but
		// still rewrites it.
		for (int i = 0; i < storedLogins.size(); i++) {
			if (storedLogins.get(i).username.equals(loginName)) {
				storedLogins.remove(i);
				i = storedLogins.size();
			}
		}
		
		JSONArray listLogins = new JSONArray();
		
		for (int i = 0; i < storedLogins.size(); i++) {
			listLogins.put(storedLogins.get(i).getJson());
		}

		setStringPreference(KEY_LOGIN_LIST, listLogins.toString());
	}


	/**
	 *  String encryption method -----------------------------------------------------------------
	 */
    private void setStringPreference(String key, String value) {
        // Any entry stored under the older key format is deleted first, so only the current format
        // remains after a write.
        String encryptKey  = StringCrypto.encryptOld(key);

        // Remove old encrypted key / value pairs
        if (sharedPreferences.contains(encryptKey)) {
            sharedPreferences.edit().remove(encryptKey).apply();
        }

        encryptKey = StringCrypto.encrypt(key);

        if (value != null) {
            String encryptValue = StringCrypto.encrypt(value);
            // The trimmed key is written, which is why getStringPreference also looks the key up
            // in trimmed form.
            sharedPreferences.edit().putString(encryptKey.trim(), encryptValue).apply();
        } else {
            // A null value deletes the key in both its untrimmed and its trimmed form.
            if (sharedPreferences.contains(encryptKey)) {
                sharedPreferences.edit().remove(encryptKey).apply();
            }
            if (sharedPreferences.contains(encryptKey.trim())) {
                sharedPreferences.edit().remove(encryptKey.trim()).apply();
            }
        }
    }

    private String getStringPreference(String key) {
        String encryptKey = StringCrypto.encrypt(key);
        String encryptValue = sharedPreferences.getString(encryptKey, null);

        if (encryptValue != null) {
            return StringCrypto.decrypt(encryptValue);
        } else {
            // Check for values stored under the trimmed encrypted key
            encryptKey = sharedPreferences.getString(encryptKey.trim(), null);
            if (encryptKey != null) {
                return StringCrypto.decrypt(encryptKey);
            } else {
                // Check for old encryption method
                encryptKey = StringCrypto.encryptOld(key);
                encryptValue = sharedPreferences.getString(encryptKey, null);

                if (encryptValue != null) {
                    String value = StringCrypto.decryptOld(encryptValue);

                    // Move stored key to new encrypted String
                    setStringPreference(key, value);
                    return value;
                } else {
                    return null;
                }
            }
        }
    }
}
