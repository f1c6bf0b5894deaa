/*
 * Owns one process-wide encrypted database built on SQLCipher. getInstance lazily builds the
 * helper from the factory's Context, and onCreate creates every table when the database file is
 * new. getDataBase opens or reuses a single writable connection, using a password built from the
 * device id, and waits while another thread holds the database lock. The nested interfaces hold
 * column names, which must stay identical to the strings in the CREATE TABLE statements.
 */
package com.nordenia.leaplibrary.impl.sql;

import android.content.Context;

import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for an existing file instead of onCreate,
     * so new tables reach existing databases only through onUpgrade.
     */
    private static final int DB_VERSION = 2;
    
    /** Private string for the database name*/
    private static final String DATABASE_NAME = "MobileLibraryDataEncrypt";
    
    /** private string for the password of database*/
    private static final String DATABASE_PASSWORD = "DATABASE_PASSWORD_PLACEHOLDER";
    
    /** Private instance of the helper*/
    private static DataBaseHelper instance;
    
    /**
     * Static and derived on the first getDataBase call, so the device id is read once per process.
     */
    private static String databasePassword;
    
    /**
     * Interface for the columns of the logs table.
     */
    public interface ColumnsLogs {
        String ID = "Id";
        String DETAIL = "Detail";
    }

    /**
     * Interface for the columns of the Session table.
     */
    public interface ColumnsSession {
        String KEY = "key";
        String VALUE = "value";
    }
    
    public interface ColumnsSubscribedAccounts {
        String ACCOUNT_CODE = "accountCode";
        /**
         * The stored name is "corporatedId", the same spelling used in the SubscribedAccounts
         * CREATE TABLE statement, so the two must change together.
         */
        String CORPORATE_ID = "corporatedId";
        String ACTIVE = "active";
        String SUBSCRIBER_ID = "subscriberId";
    }
    
    public interface ColumnsExtensions {
    	String APP = "application";
        String KEY = "key";
        String VALUE = "value";
        String TYPE = "type";
        String ACCOUNT_CODE = "accountCode";
        String SUBSCRIBER_ID = "subscriberId";
    }
    
    public interface ColumnsSettings {
    	String APP = "application";
        String KEY = "key";
        String VALUE = "value";
        String TYPE = "type";
        String SUBSCRIBER_ID = "subscriberId";
    }
    
    public interface ColumnsHashedPasswords {
    	String SEQUENCE = "sequence";
        String MASK = "mask";
        String HASH = "hash";
        String SUBSCRIBER_ID = "subscriberId";
    }

    /**
     * Interface for the columns of the data structure table.
     */
    public interface ColumnsDataStructure {
        String CURRENT_VERSION = "currentVersion";
    }
    
    public interface ColumnsProfile {
        String SUBS_ID = "subscriberId";
        String UPDATE = "updateAt";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastName";
        String MOBILE_PHONE = "mobilePhone";
        String HOME_PHONE = "homePhone";
        String EMAIL = "email";
        String BIRTH = "dateOfBirth";
        String EMERGENCY_NAME = "emergencyContactName";
        String EMER_EMAIL = "emergencyContactEmail";
        String EMER_PHONE = "emergencyContactPhone";
        String GENDER = "gender";
        String LAN = "language";
        String ZIP = "primaryZip";
        String OTP = "requiresOTP";
        String PWD_CHANGE = "requiresPwdChange";
        String ANONYM = "anonymousId";
        String PIN = "rememberPin";
        String ACCOUNTC = "accountCode";
        String APPCODE = "applicationCode";
    }
    
    public interface ColumnsConfigurations {
    	String CURRENT_SUBSCRIBER = "currentSubscriber";
    	String DEVICE_PASSWORD = "devicePassword";
    	String CURRENT_ACCOUNT = "currentAccount";
    }

    /** Context of the app*/
    Context context;

    /**
     * The first call needs MobileLibraryFactory to already hold a Context. Later calls return the
     * same helper, and with it the same cached connection.
     */
    public static DataBaseHelper getInstance() {
        if (instance == null) {
        	Context ctx = MobileLibraryFactory.getInstance().getContext();
            instance = new DataBaseHelper(ctx);
        }
        return instance;
    }

    /**
     * Constructor
     * creates the encrypted database and loads the sqlcipher libraries
     * @param ctx context
     */
    private DataBaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DB_VERSION);
        // The SQLCipher native libraries must be loaded before any database is opened, which is
        // why this happens before getDataBase can run.
        SQLiteDatabase.loadLibs(ctx);
        context = ctx;
    }
    
    /**
     * The shared connection, kept open and returned by every getDataBase call until something
     * closes it.
     */
    private SQLiteDatabase db;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet. The IF NOT EXISTS clauses
        // make each statement harmless if the table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS Session (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS DataStructure (currentVersion TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Logs ( Id INTEGER PRIMARY KEY AUTOINCREMENT, Detail TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Configurations (currentSubscriber TEXT, devicePassword TEXT, currentAccount TEXT)");
        // The composite key allows one row per (application, key, subscriberId). Inserting a
        // second row with the same triple fails unless the insert specifies a conflict rule.
        // Extensions adds accountCode to its key in the same way.
        db.execSQL("CREATE TABLE IF NOT EXISTS Settings (application TEXT , key TEXT, value TEXT , type TEXT , subscriberId TEXT, PRIMARY KEY (application , key , subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ");
        db.execSQL("CREATE TABLE IF NOT EXISTS Extensions (application TEXT , key TEXT, value TEXT , type TEXT , accountCode TEXT , subscriberId TEXT, PRIMARY KEY (application , key , accountCode, subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ");
        
        /* SQL table SubscribedAccount */
        db.execSQL("CREATE TABLE IF NOT EXISTS SubscribedAccounts (accountCode TEXT, corporatedId TEXT , active TEXT , subscriberId TEXT, PRIMARY KEY (accountCode, subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId))");
        
        /* SQL Table Hashed Password */
        db.execSQL("CREATE TABLE IF NOT EXISTS HashedPasswords (sequence INTEGER, mask TEXT , hash TEXT ,subscriberId TEXT,PRIMARY KEY (sequence, subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ");
        
        /* SQL Table Profiles */
        db.execSQL("CREATE TABLE IF NOT EXISTS Profiles (subscriberId TEXT, updateAt TEXT , firstName TEXT, lastName TEXT, mobilePhone TEXT, homePhone TEXT, email TEXT, dateOfBirth TEXT, emergencyContactName TEXT, emergencyContactEmail TEXT, emergencyContactPhone TEXT,gender TEXT, language TEXT, primaryZip TEXT, requiresOTP TEXT, requiresPwdChange INTEGER, rememberPin TEXT, anonymousId TEXT , accountCode TEXT , applicationCode TEXT)");
       
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * Generates a password and return a SQLiteDatabase object.
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getDataBase(){
    	// The password is the device id followed by the constant suffix. The same device must
    	// produce the same id on later runs, or the existing file cannot be opened.
    	if(databasePassword == null)
    		databasePassword = DeviceInformation.getDeviceId(context)+DATABASE_PASSWORD;
    	// The connection is reopened when it was never opened or has been closed, and otherwise
    	// the cached one is reused.
    	if(db == null || !db.isOpen()){
    		db = getWritableDatabase(databasePassword);
    		db.execSQL("PRAGMA synchronous = OFF");
    	}

    	// Polls every 100 ms while another thread, and not this one, holds the lock. There is no
    	// time limit, so the call waits as long as the other thread keeps the lock.
    	while(!db.isDbLockedByCurrentThread() && db.isDbLockedByOtherThreads()){
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag and stops waiting, so db is returned even if it is
				// still locked.
				Thread.currentThread().interrupt();
				break;
			}
    	}
    	return db;
    }
    
}
