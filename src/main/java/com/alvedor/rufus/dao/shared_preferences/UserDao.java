/*
 * Maps a User and its invoice and shipping addresses to and from Android SharedPreferences
 * entries, with one key per field. The static loadValue and putValue handle a single key each
 * through a string switch. They store numbers as decimal strings, dates as epoch milliseconds and
 * the gender enum by its constant name. load and save call them for every field in a fixed order
 * and turn the first false result into a DaoException naming that field. save stages every put on
 * the inherited editor, adds the format version and last-modified stamp last, then commits once.
 * With isRecursive set, load and save also delegate to five per-user DAOs built from the same
 * context and userId.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.Address;
import com.alvedor.rufus.environment.User;

import java.util.Date;

/**
 * Reads from the inherited prefs and stages writes on the inherited editor, which only reach
 * storage when save calls commit(). Field-level work is in the static helpers, so other code
 * holding its own SharedPreferences or Editor can reuse the same key-to-field mapping without an
 * instance.
 */
public class UserDao extends BaseUserDao<User> {
    /**
     * Log tag for every message below. It is the simple class name, so log lines from this DAO can
     * be filtered by it.
     */
    public static final String TAG = UserDao.class.getSimpleName();

    /**
     * Each key's string is what is stored on disk, and each constant is matched by a case label in
     * loadValue and putValue. The string values must stay unique, because two constants with the
     * same value would become duplicate case labels and fail to compile. Changing a string orphans
     * data already saved under the old string: load would then report the key as missing.
     */
    public static final class PreferenceKeys {
        /**
         * Written by save as an int holding SHARED_PREFS_VERSION. Neither loadValue nor putValue
         * has a case for it, so passing it to either one reaches the default branch and returns
         * false.
         */
        public static final String SHARED_PREFS_VERSION = "prefSharedPrefsVersion";
        public static final String USER_TYPE = "prefUserType";
        public static final String EMAIL = "prefEmail";
        public static final String FIRST_NAME = "nameOfUser";
        public static final String LAST_NAME = "lastNameOfUser";
        public static final String GENDER = "genderOfUser";
        public static final String DATE_OF_BIRTH = "dateOfBirthOfUser";
        public static final String SKYPE_ID = "prefSkypeId";
        public static final String PHONE_NUM = "prefPhoneNum";
        public static final String FITNESS_LEVEL = "prefFitnessLevel";
        public static final String BODY_MASS_INDEX = "prefBodyMassIndex";
        public static final String WEIGHT = "prefWeight";
        public static final String HEIGHT = "prefHeight";
        public static final String AVG_CADENCE = "prefAvgCadence";
        public static final String HEART_RATE_MIN = "prefHeartRateUserMin";
        public static final String HEART_RATE_MAX = "prefHeartRateUserMax";
        public static final String TRAINING_PLAN_SUBSCRIPTION = "trainingPlanSubscription";
        public static final String REST_HEART_BEAT = "prefUserRestHeartBeat";
        public static final String COMPANY_INVOICE = "prefCompanyInvoice";
        public static final String ADDRESS1_INVOICE = "prefAddress1Invoice";
        public static final String ADDRESS2_INVOICE = "prefAddress2Invoice";
        public static final String POSTAL_CODE_INVOICE = "prefPostalCodeInvoice";
        public static final String CITY_INVOICE = "prefCityInvoice";
        public static final String STATE_INVOICE = "prefStateInvoice";
        public static final String STATE_INVOICE_ID = "prefStateInvoiceId";
        public static final String COUNTRY_INVOICE = "prefAvgLength";
        public static final String COUNTRY_INVOICE_ID = "prefCountryInvoiceId";
        public static final String COMPANY_SHIPPING = "prefCompanyShipping";
        public static final String ADDRESS1_SHIPPING = "prefAddress1Shipping";
        public static final String ADDRESS2_SHIPPING = "prefAddress2Shipping";
        public static final String POSTAL_CODE_SHIPPING = "prefPostalCodeShipping";
        public static final String CITY_SHIPPING = "prefCityShipping";
        public static final String STATE_SHIPPING = "prefStateShipping";
        public static final String STATE_SHIPPING_ID = "prefStateShippingId";
        public static final String COUNTRY_SHIPPING = "prefCountryShipping";
        public static final String COUNTRY_SHIPPING_ID = "prefCountryShippingId";
        /**
         * Serves as the existence marker checked by doesPreferencesExist. save stages it only
         * after every other field has been put successfully.
         */
        public static final String LAST_MODIFIED_DATE = "prefProfileLastModifiedDate";
    }

    /**
     * Format version value written under PreferenceKeys.SHARED_PREFS_VERSION on every successful
     * save. It is not read back anywhere in this class.
     */
    public static final int SHARED_PREFS_VERSION = 1;

    /**
     * The context and userId are kept by the base class. load and save pass this.context and
     * this.userId to each nested DAO, so all of them work on the same user.
     */
    public UserDao(Context context, int userId) {
        super(context, userId);
    }

    /**
     * Only the marker key is checked, not the other fields. A save that fails on an earlier field
     * throws before this key is staged and before commit, so that failed save does not create the
     * marker.
     */
    @Override
    public boolean doesPreferencesExist() {
        // Per definition, if the last modified date of the user profile is not stored in the
        // preferences, the preferences do not exist.
        return prefs.contains(PreferenceKeys.LAST_MODIFIED_DATE);
    }

    /**
     * Creates the invoice Address on first use and attaches it to the user, so each invoice field
     * read by loadValue can be set independently in any order. Later calls return the same
     * instance, and all nine invoice fields land on one object.
     */
    private static Address initAndGetInvoiceAddress(User user) {
        Address invoiceAddress = user.getInvoiceAddress();
        if (invoiceAddress == null) {
            invoiceAddress = new Address();
            user.setInvoiceAddress(invoiceAddress);
        }
        return invoiceAddress;
    }

    /**
     * Shipping counterpart of initAndGetInvoiceAddress. It lazily creates and attaches one Address
     * that all nine shipping keys then fill.
     */
    private static Address initAndGetShippingAddress(User user) {
        Address shippingAddress = user.getShippingAddress();
        if (shippingAddress == null) {
            shippingAddress = new Address();
            user.setShippingAddress(shippingAddress);
        }
        return shippingAddress;
    }

    /**
     * Convenience for load, which binds the instance's prefs. Note the parameter order is (prefs,
     * key, user) here, while the static putValue takes (user, editor, key).
     */
    private boolean loadValue(String key, User user) {
        return loadValue(prefs, key, user);
    }

    /**
     * Copies the one stored value named by key into the matching User or Address field, and
     * reports success as a boolean instead of throwing. It returns false if any argument is null,
     * if the key is absent, if the key has no case, or if the stored value has the wrong type or
     * cannot be parsed. On false, the user may have been partly filled by earlier calls; this call
     * leaves no field set for the failing key, except that an address object may already have been
     * created.
     */
    public static boolean loadValue(SharedPreferences prefs, String key, User user) {
        // Guarding key here also protects the switch below, since switching on a null String would
        // throw NullPointerException.
        if (prefs == null || key == null || user == null) {
            return false;
        }
        boolean result = true;

        // The contains check runs first, so the defaults passed to getString and getLong below are
        // never returned for this key. A stored entry always wins over the default.
        if (!prefs.contains(key)) {
            Log.e(TAG, "Key not in shared preferences: " + key);
            result = false;
        } else {
            Log.d(TAG, "Loading key " + key);
            try {
                // A String switch compares with equals, so the key must equal one of the
                // PreferenceKeys strings exactly. Passing a constant is the normal use, and
                // another string with the same text also matches.
                switch (key) {
                    case PreferenceKeys.USER_TYPE:
                        // Plain text fields are stored and read as strings with no conversion.
                        // Whatever putValue wrote comes back unchanged.
                        String valueUserType = prefs.getString(PreferenceKeys.USER_TYPE, null);
                        user.setUserType(valueUserType);
                        break;
                    case PreferenceKeys.EMAIL:
                        String valueEmail = prefs.getString(PreferenceKeys.EMAIL, null);
                        user.setEmail(valueEmail);
                        break;
                    case PreferenceKeys.FIRST_NAME:
                        String valueFirstName = prefs.getString(PreferenceKeys.FIRST_NAME, null);
                        user.setFirstName(valueFirstName);
                        break;
                    case PreferenceKeys.LAST_NAME:
                        String valueLastName = prefs.getString(PreferenceKeys.LAST_NAME, null);
                        user.setLastName(valueLastName);
                        break;
                    case PreferenceKeys.GENDER:
                        // Gender.valueOf throws IllegalArgumentException for a name that matches
                        // no constant. That exception is caught below and gives false.
                        String strGender = prefs.getString(PreferenceKeys.GENDER, null);
                        User.Gender gender = User.Gender.valueOf(strGender);
                        user.setGender(gender);
                        break;
                    case PreferenceKeys.DATE_OF_BIRTH:
                        // The millisecond count written by putValue via Date.getTime() becomes a
                        // Date again. For example, 86400000 is one day after the epoch.
                        long dateOfBirthMillis = prefs.getLong(PreferenceKeys.DATE_OF_BIRTH, 0);
                        Date dateOfBirth = new Date(dateOfBirthMillis);
                        user.setDateOfBirth(dateOfBirth);
                        break;
                    case PreferenceKeys.SKYPE_ID:
                        String valueSkypeId = prefs.getString(PreferenceKeys.SKYPE_ID, null);
                        user.setSkypeId(valueSkypeId);
                        break;
                    case PreferenceKeys.PHONE_NUM:
                        String valuePhoneNum = prefs.getString(PreferenceKeys.PHONE_NUM, null);
                        user.setPhoneNum(valuePhoneNum);
                        break;
                    case PreferenceKeys.FITNESS_LEVEL:
                        String valueFitnessLevel = prefs.getString(PreferenceKeys.FITNESS_LEVEL, null);
                        // Numeric fields are kept as strings, so they must be parsed back. For
                        // example, a stored "3" becomes 3. A stored "3.5" or "abc" makes parseInt
                        // throw NumberFormatException, which the catch below turns into false.
                        user.setFitnessLevel(Integer.parseInt(valueFitnessLevel));
                        break;
                    case PreferenceKeys.BODY_MASS_INDEX:
                        String valueBodyMassIndex = prefs.getString(PreferenceKeys.BODY_MASS_INDEX, null);
                        user.setBodyMassIndex(Integer.parseInt(valueBodyMassIndex));
                        break;
                    case PreferenceKeys.WEIGHT:
                        String valueWeightKg = prefs.getString(PreferenceKeys.WEIGHT, null);
                        // Float fields go through Float.toString on save and Float.parseFloat
                        // here. For example, 72.5f is stored as "72.5" and reads back as 72.5f
                        // exactly, because Float.toString output parses back to the same float.
                        user.setWeightInKg(Float.parseFloat(valueWeightKg));
                        break;
                    case PreferenceKeys.HEIGHT:
                        String valueHeightCm = prefs.getString(PreferenceKeys.HEIGHT, null);
                        user.setHeightInCm(Float.parseFloat(valueHeightCm));
                        break;
                    case PreferenceKeys.AVG_CADENCE:
                        String valueCadence = prefs.getString(PreferenceKeys.AVG_CADENCE, null);
                        user.setAvgCadence(Float.parseFloat(valueCadence));
                        break;
                    case PreferenceKeys.HEART_RATE_MIN:
                        String valueMinHRInBpm = prefs.getString(PreferenceKeys.HEART_RATE_MIN, null);
                        // Same integer-string round trip as the fitness level. For example, "55"
                        // becomes 55, and any non-integer text fails the load for this key.
                        user.setMinHRInBpm(Integer.parseInt(valueMinHRInBpm));
                        break;
                    case PreferenceKeys.HEART_RATE_MAX:
                        String valueMaxHRInBpm = prefs.getString(PreferenceKeys.HEART_RATE_MAX, null);
                        user.setMaxHRInBpm(Integer.parseInt(valueMaxHRInBpm));
                        break;
                    case PreferenceKeys.COMPANY_INVOICE: {
                        // Each invoice case fetches or creates the shared invoice Address before
                        // setting its one field, so no case depends on another invoice key having
                        // been read first.
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setCompany(prefs.getString(PreferenceKeys.COMPANY_INVOICE, null));
                        break;
                    }
                    case PreferenceKeys.ADDRESS1_INVOICE: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setAddressLine1(prefs.getString(PreferenceKeys.ADDRESS1_INVOICE, null));
                        break;
                    }
                    case PreferenceKeys.ADDRESS2_INVOICE: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setAddressLine2(prefs.getString(PreferenceKeys.ADDRESS2_INVOICE, null));
                        break;
                    }
                    case PreferenceKeys.POSTAL_CODE_INVOICE: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setPostalCode(prefs.getString(PreferenceKeys.POSTAL_CODE_INVOICE, null));
                        break;
                    }
                    case PreferenceKeys.CITY_INVOICE: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setCity(prefs.getString(PreferenceKeys.CITY_INVOICE, null));
                        break;
                    }
                    case PreferenceKeys.STATE_INVOICE_ID: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setStateId(prefs.getString(PreferenceKeys.STATE_INVOICE_ID, null));
                        break;
                    }
                    case PreferenceKeys.STATE_INVOICE: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setState(prefs.getString(PreferenceKeys.STATE_INVOICE, null));
                        break;
                    }
                    case PreferenceKeys.COUNTRY_INVOICE_ID: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setCountryId(prefs.getString(PreferenceKeys.COUNTRY_INVOICE_ID, null));
                        break;
                    }
                    // As with the other address keys, the stored text goes straight into the
                    // address field with no parsing.
                    case PreferenceKeys.COUNTRY_INVOICE: {
                        Address invoiceAddress = initAndGetInvoiceAddress(user);
                        invoiceAddress.setCountry(prefs.getString(PreferenceKeys.COUNTRY_INVOICE, null));
                        break;
                    }
                    case PreferenceKeys.COMPANY_SHIPPING: {
                        // The shipping cases mirror the invoice ones but go through the separate
                        // shipping Address, so the two addresses never share an object.
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setCompany(prefs.getString(PreferenceKeys.COMPANY_SHIPPING, null));
                        break;
                    }
                    case PreferenceKeys.ADDRESS1_SHIPPING: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setAddressLine1(prefs.getString(PreferenceKeys.ADDRESS1_SHIPPING, null));
                        break;
                    }
                    case PreferenceKeys.ADDRESS2_SHIPPING: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setAddressLine2(prefs.getString(PreferenceKeys.ADDRESS2_SHIPPING, null));
                        break;
                    }
                    case PreferenceKeys.POSTAL_CODE_SHIPPING: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setPostalCode(prefs.getString(PreferenceKeys.POSTAL_CODE_SHIPPING, null));
                        break;
                    }
                    case PreferenceKeys.CITY_SHIPPING: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setCity(prefs.getString(PreferenceKeys.CITY_SHIPPING, null));
                        break;
                    }
                    case PreferenceKeys.STATE_SHIPPING_ID: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setStateId(prefs.getString(PreferenceKeys.STATE_SHIPPING_ID, null));
                        break;
                    }
                    case PreferenceKeys.STATE_SHIPPING: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setState(prefs.getString(PreferenceKeys.STATE_SHIPPING, null));
                        break;
                    }
                    case PreferenceKeys.COUNTRY_SHIPPING_ID: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setCountryId(prefs.getString(PreferenceKeys.COUNTRY_SHIPPING_ID, null));
                        break;
                    }
                    case PreferenceKeys.COUNTRY_SHIPPING: {
                        Address shippingAddress = initAndGetShippingAddress(user);
                        shippingAddress.setCountry(prefs.getString(PreferenceKeys.COUNTRY_SHIPPING, null));
                        break;
                    }
                    // Read with getLong, so it must have been written with putLong. A value stored
                    // under this key as another type makes getLong throw ClassCastException, which
                    // gives false below.
                    case PreferenceKeys.LAST_MODIFIED_DATE:
                        long lastModifiedMillis = prefs.getLong(PreferenceKeys.LAST_MODIFIED_DATE, 0);
                        Date lastModified = new Date(lastModifiedMillis);
                        user.setLastModified(lastModified);
                        break;
                    // Keys that exist in storage but have no case here land in this branch, log an
                    // error and return false. That includes the version key and any PreferenceKeys
                    // constant the switch does not list.
                    default:
                        Log.e(TAG, "Unknown key " + key);
                        result = false;
                        break;
                }
            } catch (java.lang.ClassCastException e) {
                Log.e(TAG, "Wrong data type for " + key + ": " + e.getMessage());
                result = false;
            } catch (java.lang.NumberFormatException e) {
                Log.e(TAG, "Could not parse " + key + ": " + e.getMessage());
                result = false;
            } catch (java.lang.IllegalArgumentException e) {
                Log.e(TAG, "Unknown value for " + key + ": " + e.getMessage());
                result = false;
            }
        }
        return result;
    }

    /**
     * Convenience for save, which binds the instance's editor. Values put through it stay staged
     * until save calls commit().
     */
    private boolean putValue(User user, String key) {
        return putValue(user, editor, key);
    }

    /**
     * Stages the User field named by key on the given editor without committing. It returns false
     * for null arguments, for an unknown key, and for a null gender, date of birth, invoice
     * address or shipping address. Nothing is put for a key that returns false. Plain string
     * fields are put even when null.
     */
    public static boolean putValue(User user, SharedPreferences.Editor editor, String key) {
        if (user == null || editor == null || key == null) {
            return false;
        }
        boolean result = true;

        // Logged before the switch, so an unknown key produces this debug line followed by the
        // error from the default branch.
        Log.d(TAG, "Putting key " + key);
        switch (key) {
            case PreferenceKeys.USER_TYPE:
                // Android documents that putString with a null value acts like remove(key). A user
                // with a null text field therefore has that key dropped on commit, and a later
                // load fails at that key as missing.
                editor.putString(PreferenceKeys.USER_TYPE, user.getUserType());
                break;
            case PreferenceKeys.EMAIL:
                editor.putString(PreferenceKeys.EMAIL, user.getEmail());
                break;
            case PreferenceKeys.FIRST_NAME:
                editor.putString(PreferenceKeys.FIRST_NAME, user.getFirstName());
                break;
            case PreferenceKeys.LAST_NAME:
                editor.putString(PreferenceKeys.LAST_NAME, user.getLastName());
                break;
            case PreferenceKeys.GENDER:
                // Stored by enum constant name, which is what Gender.valueOf in loadValue expects.
                // Renaming a constant makes previously saved values fail to load.
                User.Gender gender = user.getGender();
                if (gender != null) {
                    editor.putString(PreferenceKeys.GENDER, gender.name());
                } else {
                    result = false;
                }
                break;
            case PreferenceKeys.DATE_OF_BIRTH:
                // A null date gives false instead of a stored 0. A stored 0 would load back as the
                // epoch rather than failing.
                Date dateOfBirth = user.getDateOfBirth();
                if (dateOfBirth != null) {
                    editor.putLong(PreferenceKeys.DATE_OF_BIRTH, dateOfBirth.getTime());
                } else {
                    result = false;
                }
                break;
            case PreferenceKeys.SKYPE_ID:
                editor.putString(PreferenceKeys.SKYPE_ID, user.getSkypeId());
                break;
            case PreferenceKeys.PHONE_NUM:
                editor.putString(PreferenceKeys.PHONE_NUM, user.getPhoneNum());
                break;
            case PreferenceKeys.FITNESS_LEVEL:
                // Primitive numbers are turned into decimal strings so loadValue can parse them
                // back. For example, a fitness level of 3 is stored as "3".
                editor.putString(PreferenceKeys.FITNESS_LEVEL, Integer.toString(user.getFitnessLevel()));
                break;
            case PreferenceKeys.BODY_MASS_INDEX:
                editor.putString(PreferenceKeys.BODY_MASS_INDEX, Integer.toString(user.getBodyMassIndex()));
                break;
            case PreferenceKeys.WEIGHT:
                // Weight, height and cadence use Float.toString. For example, 180.0f is stored as
                // "180.0", which Float.parseFloat reads back exactly.
                editor.putString(PreferenceKeys.WEIGHT, Float.toString(user.getWeightInKg()));
                break;
            case PreferenceKeys.HEIGHT:
                editor.putString(PreferenceKeys.HEIGHT, Float.toString(user.getHeightInCm()));
                break;
            case PreferenceKeys.AVG_CADENCE:
                editor.putString(PreferenceKeys.AVG_CADENCE, Float.toString(user.getAvgCadence()));
                break;
            case PreferenceKeys.HEART_RATE_MIN:
                editor.putString(PreferenceKeys.HEART_RATE_MIN, Integer.toString(user.getMinHRInBpm()));
                break;
            case PreferenceKeys.HEART_RATE_MAX:
                editor.putString(PreferenceKeys.HEART_RATE_MAX, Integer.toString(user.getMaxHRInBpm()));
                break;
            case PreferenceKeys.COMPANY_INVOICE: {
                // Every invoice case needs the whole Address object. A user with no invoice
                // address fails at COMPANY_INVOICE, the first invoice key save writes, and none of
                // the invoice fields are staged.
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.COMPANY_INVOICE, invoiceAddress.getCompany());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.ADDRESS1_INVOICE: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.ADDRESS1_INVOICE, invoiceAddress.getAddressLine1());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.ADDRESS2_INVOICE: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.ADDRESS2_INVOICE, invoiceAddress.getAddressLine2());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.POSTAL_CODE_INVOICE: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.POSTAL_CODE_INVOICE, invoiceAddress.getPostalCode());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.CITY_INVOICE: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.CITY_INVOICE, invoiceAddress.getCity());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.STATE_INVOICE_ID: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.STATE_INVOICE_ID, invoiceAddress.getStateId());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.STATE_INVOICE: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.STATE_INVOICE, invoiceAddress.getState());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.COUNTRY_INVOICE_ID: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.COUNTRY_INVOICE_ID, invoiceAddress.getCountryId());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.COUNTRY_INVOICE: {
                Address invoiceAddress = user.getInvoiceAddress();
                if (invoiceAddress != null) {
                    editor.putString(PreferenceKeys.COUNTRY_INVOICE, invoiceAddress.getCountry());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.COMPANY_SHIPPING: {
                // Shipping counterpart: a missing shipping address fails at COMPANY_SHIPPING. The
                // invoice keys staged before that point remain uncommitted, because save throws
                // before commit.
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.COMPANY_SHIPPING, shippingAddress.getCompany());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.ADDRESS1_SHIPPING: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.ADDRESS1_SHIPPING, shippingAddress.getAddressLine1());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.ADDRESS2_SHIPPING: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.ADDRESS2_SHIPPING, shippingAddress.getAddressLine2());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.POSTAL_CODE_SHIPPING: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.POSTAL_CODE_SHIPPING, shippingAddress.getPostalCode());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.CITY_SHIPPING: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.CITY_SHIPPING, shippingAddress.getCity());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.STATE_SHIPPING_ID: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.STATE_SHIPPING_ID, shippingAddress.getStateId());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.STATE_SHIPPING: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.STATE_SHIPPING, shippingAddress.getState());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.COUNTRY_SHIPPING_ID: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.COUNTRY_SHIPPING_ID, shippingAddress.getCountryId());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.COUNTRY_SHIPPING: {
                Address shippingAddress = user.getShippingAddress();
                if (shippingAddress != null) {
                    editor.putString(PreferenceKeys.COUNTRY_SHIPPING, shippingAddress.getCountry());
                } else {
                    result = false;
                }
                break;
            }
            case PreferenceKeys.LAST_MODIFIED_DATE:
                // This case has no null branch, unlike the date of birth. The user must carry a
                // last-modified date before save, or getTime throws NullPointerException here.
                editor.putLong(PreferenceKeys.LAST_MODIFIED_DATE, user.getLastModified().getTime());
                break;
            // Returns false for any key without a case, including the version key, which save
            // writes directly with putInt.
            default:
                Log.e(TAG, "Unknown key " + key);
                result = false;
                break;
        }
        return result;
    }

    /**
     * Builds a new User every call and never reuses an existing object. Every field key must be
     * present and valid. The first failure aborts with a DaoException that names the key, and the
     * half-filled user is discarded.
     */
    @Override
    public User load(boolean isRecursive) throws DaoException {
        Log.d(TAG, "Loading " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
        User user = new User();

        // The id comes from this DAO, not from storage. No user id key exists in PreferenceKeys.
        user.setUserId(userId);

        // Fields are read in the same order save writes them. The order does not matter to
        // loadValue itself; it only decides which missing key is reported first.
        if (!loadValue(PreferenceKeys.USER_TYPE, user)) {
            throw new DaoException("Unable to load USER_TYPE");
        }
        if (!loadValue(PreferenceKeys.EMAIL, user)) {
            throw new DaoException("Unable to load EMAIL");
        }
        if (!loadValue(PreferenceKeys.FIRST_NAME, user)) {
            throw new DaoException("Unable to load FIRST_NAME");
        }
        if (!loadValue(PreferenceKeys.LAST_NAME, user)) {
            throw new DaoException("Unable to load LAST_NAME");
        }
        if (!loadValue(PreferenceKeys.GENDER, user)) {
            throw new DaoException("Unable to load GENDER");
        }
        if (!loadValue(PreferenceKeys.DATE_OF_BIRTH, user)) {
            throw new DaoException("Unable to load DATE_OF_BIRTH");
        }
        if (!loadValue(PreferenceKeys.SKYPE_ID, user)) {
            throw new DaoException("Unable to load SKYPE_ID");
        }
        if (!loadValue(PreferenceKeys.PHONE_NUM, user)) {
            throw new DaoException("Unable to load PHONE_NUM");
        }
        if (!loadValue(PreferenceKeys.FITNESS_LEVEL, user)) {
            throw new DaoException("Unable to load FITNESS_LEVEL");
        }
        if (!loadValue(PreferenceKeys.BODY_MASS_INDEX, user)) {
            throw new DaoException("Unable to load BODY_MASS_INDEX");
        }
        if (!loadValue(PreferenceKeys.WEIGHT, user)) {
            throw new DaoException("Unable to load WEIGHT");
        }
        if (!loadValue(PreferenceKeys.HEIGHT, user)) {
            throw new DaoException("Unable to load HEIGHT");
        }
        if (!loadValue(PreferenceKeys.AVG_CADENCE, user)) {
            throw new DaoException("Unable to load AVG_CADENCE");
        }
        if (!loadValue(PreferenceKeys.HEART_RATE_MIN, user)) {
            throw new DaoException("Unable to load HEART_RATE_MIN");
        }
        if (!loadValue(PreferenceKeys.HEART_RATE_MAX, user)) {
            throw new DaoException("Unable to load HEART_RATE_MAX");
        }
        // The first invoice read creates the invoice Address through initAndGetInvoiceAddress, and
        // likewise for shipping further down. A successfully loaded user therefore always has both
        // addresses set.
        if (!loadValue(PreferenceKeys.COMPANY_INVOICE, user)) {
            throw new DaoException("Unable to load COMPANY_INVOICE");
        }
        if (!loadValue(PreferenceKeys.ADDRESS1_INVOICE, user)) {
            throw new DaoException("Unable to load ADDRESS1_INVOICE");
        }
        if (!loadValue(PreferenceKeys.ADDRESS2_INVOICE, user)) {
            throw new DaoException("Unable to load ADDRESS2_INVOICE");
        }
        if (!loadValue(PreferenceKeys.POSTAL_CODE_INVOICE, user)) {
            throw new DaoException("Unable to load POSTAL_CODE_INVOICE");
        }
        if (!loadValue(PreferenceKeys.CITY_INVOICE, user)) {
            throw new DaoException("Unable to load CITY_INVOICE");
        }
        if (!loadValue(PreferenceKeys.STATE_INVOICE_ID, user)) {
            throw new DaoException("Unable to load STATE_INVOICE_ID");
        }
        if (!loadValue(PreferenceKeys.STATE_INVOICE, user)) {
            throw new DaoException("Unable to load STATE_INVOICE");
        }
        if (!loadValue(PreferenceKeys.COUNTRY_INVOICE_ID, user)) {
            throw new DaoException("Unable to load COUNTRY_INVOICE_ID");
        }
        if (!loadValue(PreferenceKeys.COUNTRY_INVOICE, user)) {
            throw new DaoException("Unable to load COUNTRY_INVOICE");
        }
        if (!loadValue(PreferenceKeys.COMPANY_SHIPPING, user)) {
            throw new DaoException("Unable to load COMPANY_SHIPPING");
        }
        if (!loadValue(PreferenceKeys.ADDRESS1_SHIPPING, user)) {
            throw new DaoException("Unable to load ADDRESS1_SHIPPING");
        }
        if (!loadValue(PreferenceKeys.ADDRESS2_SHIPPING, user)) {
            throw new DaoException("Unable to load ADDRESS2_SHIPPING");
        }
        if (!loadValue(PreferenceKeys.POSTAL_CODE_SHIPPING, user)) {
            throw new DaoException("Unable to load POSTAL_CODE_SHIPPING");
        }
        if (!loadValue(PreferenceKeys.CITY_SHIPPING, user)) {
            throw new DaoException("Unable to load CITY_SHIPPING");
        }
        if (!loadValue(PreferenceKeys.STATE_SHIPPING_ID, user)) {
            throw new DaoException("Unable to load STATE_SHIPPING_ID");
        }
        if (!loadValue(PreferenceKeys.STATE_SHIPPING, user)) {
            throw new DaoException("Unable to load STATE_SHIPPING");
        }
        if (!loadValue(PreferenceKeys.COUNTRY_SHIPPING_ID, user)) {
            throw new DaoException("Unable to load COUNTRY_SHIPPING_ID");
        }
        if (!loadValue(PreferenceKeys.COUNTRY_SHIPPING, user)) {
            throw new DaoException("Unable to load COUNTRY_SHIPPING");
        }

        // Nested DAOs are created per call with this DAO's context and userId. Each is asked to
        // load recursively, and its results are attached to the user.
        if (isRecursive) {
            UserPreferencesDao userPreferencesSharedPreferencesDao = new UserPreferencesDao(this.context, this.userId);
            user.setUserPreferences(userPreferencesSharedPreferencesDao.load(true));

            TrainingRunsDao trainingRunsDao = new TrainingRunsDao(this.context, this.userId);
            user.setTrainingRuns(trainingRunsDao.load(true));

            TrainingPlansDao trainingPlansDao = new TrainingPlansDao(this.context, this.userId);
            user.setTrainingPlans(trainingPlansDao.load(true));

            TrainingUnitsDao trainingUnitsDao = new TrainingUnitsDao(this.context, this.userId);
            user.setTrainingUnits(trainingUnitsDao.load(true));

            UserPerformanceHistoryDao userPerformanceHistoryDao = new UserPerformanceHistoryDao(this.context, this.userId);
            user.setUserPerformanceHistory(userPerformanceHistoryDao.load(true));
        }

        // The last-modified stamp is read after any nested loads. With isRecursive false it
        // directly follows the shipping fields.
        if (!loadValue(PreferenceKeys.LAST_MODIFIED_DATE, user)) {
            throw new DaoException("Unable to load LAST_MODIFIED_DATE");
        }
        // The stored stamp is used for both values, so right after a load the user's last-saved
        // and last-modified dates are equal.
        user.setLastSaved(user.getLastModified());

        return user;
    }

    /**
     * Stages every field, then the version and last-modified stamp, commits, and only then saves
     * the nested data. A failure in a nested save therefore leaves this user's own fields already
     * committed. In that case lastSaved is not updated, because the exception skips the last line.
     */
    @Override
    public void save(User user, boolean isRecursive) throws DaoException {
        // Checked before any put, because putValue would return false for a null user and the
        // first error would otherwise name USER_TYPE.
        if (user == null) {
            throw new DaoException("user null");
        }
        Log.d(TAG, "Saving " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);

        // Each putValue only stages an edit. Throwing here stops before commit() is reached, so
        // none of this call's edits are written by this method.
        if (!putValue(user,PreferenceKeys.USER_TYPE)) {
            throw new DaoException("Unable to save USER_TYPE");
        }
        if (!putValue(user,PreferenceKeys.EMAIL)) {
            throw new DaoException("Unable to save EMAIL");
        }
        if (!putValue(user,PreferenceKeys.FIRST_NAME)) {
            throw new DaoException("Unable to save FIRST_NAME");
        }
        if (!putValue(user,PreferenceKeys.LAST_NAME)) {
            throw new DaoException("Unable to save LAST_NAME");
        }
        if (!putValue(user,PreferenceKeys.GENDER)) {
            throw new DaoException("Unable to save GENDER");
        }
        if (!putValue(user,PreferenceKeys.DATE_OF_BIRTH)) {
            throw new DaoException("Unable to save DATE_OF_BIRTH");
        }
        if (!putValue(user,PreferenceKeys.SKYPE_ID)) {
            throw new DaoException("Unable to save SKYPE_ID");
        }
        if (!putValue(user,PreferenceKeys.PHONE_NUM)) {
            throw new DaoException("Unable to save PHONE_NUM");
        }
        if (!putValue(user,PreferenceKeys.FITNESS_LEVEL)) {
            throw new DaoException("Unable to save FITNESS_LEVEL");
        }
        if (!putValue(user,PreferenceKeys.BODY_MASS_INDEX)) {
            throw new DaoException("Unable to save BODY_MASS_INDEX");
        }
        if (!putValue(user,PreferenceKeys.WEIGHT)) {
            throw new DaoException("Unable to save WEIGHT");
        }
        if (!putValue(user,PreferenceKeys.HEIGHT)) {
            throw new DaoException("Unable to save HEIGHT");
        }
        if (!putValue(user,PreferenceKeys.AVG_CADENCE)) {
            throw new DaoException("Unable to save AVG_CADENCE");
        }
        if (!putValue(user,PreferenceKeys.HEART_RATE_MIN)) {
            throw new DaoException("Unable to save HEART_RATE_MIN");
        }
        if (!putValue(user,PreferenceKeys.HEART_RATE_MAX)) {
            throw new DaoException("Unable to save HEART_RATE_MAX");
        }
        if (!putValue(user,PreferenceKeys.COMPANY_INVOICE)) {
            throw new DaoException("Unable to save COMPANY_INVOICE");
        }
        if (!putValue(user,PreferenceKeys.ADDRESS1_INVOICE)) {
            throw new DaoException("Unable to save ADDRESS1_INVOICE");
        }
        if (!putValue(user,PreferenceKeys.ADDRESS2_INVOICE)) {
            throw new DaoException("Unable to save ADDRESS2_INVOICE");
        }
        if (!putValue(user,PreferenceKeys.POSTAL_CODE_INVOICE)) {
            throw new DaoException("Unable to save POSTAL_CODE_INVOICE");
        }
        if (!putValue(user,PreferenceKeys.CITY_INVOICE)) {
            throw new DaoException("Unable to save CITY_INVOICE");
        }
        if (!putValue(user,PreferenceKeys.STATE_INVOICE_ID)) {
            throw new DaoException("Unable to save STATE_INVOICE_ID");
        }
        if (!putValue(user,PreferenceKeys.STATE_INVOICE)) {
            throw new DaoException("Unable to save STATE_INVOICE");
        }
        if (!putValue(user,PreferenceKeys.COUNTRY_INVOICE_ID)) {
            throw new DaoException("Unable to save COUNTRY_INVOICE_ID");
        }
        if (!putValue(user,PreferenceKeys.COUNTRY_INVOICE)) {
            throw new DaoException("Unable to save COUNTRY_INVOICE");
        }
        if (!putValue(user,PreferenceKeys.COMPANY_SHIPPING)) {
            throw new DaoException("Unable to save COMPANY_SHIPPING");
        }
        if (!putValue(user,PreferenceKeys.ADDRESS1_SHIPPING)) {
            throw new DaoException("Unable to save ADDRESS1_SHIPPING");
        }
        if (!putValue(user,PreferenceKeys.ADDRESS2_SHIPPING)) {
            throw new DaoException("Unable to save ADDRESS2_SHIPPING");
        }
        if (!putValue(user,PreferenceKeys.POSTAL_CODE_SHIPPING)) {
            throw new DaoException("Unable to save POSTAL_CODE_SHIPPING");
        }
        if (!putValue(user,PreferenceKeys.CITY_SHIPPING)) {
            throw new DaoException("Unable to save CITY_SHIPPING");
        }
        if (!putValue(user,PreferenceKeys.STATE_SHIPPING_ID)) {
            throw new DaoException("Unable to save STATE_SHIPPING_ID");
        }
        if (!putValue(user,PreferenceKeys.STATE_SHIPPING)) {
            throw new DaoException("Unable to save STATE_SHIPPING");
        }
        if (!putValue(user,PreferenceKeys.COUNTRY_SHIPPING_ID)) {
            throw new DaoException("Unable to save COUNTRY_SHIPPING_ID");
        }
        if (!putValue(user,PreferenceKeys.COUNTRY_SHIPPING)) {
            throw new DaoException("Unable to save COUNTRY_SHIPPING");
        }
        // The version is staged before the last-modified stamp, so once the marker key is staged
        // the version is also staged for the same commit.
        editor.putInt(PreferenceKeys.SHARED_PREFS_VERSION, SHARED_PREFS_VERSION);
        // Staged last among the fields, after every other put has succeeded, which keeps
        // doesPreferencesExist tied to a save that got through all field puts.
        if (!putValue(user,PreferenceKeys.LAST_MODIFIED_DATE)) {
            throw new DaoException("Unable to save LAST_MODIFIED_DATE");
        }
        // A single commit writes all staged keys together. commit() comes from the base class, and
        // a false result is turned into a DaoException.
        if (!commit()) {
            throw new DaoException("Commit failed");
        }

        // Nested data is saved after this user's keys are committed, in the same order as load
        // reads it. Each nested DAO receives the user's collection as it stands and saves it
        // recursively.
        if (isRecursive) {
            UserPreferencesDao userPreferencesDao = new UserPreferencesDao(this.context, this.userId);
            userPreferencesDao.save(user.getUserPreferences(), true);

            TrainingRunsDao trainingRunsDao = new TrainingRunsDao(this.context, this.userId);
            trainingRunsDao.save(user.getTrainingRuns(), true);

            TrainingPlansDao trainingPlansDao = new TrainingPlansDao(this.context, this.userId);
            trainingPlansDao.save(user.getTrainingPlans(), true);

            TrainingUnitsDao trainingUnitsDao = new TrainingUnitsDao(this.context, this.userId);
            trainingUnitsDao.save(user.getTrainingUnits(), true);

            UserPerformanceHistoryDao userPerformanceHistoryDao = new UserPerformanceHistoryDao(this.context, this.userId);
            userPerformanceHistoryDao.save(user.getUserPerformanceHistory(), true);
        }

        // Uses the current time, not the stored last-modified stamp as load does, so after a save
        // lastSaved can be later than lastModified.
        user.setLastSaved(new Date());
    }
}
