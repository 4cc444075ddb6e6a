/*
 * Persists one user-settings row and a list of saved devices in a local SQLite database through
 * Android's SQLiteOpenHelper. The framework calls onCreate the first time the database is opened
 * and onUpgrade when the version passed to the constructor rises. The other methods open the
 * database on demand through getReadableDatabase or getWritableDatabase. saveUserDetails and
 * saveProductDetails insert a row and then read it back to decide success, while isNewInstall,
 * getCurrentUserName, getAllDevices and isPriorityAvailable query the same two tables. The query
 * and save methods catch their exceptions and return a default value instead of throwing.
 */
package com.callalor.mppt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Opens callalor.db with two tables: master, holding the user and app settings row, and product,
 * holding one row per saved device. All columns except the ids and the picture are text.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * This file name is passed to SQLiteOpenHelper, so changing it points the helper at a
     * different file and previously saved rows would no longer be found.
     */
    public static final String DATABASE_NAME = "callalor.db";

    /**
     * These column names are used both in the create statements and in every query, so a rename
     * here only reaches the schema of a freshly created database; an existing file keeps its old
     * columns until onUpgrade recreates the table.
     */
    public static final String MASTER_TABLE_NAME = "masterTable";
    public static final String MASTER_COLUMN_ID = "columnId";
    public static final String MASTER_APP_GID = "appGId";
    public static final String MASTER_APP_LANGUAGE = "appLanguage";
    public static final String MASTER_APP_ENABLE = "appEnable";
    public static final String MASTER_USER_NAME = "userName";
    public static final String MASTER_USER_DISP_PIC = "userDP";
    public static final String MASTER_USER_ADDRESS = "userAddress";
    public static final String MASTER_USER_ADDRESS_CITY = "userCity";
    public static final String MASTER_USER_ADDRESS_STATE = "userState";
    public static final String MASTER_USER_ADDRESS_PINCODE = "userCityPin";
    public static final String MASTER_USER_MOBILE = "userMobile";
    public static final String MASTER_USER_EMAIL = "userEmail";
    public static final String MASTER_AUTH_SERVER_URL = "masterServerUrl";
    public static final String MASTER_APP_INSTALL_DATE = "appInstallDate";
    public static final String MASTER_APP_UPDATE_DATE = "appUpdateDate";
    public static final String MASTER_APP_ACTIVATION_DATE = "appActivationDate";
    public static final String MASTER_APP_LICENSE_DURATION = "appLicenseDuration";

    public static final String PRODUCT_TABLE_NAME = "productTable";
    /**
     * Both tables name their key column columnId, which does not clash because each query selects
     * from a single table.
     */
    public static final String PRODUCT_COLUMN_ID = "columnId";
    public static final String PRODUCT_MODEL = "productModel";
    public static final String PRODUCT_SERIAL_ID = "productSerial";
    public static final String PRODUCT_PURCHASE_DATE = "productPurchaseDate";
    public static final String PRODUCT_BLE_NAME = "productBleName";
    public static final String PRODUCT_BLE_MAC = "productBleMac";
    public static final String PRODUCT_BLE_NICKNAME = "productBleNickName";
    public static final String PRODUCT_BLE_AUTO_CONNECT = "productBleAutoConnect";
    public static final String PRODUCT_BLE_CONN_PRIORITY = "productBleConnPriority";
    public static final String PRODUCT_BLE_REFRESH_RATE = "productBleRefreshRate";

    public static final String MASTER_THEME = "appTheme";

    //constructor here sets the database file name and version
    public DBHelper(Context context) {
        // Version 1; raising this number is what makes the framework call onUpgrade on devices
        // that already have the file.
        super(context, DATABASE_NAME, null, 1);
    }

    //this overridden function is executed when the database is created
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created inside one try, so if the first statement fails the second is
        // not attempted, and the exception is swallowed rather than passed to the caller.
        try{
            // A column declared integer primary key is an alias of SQLite's rowid, so an insert
            // that leaves it out gets the next number automatically, starting at 1 in an empty
            // table.
            db.execSQL("create table " + MASTER_TABLE_NAME +
                    "("    + MASTER_COLUMN_ID + " integer primary key, " +
                    MASTER_APP_GID + " varchar, " +
                    MASTER_APP_LANGUAGE + " varchar, " +
                    MASTER_APP_ENABLE + " varchar, " +
                    MASTER_USER_NAME + " varchar, " +
                    MASTER_USER_DISP_PIC + " blob, " +
                    MASTER_USER_ADDRESS + " varchar, " +
                    MASTER_USER_ADDRESS_CITY + " varchar, " +
                    MASTER_USER_ADDRESS_STATE + " varchar, " +
                    MASTER_USER_ADDRESS_PINCODE + " varchar, " +
                    MASTER_USER_MOBILE + " varchar, " +
                    MASTER_USER_EMAIL + " varchar, " +
                    MASTER_AUTH_SERVER_URL + " varchar, " +
                    MASTER_APP_INSTALL_DATE + " varchar, " +
                    MASTER_APP_UPDATE_DATE + " varchar, " +
                    MASTER_APP_ACTIVATION_DATE + " varchar, " +
                    MASTER_APP_LICENSE_DURATION + " varchar )");

            db.execSQL("create table " + PRODUCT_TABLE_NAME +
                    "("    + PRODUCT_COLUMN_ID + " integer primary key, " +
                    PRODUCT_MODEL + " varchar, " +
                    PRODUCT_SERIAL_ID + " varchar, " +
                    PRODUCT_PURCHASE_DATE + " varchar, " +
                    PRODUCT_BLE_NAME + " varchar, " +
                    PRODUCT_BLE_MAC + " varchar, " +
                    PRODUCT_BLE_NICKNAME + " varchar, "+
                    PRODUCT_BLE_AUTO_CONNECT + " varchar, "+
                    PRODUCT_BLE_CONN_PRIORITY + " varchar, "+
                    PRODUCT_BLE_REFRESH_RATE + " varchar )");

        }
        catch (Exception e){

        }
    }

    /**
     * Only the master table is dropped before onCreate runs again, so a version change discards
     * the saved user row while product rows stay in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + MASTER_TABLE_NAME);
            onCreate(db);
        }
        catch (Exception e){

        }
    }

    /**
     * A new install is reported when the master table has no rows; if opening or counting throws,
     * the method returns false, the same answer as for an existing install.
     */
    public boolean isNewInstall (){
        boolean newInstall = false;

        try{
            SQLiteDatabase db = this.getReadableDatabase();

            // queryNumEntries counts every row in the table, not only the row with columnId 1.
            int count = (int) DatabaseUtils.queryNumEntries(db, MASTER_TABLE_NAME);

            if (count<=0)
                newInstall = true;
            else
                newInstall = false;
        }
        catch (Exception e){

        }

        return newInstall;
    }

    /**
     * Returns the user name stored in the row whose columnId is 1, which is the first row inserted
     * into an empty master table. If that row is missing, moveToFirst leaves the cursor before any
     * row, getString throws, and the empty string is returned.
     */
    public String getCurrentUserName (){
        String currentUser = "";
        Cursor result = null;

        try{
            SQLiteDatabase db = this.getReadableDatabase();
            result = db.rawQuery("select " + MASTER_USER_NAME + " from " + MASTER_TABLE_NAME + " where " + MASTER_COLUMN_ID + "=1", null );
            result.moveToFirst();
            currentUser = result.getString(result.getColumnIndex(MASTER_USER_NAME));
        }
        catch (Exception e){

        }
        finally {
            // Closing in finally releases the cursor on both the success path and the
            // caught-exception path.
            if (result != null)
                result.close();
        }

        return currentUser;
    }

    public void prepareNewMaster (){
    }

    /**
     * Inserts one master row from the given user fields plus fixed defaults, then confirms it by
     * reading the table back. The read uses select * with no where clause and requires exactly one
     * row. A second call therefore leaves two rows and returns false even though its insert went
     * through.
     */
    public boolean saveUserDetails (String username, String address, String city, String state, String pincode, String mobile, String email){
        boolean saveResult = false;
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put(MASTER_APP_GID, "");
            contentValues.put(MASTER_APP_LANGUAGE, "ENG");
            contentValues.put(MASTER_APP_ENABLE, "true");
            contentValues.put(MASTER_USER_NAME, username);
            // This stores the integer id of a drawable resource, not image bytes, and the
            // read-back check below does not compare this column.
            contentValues.put(MASTER_USER_DISP_PIC, R.mipmap.ic_dummy_user);
            contentValues.put(MASTER_USER_ADDRESS, address);
            contentValues.put(MASTER_USER_ADDRESS_CITY, city);
            contentValues.put(MASTER_USER_ADDRESS_STATE, state);
            contentValues.put(MASTER_USER_ADDRESS_PINCODE, pincode);
            contentValues.put(MASTER_USER_MOBILE, mobile);
            contentValues.put(MASTER_USER_EMAIL, email);
            contentValues.put(MASTER_AUTH_SERVER_URL, "");
            contentValues.put(MASTER_APP_INSTALL_DATE, "");
            contentValues.put(MASTER_APP_UPDATE_DATE, "");
            contentValues.put(MASTER_APP_ACTIVATION_DATE, "");
            contentValues.put(MASTER_APP_LICENSE_DURATION, "");

            // insert signals failure by returning -1 rather than throwing; that value is ignored
            // here and the read-back below decides the result.
            db.insert(MASTER_TABLE_NAME, null, contentValues);

            result = db.rawQuery("select * from " + MASTER_TABLE_NAME, null);
            result.moveToFirst();
            if(result.getCount() == 1){
                // Each stored value is compared with what was passed in. A null argument is stored
                // as null, getString then returns null, and calling equals on it throws, which the
                // catch turns into false.
                if(result.getString(result.getColumnIndex(MASTER_APP_LANGUAGE)).equals("ENG") &&
                        result.getString(result.getColumnIndex(MASTER_APP_ENABLE)).equals("true") &&
                        result.getString(result.getColumnIndex(MASTER_USER_NAME)).equals(username) &&
                        result.getString(result.getColumnIndex(MASTER_USER_ADDRESS)).equals(address) &&
                        result.getString(result.getColumnIndex(MASTER_USER_ADDRESS_CITY)).equals(city) &&
                        result.getString(result.getColumnIndex(MASTER_USER_ADDRESS_STATE)).equals(state) &&
                        result.getString(result.getColumnIndex(MASTER_USER_ADDRESS_PINCODE)).equals(pincode) &&
                        result.getString(result.getColumnIndex(MASTER_USER_MOBILE)).equals(mobile) &&
                        result.getString(result.getColumnIndex(MASTER_USER_EMAIL)).equals(email) &&
                        result.getString(result.getColumnIndex(MASTER_AUTH_SERVER_URL)).equals("") &&
                        result.getString(result.getColumnIndex(MASTER_APP_INSTALL_DATE)).equals("") &&
                        result.getString(result.getColumnIndex(MASTER_APP_UPDATE_DATE)).equals("") &&
                        result.getString(result.getColumnIndex(MASTER_APP_ACTIVATION_DATE)).equals("") &&
                        result.getString(result.getColumnIndex(MASTER_APP_LICENSE_DURATION)).equals("") ){
                    saveResult = true;
                }
                else {
                    saveResult = false;
                }
            }
            else{
                saveResult = false;
            }
        }
        catch (Exception e){
            saveResult = false;
        }
        finally {
            if (result != null)
                result.close();
        }
        return saveResult;
    }

    /**
     * Inserts one product row and checks it by reading back the row with the highest columnId,
     * which is the row just inserted when the id is assigned automatically. For example, with rows
     * 1 and 2 present, the insert gets id 3 and ORDER BY columnId DESC LIMIT 1 returns row 3.
     */
    public boolean saveProductDetails (String model, String serial, String date, String ble, String bleMac, String bleNickName, String bleAutoConn,
                                       String blePriority, String refreshRate){
        boolean saveResult = false;
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put(PRODUCT_MODEL, model);
            contentValues.put(PRODUCT_SERIAL_ID, serial);
            contentValues.put(PRODUCT_PURCHASE_DATE, date);
            contentValues.put(PRODUCT_BLE_NAME, ble);
            contentValues.put(PRODUCT_BLE_MAC, bleMac);
            contentValues.put(PRODUCT_BLE_NICKNAME, bleNickName);
            contentValues.put(PRODUCT_BLE_AUTO_CONNECT, bleAutoConn);
            contentValues.put(PRODUCT_BLE_CONN_PRIORITY, blePriority);
            contentValues.put(PRODUCT_BLE_REFRESH_RATE, refreshRate);

            db.insert(PRODUCT_TABLE_NAME, null, contentValues);

            // check correctness by reading back the last inserted row
            result = db.rawQuery("select * from " + PRODUCT_TABLE_NAME + " ORDER BY " + PRODUCT_COLUMN_ID + " DESC LIMIT 1", null);
            result.moveToFirst();
            if(result.getCount() == 1){
                // As in saveUserDetails, a null argument reads back as null, equals on it throws,
                // and the method returns false.
                if(result.getString(result.getColumnIndex(PRODUCT_MODEL)).equals(model) &&
                        result.getString(result.getColumnIndex(PRODUCT_SERIAL_ID)).equals(serial) &&
                        result.getString(result.getColumnIndex(PRODUCT_PURCHASE_DATE)).equals(date) &&
                        result.getString(result.getColumnIndex(PRODUCT_BLE_NAME)).equals(ble) &&
                        result.getString(result.getColumnIndex(PRODUCT_BLE_MAC)).equals(bleMac) &&
                        result.getString(result.getColumnIndex(PRODUCT_BLE_NICKNAME)).equals(bleNickName) &&
                        result.getString(result.getColumnIndex(PRODUCT_BLE_AUTO_CONNECT)).equals(bleAutoConn) &&
                        result.getString(result.getColumnIndex(PRODUCT_BLE_CONN_PRIORITY)).equals(blePriority) &&
                        result.getString(result.getColumnIndex(PRODUCT_BLE_REFRESH_RATE)).equals(refreshRate)){
                    saveResult = true;
                }
                else {
                    saveResult = false;
                }
            }
            else{
                saveResult = false;
            }
        }
        catch (Exception e){
            saveResult = false;
        }
        finally {
            if (result != null)
                result.close();
        }
        return saveResult;
    }

    /**
     * Returns every device flattened into one list, ten strings per row in ascending id order: id,
     * model, purchase date, serial, BLE name, MAC, nickname, auto-connect, priority, refresh rate.
     * Purchase date comes before serial here, unlike the order of the save parameters. Callers
     * must step through the list in tens, so the second device's model is at index 11.
     */
    public ArrayList<String> getAllDevices(){
        ArrayList<String> devicesList = new ArrayList<String>();
        Cursor result = null;
        try{
        SQLiteDatabase db = this.getReadableDatabase();

        result = db.rawQuery( "select * from " + PRODUCT_TABLE_NAME + " ORDER BY " + PRODUCT_COLUMN_ID + " ASC", null );
        result.moveToFirst();
        // On an empty table the loop is skipped and an empty list is returned; if reading throws
        // partway through, the devices already added are still returned.
        int count = result.getCount();
            if(count > 0){
                while(result.isAfterLast() == false ){
                    // columnId is an integer column, and getString returns its text form, for
                    // example "1".
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_COLUMN_ID)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_MODEL)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_PURCHASE_DATE)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_SERIAL_ID)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_BLE_NAME)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_BLE_MAC)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_BLE_NICKNAME)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_BLE_AUTO_CONNECT)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_BLE_CONN_PRIORITY)));
                    devicesList.add(result.getString(result.getColumnIndex(PRODUCT_BLE_REFRESH_RATE)));

                    result.moveToNext();
                }
            }
        }
        catch (Exception e){

        }
        finally {
            if (result != null)
                result.close();
        }

        return devicesList;
    }

    /**
     * Returns true when no saved device uses this connection priority. If the query throws, it
     * returns false, the same answer as when the priority is already taken.
     */
    public Boolean isPriorityAvailable(String priority){
        Boolean isAvailable = false;
        Cursor result = null;

        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // The priority is bound through the ? placeholder rather than concatenated into the
            // SQL, so quote characters in it cannot change the query text.
            result = db.rawQuery( "select * from " + PRODUCT_TABLE_NAME + " where " + PRODUCT_BLE_CONN_PRIORITY + "=?", new String[]{String.valueOf(priority)});
            result.moveToFirst();
            if (result.getCount()==0)
                isAvailable = true;
            else
                isAvailable = false;
        }
        catch (Exception e){

        }
        finally {
            if (result != null)
                result.close();
        }

        return isAvailable;
    }
}
