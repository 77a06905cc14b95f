/*
 * Creates and versions the book database the same way. onCreate builds tb_book on first open, and
 * onUpgrade drops and rebuilds it. Item id, name, author, year and image are required, while PDF,
 * PDF name, size, status and expiry may be null.
 */
package app.Ebook.Parliament.EBookSQLite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper
{  
    /**
     * BOOK_IMAGE is declared BLOB, and with that type SQLite keeps whatever value it is given
     * unchanged, including the string insertbook passes.
     */
    private static final String CREATE_TABLE =  
        "create table " + Initial_db.TABLE_ITEMS + " (" + Initial_db.KEY_ID  
        + " integer primary key autoincrement, " + Initial_db.ITEM_ID + " integer not null, " + Initial_db.BOOK_NAME + " text not null, "   
        + Initial_db.BOOK_AUTHOR + " text not null,"
        + Initial_db.BOOK_YEAR + " text not null,"
        + Initial_db.BOOK_IMAGE + " BLOB not null,"
        + Initial_db.BOOK_PDF + " text,"
        + Initial_db.BOOK_PDF_NAME + " text,"
        + Initial_db.BOOK_SIZE + " text,"
        + Initial_db.BOOK_STATUS + " text ,"
        + Initial_db.BOOK_EXPIRE + " text );";  
    
    public DatabaseHelper(Context context, String name,  
            SQLiteDatabase.CursorFactory factory, int version) 
    {  
            super(context, name, factory, version);  
    }  
      
    @Override  
    public void onCreate(SQLiteDatabase db)   
    {
    	Log.v("DatabaseHelper onCreate","Create all the tables");
        /**  
         * CREATE TABLE SCRIPT IS CALLED.  
         */  
        try {  
        	// If this fails, the error is only logged and the open still completes, so later
        	// queries on tb_book fail until the version is raised.
        	db.execSQL(CREATE_TABLE);  
        } catch (SQLException ex) {  
          Log.v("Create table exception", ex.getMessage());  
        }  
    }  
  
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  
    {  
       Log.w("TaskDatabaseAdapter", "Upgrading from version " + oldVersion + " to " + newVersion  
    		   + ", which will destroy all old data");  
       
       // Drops every book row. With DATABASE_VERSION at 1, this runs only after that constant is
       // raised.
       db.execSQL("drop table if exists " + Initial_db.TABLE_ITEMS);  
       onCreate(db);  
    }  
   
}
