/*
 * Creates and versions the bookmark database. Android calls onCreate the first time the file is
 * opened and onUpgrade when the version passed in is above the stored one. The single table has an
 * autoincrement key plus item id, book name and page, all not null.
 */
package app.Ebook.Parliament.EBookSQLite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseBookmark extends SQLiteOpenHelper 
{  
    private static final String CREATE_TABLE =  
        "create table " + Initial_db.TABLE_ITEMS_BOOKMARK + " (" + Initial_db.KEY_ID_BOOKMARK  
        + " integer primary key autoincrement, " + Initial_db.ITEM_ID_BOOKMARK + " integer not null, " + Initial_db.BOOK_NAME_BOOKMARK + " text not null, "   
        + Initial_db.BOOK_PAGE_BOOKMARK + " text not null );";  
    
    public DatabaseBookmark(Context context, String name,  
            SQLiteDatabase.CursorFactory factory, int version) 
    {  
            super(context, name, factory, version);  
    }  
      
    @Override  
    public void onCreate(SQLiteDatabase db)   
    {
    	Log.v("DatabaseBookmark onCreate","Create all the tables");
        /**  
         * CREATE TABLE SCRIPT IS CALLED.  
         */  
        try {  
          // A failed create is only logged. The helper still treats the database as created, so
          // onCreate won't run again for this version.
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
       
       // Dropping before onCreate rebuilds the table empty, so every stored bookmark is lost.
       db.execSQL("drop table if exists " + Initial_db.TABLE_ITEMS_BOOKMARK);  
       onCreate(db);  
    }  
   
}
