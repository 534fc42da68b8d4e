/*
 * Maps a UserProfile to and from one user's SharedPreferences, one key at a time, through the
 * static loadPref and savePref switches. loadUser builds a new profile by calling loadPref for
 * each key in a fixed order and turns the first false result into a PreferencesException. write
 * mirrors this: it calls savePref into the inherited editor, adds a version int, commits once, and
 * only then writes the nested stores when recursive is set. Invoice and shipping fields live in
 * two MediaInfo objects, which loading creates lazily and saving requires to exist. Both paths end
 * by setting lastSaved: from the stored last-modified date on load, and from the current time on
 * write.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.MediaInfo;
import app.settings.UserProfile;

import java.util.Date;

/**
 * Typed on UserProfile through UserPrefsStore. prefs, editor, context, userId and commit() are not
 * declared here, so they come from that superclass, and each instance works on the store of the
 * single userId it was built with.
 */
public class UserProfilePrefs extends UserPrefsStore<UserProfile> {

    /**
     * Log tag passed to every FileLogger call in this class.
     */
    public final static String TAG = "h";

    /**
     * The superclass keeps the context and userId. loadUser and write later pass the same pair to
     * each nested store, so a profile and its children are read and written for one userId.
     */
    public UserProfilePrefs(Context context, int userId) {
        super(context, userId);
    }

    /**
     * Get or create invoice address
     */
    private static MediaInfo getOrCreateInvoiceAddress(UserProfile user) {
        // Each invoice case of loadPref calls this, so the first invoice key creates the MediaInfo
        // and attaches it to the profile, and later keys fill that same object. An existing object
        // is returned as is, so values already set on it are kept.
        MediaInfo address = user.getInvoiceAddress();
        if (address == null) {
            address = new MediaInfo();
            user.setInvoiceAddress(address);
        }
        return address;
    }

    /**
     * Get or create shipping address
     */
    private static MediaInfo getOrCreateShippingAddress(UserProfile user) {
        // This uses the same lazy creation as the invoice address, but on the shipping address.
        // Shipping keys never write into the invoice object.
        MediaInfo address = user.getShippingAddress();
        if (address == null) {
            address = new MediaInfo();
            // The new object is attached before it is returned, so the caller's setter writes into
            // the profile itself. Loading any shipping key therefore leaves a non-null shipping
            // address, which savePref needs for every shipping key.
            user.setShippingAddress(address);
        }
        return address;
    }

    /**
     * Parse object from prefs
     *
     * @return true if loading was successful, false if not
     */
    public static boolean loadPref(SharedPreferences prefs, String key, UserProfile user) {
        // Input validation
        if (prefs == null) {
            // Null arguments fail like a missing key: false, with nothing logged. loadUser then
            // reports this as a PreferencesException for that key.
            return false;
        }
        if (key == null) {
            return false;
        }
        if (user == null) {
            return false;
        }
        // A non-string key must be present before anything is read, so the 0 defaults passed to
        // the getters below are never returned for it. A missing non-string key returns false,
        // which makes loadUser throw. On Android, putString with a null value removes the key, so
        // a missing string key is read back as null through the null default of getString.
        if (!prefs.contains(key) && !isNullableStringKey(key)) {
            FileLogger.error(TAG, "Key not in shared preferences: " + key);
            return false;
        }
        // Only the key name is logged, not the stored value.
        FileLogger.debug(TAG, "Loading key " + key);
        // The catch blocks below turn a badly typed or badly formatted stored value into false
        // instead of an exception. loadUser then throws its own message naming the key.
        try {
            // A String switch compares with equals, so each key must be spelled exactly as
            // savePref writes it, or the load falls to the default branch.
            switch (key) {
                case "prefUserType":
                    // String fields are read as they are; a string key that is absent sets null on
                    // the profile through the null default.
                    user.setUserType(prefs.getString("prefUserType", null));
                    break;
                case "prefEmail":
                    user.setEmail(prefs.getString("prefEmail", null));
                    break;
                case "nameOfUser":
                    user.setFirstName(prefs.getString("nameOfUser", null));
                    break;
                case "lastNameOfUser":
                    user.setLastName(prefs.getString("lastNameOfUser", null));
                    break;
                case "genderOfUser":
                    // savePref stores the gender as the enum constant's name. valueOf needs an
                    // exact, case-sensitive match: "MALE" only resolves if a constant has that
                    // exact name, and an unmatched name throws IllegalArgumentException, which is
                    // caught below.
                    user.setGender(UserProfile.Gender.valueOf(prefs.getString("genderOfUser", null)));
                    break;
                case "dateOfBirthOfUser":
                    // savePref stores the value as epoch milliseconds with putLong. A value saved
                    // under this key with putString would make getLong throw ClassCastException,
                    // which is caught below.
                    user.setBirthDate(new Date(prefs.getLong("dateOfBirthOfUser", 0)));
                    break;
                case "prefSkypeId":
                    user.setSkypeId(prefs.getString("prefSkypeId", null));
                    break;
                case "prefPhoneNum":
                    user.setPhoneNumber(prefs.getString("prefPhoneNum", null));
                    break;
                case "prefFitnessLevel":
                    // These numbers are stored as text. For example, "180" parses back to 180,
                    // while text such as "180.5" or "" throws NumberFormatException, and the load
                    // returns false.
                    user.setFitnessLevel(Integer.parseInt(prefs.getString("prefFitnessLevel", null)));
                    break;
                case "prefBodyMassIndex":
                    user.setBodyMassIndex(Integer.parseInt(prefs.getString("prefBodyMassIndex", null)));
                    break;
                case "prefWeight":
                    // Float fields round-trip through Float.toString: a weight of 72.5f is saved
                    // as "72.5", and parseFloat gives back 72.5f exactly.
                    user.setWeight(Float.parseFloat(prefs.getString("prefWeight", null)));
                    break;
                case "prefHeight":
                    user.setHeight(Float.parseFloat(prefs.getString("prefHeight", null)));
                    break;
                case "prefAvgCadence":
                    user.setAvgCadence(Float.parseFloat(prefs.getString("prefAvgCadence", null)));
                    break;
                case "prefHeartRateUserMin":
                    user.setRestingHeartRate(Integer.parseInt(prefs.getString("prefHeartRateUserMin", null)));
                    break;
                case "prefHeartRateUserMax":
                    user.setMaxHeartRate(Integer.parseInt(prefs.getString("prefHeartRateUserMax", null)));
                    break;
                case "prefCompanyInvoice":
                    // Every invoice setter goes through getOrCreateInvoiceAddress, so the invoice
                    // keys can be loaded in any order without losing earlier values.
                    getOrCreateInvoiceAddress(user).setCompany(prefs.getString("prefCompanyInvoice", null));
                    break;
                case "prefAddress1Invoice":
                    getOrCreateInvoiceAddress(user).setAddressLine1(prefs.getString("prefAddress1Invoice", null));
                    break;
                case "prefAddress2Invoice":
                    getOrCreateInvoiceAddress(user).setAddressLine2(prefs.getString("prefAddress2Invoice", null));
                    break;
                case "prefPostalCodeInvoice":
                    getOrCreateInvoiceAddress(user).setPostalCode(prefs.getString("prefPostalCodeInvoice", null));
                    break;
                case "prefCityInvoice":
                    getOrCreateInvoiceAddress(user).setCity(prefs.getString("prefCityInvoice", null));
                    break;
                case "prefStateInvoiceId":
                    getOrCreateInvoiceAddress(user).setStateId(prefs.getString("prefStateInvoiceId", null));
                    break;
                case "prefStateInvoice":
                    getOrCreateInvoiceAddress(user).setState(prefs.getString("prefStateInvoice", null));
                    break;
                case "prefCountryInvoiceId":
                    getOrCreateInvoiceAddress(user).setCountryId(prefs.getString("prefCountryInvoiceId", null));
                    break;
                case "prefAvgLength":
                    // Reads the invoice country from the key prefAvgLength, the same key savePref
                    // writes it to. Changing the key on only one side stops the country from
                    // round-tripping.
                    getOrCreateInvoiceAddress(user).setCountry(prefs.getString("prefAvgLength", null));
                    break;
                case "prefCompanyShipping":
                    getOrCreateShippingAddress(user).setCompany(prefs.getString("prefCompanyShipping", null));
                    break;
                case "prefAddress1Shipping":
                    getOrCreateShippingAddress(user).setAddressLine1(prefs.getString("prefAddress1Shipping", null));
                    break;
                case "prefAddress2Shipping":
                    getOrCreateShippingAddress(user).setAddressLine2(prefs.getString("prefAddress2Shipping", null));
                    break;
                case "prefPostalCodeShipping":
                    getOrCreateShippingAddress(user).setPostalCode(prefs.getString("prefPostalCodeShipping", null));
                    break;
                case "prefCityShipping":
                    getOrCreateShippingAddress(user).setCity(prefs.getString("prefCityShipping", null));
                    break;
                case "prefStateShippingId":
                    getOrCreateShippingAddress(user).setStateId(prefs.getString("prefStateShippingId", null));
                    break;
                case "prefStateShipping":
                    getOrCreateShippingAddress(user).setState(prefs.getString("prefStateShipping", null));
                    break;
                case "prefCountryShippingId":
                    getOrCreateShippingAddress(user).setCountryId(prefs.getString("prefCountryShippingId", null));
                    break;
                case "prefCountryShipping":
                    getOrCreateShippingAddress(user).setCountry(prefs.getString("prefCountryShipping", null));
                    break;
                case "prefProfileLastModifiedDate":
                    // Read last by loadUser. Like the birth date, it is stored as epoch
                    // milliseconds with putLong.
                    user.setLastModified(new Date(prefs.getLong("prefProfileLastModifiedDate", 0)));
                    break;
                default:
                    // An unknown key is logged and returns false rather than throwing. A
                    // misspelled key in a caller therefore shows up as a PreferencesException in
                    // loadUser.
                    FileLogger.error(TAG, "Unknown key " + key);
                    return false;
            }
        } catch (ClassCastException e) {
            // Thrown by the typed getters when the stored value has another type, for example a
            // value saved with putLong but read here with getString.
            FileLogger.error(TAG, "Wrong data type for " + key + ": " + e.getMessage());
            return false;
        } catch (NumberFormatException e) {
            // This catch must come before the IllegalArgumentException one. NumberFormatException
            // is its subclass, and Java rejects a catch that an earlier, broader catch already
            // covers.
            FileLogger.error(TAG, "Could not parse " + key + ": " + e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            // Reached by Gender.valueOf when the stored name matches no constant.
            FileLogger.error(TAG, "Unknown value for " + key + ": " + e.getMessage());
            return false;
        }

        // True means the value was read and set. For a missing string key this includes setting
        // null.
        return true;
    }

    /**
     * Parse object from prefs
     *
     * @return true if loading was successful, false if not
     */
    private boolean loadPrefFromStore(String key, UserProfile user) {
        // Binds the static loadPref to this instance's inherited prefs; loadUser reads every key
        // through here.
        return loadPref(prefs, key, user);
    }

    /**
     * Lists the keys that are read with getLong or parsed from text. Any other key counts as
     * nullable, including an unknown one: for an unknown key the contains check in loadPref
     * passes, and the switch default reports it instead.
     */
    private static boolean isNullableStringKey(String key) {
        switch (key) {
            case "genderOfUser":
            case "dateOfBirthOfUser":
            case "prefFitnessLevel":
            case "prefBodyMassIndex":
            case "prefWeight":
            case "prefHeight":
            case "prefAvgCadence":
            case "prefHeartRateUserMin":
            case "prefHeartRateUserMax":
            case "prefProfileLastModifiedDate":
                // If one of these keys is absent, loadPref returns false before any getter or
                // parse runs.
                return false;
            default:
                return true;
        }
    }

    /**
     * Put data into prefs
     *
     * @return true if putting data into prefs was successful, false if not
     */
    public static boolean savePref(UserProfile user, SharedPreferences.Editor prefEditor, String key) {
        // Input validation
        if (user == null) {
            return false;
        }
        if (prefEditor == null) {
            return false;
        }
        if (key == null) {
            return false;
        }

        FileLogger.debug(TAG, "Putting key " + key);
        // Every branch only puts into the editor; nothing reaches storage until the caller
        // commits.
        switch (key) {
            case "prefUserType":
                // String fields are passed through without a null check, unlike gender and birth
                // date below.
                prefEditor.putString("prefUserType", user.getUserType());
                break;
            case "prefEmail":
                prefEditor.putString("prefEmail", user.getEmail());
                break;
            case "nameOfUser":
                prefEditor.putString("nameOfUser", user.getFirstName());
                break;
            case "lastNameOfUser":
                prefEditor.putString("lastNameOfUser", user.getLastName());
                break;
            case "genderOfUser":
                UserProfile.Gender gender = user.getGender();
                // A profile without a gender cannot be saved. false here becomes a
                // PreferencesException in write, before commit is reached.
                if (gender == null) {
                    return false;
                }
                // name() is the inverse of the valueOf in loadPref, so the stored text always
                // matches a constant of the Gender enum.
                prefEditor.putString("genderOfUser", gender.name());
                break;
            case "dateOfBirthOfUser":
                Date birthDate = user.getBirthDate();
                if (birthDate == null) {
                    return false;
                }
                // getTime gives milliseconds since the epoch, and loadPref rebuilds the Date from
                // that same long value.
                prefEditor.putLong("dateOfBirthOfUser", birthDate.getTime());
                break;
            case "prefSkypeId":
                prefEditor.putString("prefSkypeId", user.getSkypeId());
                break;
            case "prefPhoneNum":
                prefEditor.putString("prefPhoneNum", user.getPhoneNumber());
                break;
            case "prefFitnessLevel":
                // Stored with putString rather than putInt because loadPref reads these keys with
                // getString and parses them. Changing only one side would make every later load
                // fail with ClassCastException.
                prefEditor.putString("prefFitnessLevel", Integer.toString(user.getFitnessLevel()));
                break;
            case "prefBodyMassIndex":
                prefEditor.putString("prefBodyMassIndex", Integer.toString(user.getBodyMassIndex()));
                break;
            case "prefWeight":
                // Float.toString writes enough digits for parseFloat in loadPref to return the
                // same float value.
                prefEditor.putString("prefWeight", Float.toString(user.getWeight()));
                break;
            case "prefHeight":
                prefEditor.putString("prefHeight", Float.toString(user.getHeight()));
                break;
            case "prefAvgCadence":
                prefEditor.putString("prefAvgCadence", Float.toString(user.getAvgCadence()));
                break;
            case "prefHeartRateUserMin":
                prefEditor.putString("prefHeartRateUserMin", Integer.toString(user.getRestingHeartRate()));
                break;
            case "prefHeartRateUserMax":
                prefEditor.putString("prefHeartRateUserMax", Integer.toString(user.getMaxHeartRate()));
                break;
            case "prefCompanyInvoice":
                MediaInfo invoiceAddressToWriteCompany = user.getInvoiceAddress();
                // Every invoice key needs the invoice-address MediaInfo to exist. Without it this
                // returns false, and write turns that into a PreferencesException, so a profile
                // without this object cannot be saved.
                if (invoiceAddressToWriteCompany == null) {
                    return false;
                }
                // The MediaInfo value is written as it is, so a null field is handled by putString
                // as the existing comment on loadPref describes.
                prefEditor.putString("prefCompanyInvoice", invoiceAddressToWriteCompany.getCompany());
                break;
            case "prefAddress1Invoice":
                MediaInfo invoiceAddressToWriteAddress1 = user.getInvoiceAddress();
                if (invoiceAddressToWriteAddress1 == null) {
                    return false;
                }
                prefEditor.putString("prefAddress1Invoice", invoiceAddressToWriteAddress1.getAddressLine1());
                break;
            case "prefAddress2Invoice":
                MediaInfo invoiceAddressToWriteAddress2 = user.getInvoiceAddress();
                if (invoiceAddressToWriteAddress2 == null) {
                    return false;
                }
                prefEditor.putString("prefAddress2Invoice", invoiceAddressToWriteAddress2.getAddressLine2());
                break;
            case "prefPostalCodeInvoice":
                MediaInfo invoiceAddressToWritePostalCode = user.getInvoiceAddress();
                if (invoiceAddressToWritePostalCode == null) {
                    return false;
                }
                prefEditor.putString("prefPostalCodeInvoice", invoiceAddressToWritePostalCode.getPostalCode());
                break;
            case "prefCityInvoice":
                MediaInfo invoiceAddressToWriteCity = user.getInvoiceAddress();
                if (invoiceAddressToWriteCity == null) {
                    return false;
                }
                prefEditor.putString("prefCityInvoice", invoiceAddressToWriteCity.getCity());
                break;
            case "prefStateInvoiceId":
                MediaInfo invoiceAddressToWriteStateId = user.getInvoiceAddress();
                if (invoiceAddressToWriteStateId == null) {
                    return false;
                }
                prefEditor.putString("prefStateInvoiceId", invoiceAddressToWriteStateId.getStateId());
                break;
            case "prefStateInvoice":
                MediaInfo invoiceAddressToWriteState = user.getInvoiceAddress();
                if (invoiceAddressToWriteState == null) {
                    return false;
                }
                prefEditor.putString("prefStateInvoice", invoiceAddressToWriteState.getState());
                break;
            case "prefCountryInvoiceId":
                MediaInfo invoiceAddressToWriteCountryId = user.getInvoiceAddress();
                if (invoiceAddressToWriteCountryId == null) {
                    return false;
                }
                prefEditor.putString("prefCountryInvoiceId", invoiceAddressToWriteCountryId.getCountryId());
                break;
            case "prefAvgLength":
                MediaInfo invoiceAddressToWriteCountry = user.getInvoiceAddress();
                if (invoiceAddressToWriteCountry == null) {
                    return false;
                }
                // Writes the invoice country under prefAvgLength, the key loadPref reads it from.
                prefEditor.putString("prefAvgLength", invoiceAddressToWriteCountry.getCountry());
                break;
            case "prefCompanyShipping":
                // Every shipping key needs the shipping-address MediaInfo in the same way. A missing
                // object makes write fail before commit.
                MediaInfo shippingAddressToWriteCompany = user.getShippingAddress();
                if (shippingAddressToWriteCompany == null) {
                    return false;
                }
                prefEditor.putString("prefCompanyShipping", shippingAddressToWriteCompany.getCompany());
                break;
            case "prefAddress1Shipping":
                MediaInfo shippingAddressToWriteAddress1 = user.getShippingAddress();
                if (shippingAddressToWriteAddress1 == null) {
                    return false;
                }
                prefEditor.putString("prefAddress1Shipping", shippingAddressToWriteAddress1.getAddressLine1());
                break;
            case "prefAddress2Shipping":
                MediaInfo shippingAddressToWriteAddress2 = user.getShippingAddress();
                if (shippingAddressToWriteAddress2 == null) {
                    return false;
                }
                prefEditor.putString("prefAddress2Shipping", shippingAddressToWriteAddress2.getAddressLine2());
                break;
            case "prefPostalCodeShipping":
                MediaInfo shippingAddressToWritePostalCode = user.getShippingAddress();
                if (shippingAddressToWritePostalCode == null) {
                    return false;
                }
                prefEditor.putString("prefPostalCodeShipping", shippingAddressToWritePostalCode.getPostalCode());
                break;
            case "prefCityShipping":
                MediaInfo shippingAddressToWriteCity = user.getShippingAddress();
                if (shippingAddressToWriteCity == null) {
                    return false;
                }
                prefEditor.putString("prefCityShipping", shippingAddressToWriteCity.getCity());
                break;
            case "prefStateShippingId":
                MediaInfo shippingAddressToWriteStateId = user.getShippingAddress();
                if (shippingAddressToWriteStateId == null) {
                    return false;
                }
                prefEditor.putString("prefStateShippingId", shippingAddressToWriteStateId.getStateId());
                break;
            case "prefStateShipping":
                MediaInfo shippingAddressToWriteState = user.getShippingAddress();
                if (shippingAddressToWriteState == null) {
                    return false;
                }
                prefEditor.putString("prefStateShipping", shippingAddressToWriteState.getState());
                break;
            case "prefCountryShippingId":
                MediaInfo shippingAddressToWriteCountryId = user.getShippingAddress();
                if (shippingAddressToWriteCountryId == null) {
                    return false;
                }
                prefEditor.putString("prefCountryShippingId", shippingAddressToWriteCountryId.getCountryId());
                break;
            case "prefCountryShipping":
                MediaInfo shippingAddressToWriteCountry = user.getShippingAddress();
                if (shippingAddressToWriteCountry == null) {
                    return false;
                }
                prefEditor.putString("prefCountryShipping", shippingAddressToWriteCountry.getCountry());
                break;
            case "prefProfileLastModifiedDate":
                // Written with putLong, which matches the getLong used for this key in loadPref.
                prefEditor.putLong("prefProfileLastModifiedDate", user.getLastModified().getTime());
                break;
            default:
                // Same handling as in loadPref: an unknown key is logged and returns false, and
                // write turns that into an exception.
                FileLogger.error(TAG, "Unknown key " + key);
                return false;
        }

        // True only means the value is now in the editor; it is not persisted until the commit in
        // write succeeds.
        return true;
    }

    /**
     * Put data into prefs
     *
     * @return true if putting data into prefs was successful, false if not
     */
    private boolean savePrefToStore(UserProfile user, String key) {
        // Binds the static savePref to the inherited editor, so every put from one write call
        // collects in that editor until the single commit.
        return savePref(user, editor, key);
    }

    /**
     * Check if has last modified date
     *
     * @return true if has last modified date, false if not
     */
    public boolean hasLastModifiedDate() {
        // Only checks that the key is present. loadUser throws when this key is absent, so
        // checking first avoids that exception.
        return prefs.contains("prefProfileLastModifiedDate");
    }

    /**
     * Load user profile data from shared preferences
     *
     * @return a filled profile
     * @throws PreferencesException
     */
    public UserProfile loadUser(boolean recursive) throws PreferencesException {
        FileLogger.debug(TAG, "Loading " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        // Initialize default
        UserProfile user = new UserProfile();
        // The id comes from the store, not from any stored key; no key here holds it.
        user.setUserId(userId);

        // Read individual preferences
        if (!loadPrefFromStore("prefUserType", user)) {
            throw new PreferencesException("Unable to load USER_TYPE");
        }
        if (!loadPrefFromStore("prefEmail", user)) {
            throw new PreferencesException("Unable to load EMAIL");
        }
        if (!loadPrefFromStore("nameOfUser", user)) {
            throw new PreferencesException("Unable to load FIRST_NAME");
        }
        if (!loadPrefFromStore("lastNameOfUser", user)) {
            throw new PreferencesException("Unable to load LAST_NAME");
        }
        // Gender, birth date and the numeric keys below must be present: a missing one throws
        // here, whereas a missing string key only sets null.
        if (!loadPrefFromStore("genderOfUser", user)) {
            throw new PreferencesException("Unable to load GENDER");
        }
        if (!loadPrefFromStore("dateOfBirthOfUser", user)) {
            throw new PreferencesException("Unable to load DATE_OF_BIRTH");
        }
        if (!loadPrefFromStore("prefSkypeId", user)) {
            throw new PreferencesException("Unable to load SKYPE_ID");
        }
        if (!loadPrefFromStore("prefPhoneNum", user)) {
            throw new PreferencesException("Unable to load PHONE_NUM");
        }
        if (!loadPrefFromStore("prefFitnessLevel", user)) {
            throw new PreferencesException("Unable to load FITNESS_LEVEL");
        }
        if (!loadPrefFromStore("prefBodyMassIndex", user)) {
            throw new PreferencesException("Unable to load BODY_MASS_INDEX");
        }
        if (!loadPrefFromStore("prefWeight", user)) {
            throw new PreferencesException("Unable to load WEIGHT");
        }
        if (!loadPrefFromStore("prefHeight", user)) {
            throw new PreferencesException("Unable to load HEIGHT");
        }
        if (!loadPrefFromStore("prefAvgCadence", user)) {
            throw new PreferencesException("Unable to load AVG_CADENCE");
        }
        if (!loadPrefFromStore("prefHeartRateUserMin", user)) {
            throw new PreferencesException("Unable to load HEART_RATE_MIN");
        }
        if (!loadPrefFromStore("prefHeartRateUserMax", user)) {
            throw new PreferencesException("Unable to load HEART_RATE_MAX");
        }
        // Every invoice and shipping key is read, and each case creates its address before
        // reading. A profile that loads without an exception therefore has both addresses set,
        // which write needs for every address key.
        if (!loadPrefFromStore("prefCompanyInvoice", user)) {
            throw new PreferencesException("Unable to load COMPANY_INVOICE");
        }
        if (!loadPrefFromStore("prefAddress1Invoice", user)) {
            throw new PreferencesException("Unable to load ADDRESS1_INVOICE");
        }
        if (!loadPrefFromStore("prefAddress2Invoice", user)) {
            throw new PreferencesException("Unable to load ADDRESS2_INVOICE");
        }
        if (!loadPrefFromStore("prefPostalCodeInvoice", user)) {
            throw new PreferencesException("Unable to load POSTAL_CODE_INVOICE");
        }
        if (!loadPrefFromStore("prefCityInvoice", user)) {
            throw new PreferencesException("Unable to load CITY_INVOICE");
        }
        if (!loadPrefFromStore("prefStateInvoiceId", user)) {
            throw new PreferencesException("Unable to load STATE_INVOICE_ID");
        }
        if (!loadPrefFromStore("prefStateInvoice", user)) {
            throw new PreferencesException("Unable to load STATE_INVOICE");
        }
        if (!loadPrefFromStore("prefCountryInvoiceId", user)) {
            throw new PreferencesException("Unable to load COUNTRY_INVOICE_ID");
        }
        if (!loadPrefFromStore("prefAvgLength", user)) {
            throw new PreferencesException("Unable to load COUNTRY_INVOICE");
        }
        if (!loadPrefFromStore("prefCompanyShipping", user)) {
            throw new PreferencesException("Unable to load COMPANY_SHIPPING");
        }
        if (!loadPrefFromStore("prefAddress1Shipping", user)) {
            throw new PreferencesException("Unable to load ADDRESS1_SHIPPING");
        }
        if (!loadPrefFromStore("prefAddress2Shipping", user)) {
            throw new PreferencesException("Unable to load ADDRESS2_SHIPPING");
        }
        if (!loadPrefFromStore("prefPostalCodeShipping", user)) {
            throw new PreferencesException("Unable to load POSTAL_CODE_SHIPPING");
        }
        if (!loadPrefFromStore("prefCityShipping", user)) {
            throw new PreferencesException("Unable to load CITY_SHIPPING");
        }
        if (!loadPrefFromStore("prefStateShippingId", user)) {
            throw new PreferencesException("Unable to load STATE_SHIPPING_ID");
        }
        if (!loadPrefFromStore("prefStateShipping", user)) {
            throw new PreferencesException("Unable to load STATE_SHIPPING");
        }
        if (!loadPrefFromStore("prefCountryShippingId", user)) {
            throw new PreferencesException("Unable to load COUNTRY_SHIPPING_ID");
        }
        if (!loadPrefFromStore("prefCountryShipping", user)) {
            throw new PreferencesException("Unable to load COUNTRY_SHIPPING");
        }

        // Load recursively
        if (recursive) {
            // Load app specific preferences
            user.setPreferences(new UserPreferencesStore(context, userId).loadUserPreferences(true));
            // Each nested store gets the same context and userId and loads its own data with true.
            // An exception from any of them propagates before the last-modified date is read.
            user.setActivities(new TrainingRunStore(context, userId).loadTrainingRuns(true));
            user.setGoals(new TrainingPlanStore(context, userId).loadTrainingPlans(true));
            user.setScheduledWorkouts(new TrainingUnitStore(context, userId).loadTrainingUnits(true));
            user.setStats(new ActivityStore(context, userId).loadActivities(true));
        }

        // Read last modified date
        if (!loadPrefFromStore("prefProfileLastModifiedDate", user)) {
            // The last-modified key is checked only after the nested stores have loaded. When it
            // is missing, a recursive load still throws here after all that work.
            throw new PreferencesException("Unable to load LAST_MODIFIED_DATE");
        }

        // On load, lastSaved takes the stored last-modified date rather than the current time that
        // write uses.
        user.setLastSaved(user.getLastModified());

        return user;
    }

    /**
     * Unlike savePref, this throws instead of returning false, and it stops at the first key that
     * cannot be put.
     */
    @Override
    public void write(UserProfile user, boolean recursive) throws PreferencesException {
        // Input validation
        if (user == null) {
            // A null profile is rejected before anything is put into the editor.
            throw new PreferencesException("user null");
        }

        FileLogger.debug(TAG, "Saving " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        // Write individual preferences
        if (!savePrefToStore(user, "prefUserType")) {
            // The same key order as loadUser. The first false throws before commit, so this call
            // does not commit any of the values it has put.
            throw new PreferencesException("Unable to save USER_TYPE");
        }
        if (!savePrefToStore(user, "prefEmail")) {
            throw new PreferencesException("Unable to save EMAIL");
        }
        if (!savePrefToStore(user, "nameOfUser")) {
            throw new PreferencesException("Unable to save FIRST_NAME");
        }
        if (!savePrefToStore(user, "lastNameOfUser")) {
            throw new PreferencesException("Unable to save LAST_NAME");
        }
        if (!savePrefToStore(user, "genderOfUser")) {
            throw new PreferencesException("Unable to save GENDER");
        }
        if (!savePrefToStore(user, "dateOfBirthOfUser")) {
            throw new PreferencesException("Unable to save DATE_OF_BIRTH");
        }
        if (!savePrefToStore(user, "prefSkypeId")) {
            throw new PreferencesException("Unable to save SKYPE_ID");
        }
        if (!savePrefToStore(user, "prefPhoneNum")) {
            throw new PreferencesException("Unable to save PHONE_NUM");
        }
        if (!savePrefToStore(user, "prefFitnessLevel")) {
            throw new PreferencesException("Unable to save FITNESS_LEVEL");
        }
        if (!savePrefToStore(user, "prefBodyMassIndex")) {
            throw new PreferencesException("Unable to save BODY_MASS_INDEX");
        }
        if (!savePrefToStore(user, "prefWeight")) {
            throw new PreferencesException("Unable to save WEIGHT");
        }
        if (!savePrefToStore(user, "prefHeight")) {
            throw new PreferencesException("Unable to save HEIGHT");
        }
        if (!savePrefToStore(user, "prefAvgCadence")) {
            throw new PreferencesException("Unable to save AVG_CADENCE");
        }
        if (!savePrefToStore(user, "prefHeartRateUserMin")) {
            throw new PreferencesException("Unable to save HEART_RATE_MIN");
        }
        if (!savePrefToStore(user, "prefHeartRateUserMax")) {
            throw new PreferencesException("Unable to save HEART_RATE_MAX");
        }
        if (!savePrefToStore(user, "prefCompanyInvoice")) {
            throw new PreferencesException("Unable to save COMPANY_INVOICE");
        }
        if (!savePrefToStore(user, "prefAddress1Invoice")) {
            throw new PreferencesException("Unable to save ADDRESS1_INVOICE");
        }
        if (!savePrefToStore(user, "prefAddress2Invoice")) {
            throw new PreferencesException("Unable to save ADDRESS2_INVOICE");
        }
        if (!savePrefToStore(user, "prefPostalCodeInvoice")) {
            throw new PreferencesException("Unable to save POSTAL_CODE_INVOICE");
        }
        if (!savePrefToStore(user, "prefCityInvoice")) {
            throw new PreferencesException("Unable to save CITY_INVOICE");
        }
        if (!savePrefToStore(user, "prefStateInvoiceId")) {
            throw new PreferencesException("Unable to save STATE_INVOICE_ID");
        }
        if (!savePrefToStore(user, "prefStateInvoice")) {
            throw new PreferencesException("Unable to save STATE_INVOICE");
        }
        if (!savePrefToStore(user, "prefCountryInvoiceId")) {
            throw new PreferencesException("Unable to save COUNTRY_INVOICE_ID");
        }
        if (!savePrefToStore(user, "prefAvgLength")) {
            throw new PreferencesException("Unable to save COUNTRY_INVOICE");
        }
        if (!savePrefToStore(user, "prefCompanyShipping")) {
            throw new PreferencesException("Unable to save COMPANY_SHIPPING");
        }
        if (!savePrefToStore(user, "prefAddress1Shipping")) {
            throw new PreferencesException("Unable to save ADDRESS1_SHIPPING");
        }
        if (!savePrefToStore(user, "prefAddress2Shipping")) {
            throw new PreferencesException("Unable to save ADDRESS2_SHIPPING");
        }
        if (!savePrefToStore(user, "prefPostalCodeShipping")) {
            throw new PreferencesException("Unable to save POSTAL_CODE_SHIPPING");
        }
        if (!savePrefToStore(user, "prefCityShipping")) {
            throw new PreferencesException("Unable to save CITY_SHIPPING");
        }
        if (!savePrefToStore(user, "prefStateShippingId")) {
            throw new PreferencesException("Unable to save STATE_SHIPPING_ID");
        }
        if (!savePrefToStore(user, "prefStateShipping")) {
            throw new PreferencesException("Unable to save STATE_SHIPPING");
        }
        if (!savePrefToStore(user, "prefCountryShippingId")) {
            throw new PreferencesException("Unable to save COUNTRY_SHIPPING_ID");
        }
        if (!savePrefToStore(user, "prefCountryShipping")) {
            throw new PreferencesException("Unable to save COUNTRY_SHIPPING");
        }

        // Write version code
        editor.putInt("prefSharedPrefsVersion", 1);

        // Write last modified date
        if (!savePrefToStore(user, "prefProfileLastModifiedDate")) {
            throw new PreferencesException("Unable to save LAST_MODIFIED_DATE");
        }

        // Commit data to prefs
        if (!commit()) {
            // This is the only place this method persists anything: the version int, the
            // last-modified date and all profile keys go out in one commit. A false result throws
            // before the nested stores and lastSaved are touched.
            throw new PreferencesException("Commit failed");
        }

        // Write recursively
        if (recursive) {
            // Write app specific preferences
            new UserPreferencesStore(context, userId).write(user.getPreferences(), true);
            // The nested stores, starting with UserPreferencesStore above, are each written
            // separately after the profile commit. If one of them throws, the profile keys are
            // already committed, the remaining stores are skipped and lastSaved is not updated.
            new TrainingRunStore(context, userId).write(user.getActivities(), true);
            new TrainingPlanStore(context, userId).write(user.getGoals(), true);
            new TrainingUnitStore(context, userId).write(user.getScheduledWorkouts(), true);
            new ActivityStore(context, userId).write(user.getStats(), true);
        }

        // lastSaved gets the current time, and only after the commit and any nested writes have
        // succeeded.
        user.setLastSaved(new Date());
    }
}
