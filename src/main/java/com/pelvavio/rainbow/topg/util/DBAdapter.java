package com.pelvavio.rainbow.topg.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBAdapter {

  public static final String TABLE_PUSH_MSG_INFO = "push_msg_info";
  public static final String SQL_CREATE_PUSH_MSG_INFO =  "create table push_msg_info (msg_no text primary key, midx integer, push integer default 0, read integer default 0, reply integer default 0, del integer default 0, msg_time integer, u_time integer)";
  
  public static final String TABLE_BLIND_DATE_INFO = "blind_date";
  public static final String SQL_CREATE_BLIND_DATE_INFO =  "create table blind_date (ids text primary key, photo text, age integer, local text, fav_type text, market text, sex text, del integer default 0,send_msg integer default 0)";    
  
  public static final String TABLE_BLOCKING_MEGAPHONE = "blocking_megaphone";
  public static final String SQL_CREATE_BLOCKING_MEGAPHONE =  "create table blocking_megaphone (no integer primary key, ids text, u_time integer default 0, c_time integer default 0)";      
  
  public static final String TABLE_BLOCKING_USER = "blocking_user";
  public static final String SQL_CREATE_BLOCKING_USER =  "create table blocking_user (ids text primary key, deveice_id text, type integer default 0, u_time integer default 0, c_time integer default 0)";      
  
  private final Context context; 
  
  private DatabaseHelper dbHelper;
  private SQLiteDatabase database; 
  
  private static String dbPath = "/data/data/com.pelvavio.rainbow.topg/databases/";
    
  private String tableName;
  
  public DBAdapter(Context ctx, String table)
  {
      this.context = ctx;
      tableName = table;
  }
    
  //---opens the database---
  public synchronized DBAdapter open() throws SQLException
  {
      dbHelper = new DatabaseHelper(context);
      try {
          database = dbHelper.getWritableDatabase();
      } catch (SQLiteException sqle) {
          // This runs only when getWritableDatabase throws SQLiteException. It opens the file at
          // the fixed dbPath, first copying the bundled "topg" asset there if no file exists yet.
          database = dbHelper.openDataBaseForPreVer();
      }       
      return this;
  }
  
  //---closes the database---    
  public void close()
  {
      // This closes the helper's database, and the one opened directly when open() fell back to it.
      dbHelper.close();
      if(dbHelper.database != null) dbHelper.database.close();
  }
  
  /**
   * Call this before setTransactionSuccessful and endTransaction. If endTransaction runs without
   * the success call, the changes are rolled back.
   */
  public void beginTransaction()
  {
      database.beginTransaction();
  }
  
  public void endTransaction()
  {
      database.endTransaction();
  }
  public void setTransactionSuccessful()
  {
      database.setTransactionSuccessful();
  }
  
  //---inserts a row into the table---
  public long insertTable(ContentValues values)
  {
      return database.insert(tableName, null, values);
  }
  
  //---inserts a row, replacing it on conflict---
  public long insertOrReplaceTable(ContentValues values)
  {
      // When the primary key already exists, the old row is deleted before the insert. Any column
      // missing from values then gets its default, for example read, reply and del go back to 0.
      return database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  } 
  
  //---deletes the matching rows---
  public boolean deleteTable(String keyCol, long keyValue)
  {
      // The value is appended as a numeric literal, so ("no", 5) becomes the clause "no=5".
      return database.delete(tableName, keyCol + "=" + keyValue, null) > 0;
  }
  
  //---deletes the matching rows---
  public boolean deleteTable(String whereClause)
  {
      return database.delete(tableName, whereClause, null) > 0;
  }  
  
  //---deletes the matching rows---
  public boolean deleteTable(String keyCol, String keyVal)
  {
      // The value is passed as a bound argument, so quotes inside keyVal need no escaping.
      return database.delete(tableName, keyCol + "=?", new String[] { keyVal }) > 0;
  }
  
  
  public Cursor selectTable(String[] columns, 
                          String selection, 
                          String[] selectionArgs, 
                          String groupBy, 
                          String having, 
                          String orderBy)
  {
      return database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
  }
  
  public boolean updateTable(ContentValues values, String keyCol, String keyVal)
  {
      return database.update(tableName, values, keyCol + "=?", new String[] { keyVal }) > 0;
  }
    
  private static class DatabaseHelper extends SQLiteOpenHelper
  {
      private Context context;
      public SQLiteDatabase database;
      
      DatabaseHelper(Context ctx)
      {
          // Raising this version number makes onUpgrade drop and recreate all four tables, so
          // every stored row is lost on that update.
          super(ctx, "topg", null, 11);
          context = ctx;
      }
      
      public void onOpen( SQLiteDatabase db ) {
          super.onOpen(db);
      }
      
      public void onCreate(SQLiteDatabase db)
      {       
        CLog.d("onCreate..................");
        
        db.execSQL(SQL_CREATE_PUSH_MSG_INFO);
        db.execSQL(SQL_CREATE_BLIND_DATE_INFO);
        db.execSQL(SQL_CREATE_BLOCKING_MEGAPHONE);
        db.execSQL(SQL_CREATE_BLOCKING_USER);
        
      }
  
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
         // Data is only wiped when the stored version is lower than the new one.
         if(oldVersion < newVersion) {

          CLog.d("onUpgrade..................");
         
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUSH_MSG_INFO);
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLIND_DATE_INFO);
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKING_MEGAPHONE);
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKING_USER);
         
          onCreate(db);
          
        }
      }
      

      public SQLiteDatabase openDataBaseForPreVer() throws SQLException 
      {         
         String myPath = dbPath + "topg";
         // The opened database is kept on this helper. Since open() builds a new helper every
         // time, this reuse lasts only for one helper instance.
         if(database == null) {
           createDataBaseForPreVer();

           database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);  
         }
           return database;
      }
      
      public void createDataBaseForPreVer() {
           boolean dbExist = databaseExists();
           
           if(!dbExist) {
             CLog.d("preVer : Database Exist");
             //By calling this method and empty database will be created into the default system path
             //of your application so we are gonna be able to overwrite that database with our database.
             this.getReadableDatabase();
         
             try {
                 copyDataBase();
             } catch (IOException e) {
                 CLog.d("preVer : Copying error");
                 // A failed copy is thrown as an Error, which the SQLiteException catch in open()
                 // does not intercept.
                 throw new Error("Error copying database!");
             }
           } else {
             CLog.d("preVer : Database already exists");
           }
       }

       /**
        * Check if the database already exist to avoid re-copying the file each time you open the application.
        * @return true if it exists, false if it doesn't
        */
       private boolean databaseExists() {
           String myPath = dbPath + "topg";       
           File dbFile = new File(myPath);
           return dbFile.exists();
       }

       /**
        * Copies your database from your local assets-folder to the just created empty database in the
        * system folder, from where it can be accessed and handled.
        * This is done by transfering bytestream.
        * */
       private void copyDataBase() throws IOException {
           //Open your local db as the input stream
           InputStream myInput = context.getAssets().open("topg");

           // Path to the just created empty db
           String outFileName = dbPath + "topg";

           CLog.d("preVer : copyDataBase" + outFileName);

           // Open the empty db as the output stream
           OutputStream myOutput = new FileOutputStream(outFileName);

           // transfer bytes from the inputfile to the outputfile
           byte[] buffer = new byte[1024];
           int length;
           // read returns -1 at end of stream. A zero-length read would also end the loop.
           while ((length = myInput.read(buffer))>0){
               myOutput.write(buffer, 0, length);
           }

           //Close the streams
           myOutput.flush();
           myOutput.close();
           myInput.close();
       }
       
       
  }
  
}
