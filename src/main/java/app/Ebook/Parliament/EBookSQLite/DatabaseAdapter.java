/*
 * Wraps two separate SQLite databases, one of books and one of bookmarks, each reached through its
 * own SQLiteOpenHelper built in the constructor. Call open() before any book method and
 * openBookmark() before any bookmark method, because the handle fields stay null until then.
 * close() and closeBookmark() release them. Inserts return the new row id or -1, queries return
 * cursors the caller should close, and deletes report whether at least one row matched.
 */
package app.Ebook.Parliament.EBookSQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class DatabaseAdapter   
{  
    private final Context context;     
    private final DatabaseHelper databaseHelper;  
    /**
     * Null until open(), and read-only if the writable open failed.
     */
    private SQLiteDatabase database;
    
    private final DatabaseBookmark databaseHelperBookMark;  
    /**
     * Null until openBookmark(), with the same read-only fallback as the book handle.
     */
    private SQLiteDatabase databaseBookmark;
       
    public DatabaseAdapter(Context context)   
    {  
        this.context = context;  
        databaseHelper = new DatabaseHelper(this.context, Initial_db.DATABASE_NAME,  
                                    null, Initial_db.DATABASE_VERSION);  
        databaseHelperBookMark = new DatabaseBookmark(this.context, Initial_db.DATABASE_NAME_BOOKMARK,
                null, Initial_db.DATABASE_VERSION_BOOKMARK); 
    }  
      
    
    public void closeBookmark()   
    {
    	databaseBookmark.close();  
    }
      
    public void close()   
    {
        database.close();  
    }  
      
    public void openBookmark() throws SQLiteException   
    {
        // If no writable handle can be got, this falls back to a read-only one, so later inserts
        // and deletes may fail while queries still work. An error from the read-only attempt
        // reaches the caller.
        try {  
        	databaseBookmark = databaseHelperBookMark.getWritableDatabase();  
        } catch (SQLiteException ex) {  
        	Log.v("Open database exception caught", ex.getMessage());
        	databaseBookmark = databaseHelperBookMark.getReadableDatabase();  
        }   
    }
    
    public void open() throws SQLiteException   
    {
        try {  
        	database = databaseHelper.getWritableDatabase();  
        } catch (SQLiteException ex) {  
        	Log.v("Open database exception caught", ex.getMessage());
        	database = databaseHelper.getReadableDatabase();  
        }   
    } 
    /**
     * Gives the new row id, or -1 on failure. SQLiteDatabase.insert itself returns -1 on a
     * constraint error such as a null book_name, and a thrown SQLiteException is logged and also
     * leaves -1.
     */
    public long insertbookmark(String id,String book_name,String book_page)  
    {  
    	long row = -1;
    	try {
            ContentValues newTaskValue = new ContentValues();  
            newTaskValue.put(Initial_db.ITEM_ID_BOOKMARK, id);  
            newTaskValue.put(Initial_db.BOOK_NAME_BOOKMARK, book_name);
            newTaskValue.put(Initial_db.BOOK_PAGE_BOOKMARK, book_page); 
            row = databaseBookmark.insert(Initial_db.TABLE_ITEMS_BOOKMARK, null, newTaskValue); 
          } catch (SQLiteException ex) {
        	  Log.v("Insert into database exception caught", ex.getMessage());

          } 
      return row; 
    }  
   
    /**
     * All ten values are stored as strings. The table has no unique key on ITEM_ID, so inserting
     * the same id twice makes two rows.
     */
    public long insertbook(String id,String book_name,String book_author,String book_year,String book_image,String book_pdf,String book_size,String book_status,String book_expire,String book_pdf_name)  
    {  	
    	long row = -1;
    	try {
            ContentValues newTaskValue = new ContentValues();  
            newTaskValue.put(Initial_db.ITEM_ID, id);  
            newTaskValue.put(Initial_db.BOOK_NAME, book_name);
            newTaskValue.put(Initial_db.BOOK_AUTHOR, book_author); 
            newTaskValue.put(Initial_db.BOOK_YEAR, book_year); 
            newTaskValue.put(Initial_db.BOOK_IMAGE, book_image);
            newTaskValue.put(Initial_db.BOOK_PDF, book_pdf);
            newTaskValue.put(Initial_db.BOOK_SIZE, book_size); 
            newTaskValue.put(Initial_db.BOOK_STATUS, book_status); 
            newTaskValue.put(Initial_db.BOOK_EXPIRE, book_expire); 
            newTaskValue.put(Initial_db.BOOK_PDF_NAME, book_pdf_name); 
            row = database.insert(Initial_db.TABLE_ITEMS, null, newTaskValue); 
          } catch (SQLiteException ex) {
        	  Log.v("Insert into database exception caught", ex.getMessage());
          }  
      return row;  
    }  
    public long updatebook(String id,String book_status){ 
        return -1; 
    } 
    public Cursor getbookmark()
    {  
      // A null projection and selection return every column of every row, in no set order.
      return databaseBookmark.query(Initial_db.TABLE_ITEMS_BOOKMARK, null,null , null, null, null, null);  
    }  
    
    public Cursor getbook()
    {  
      return database.query(Initial_db.TABLE_ITEMS, null,null , null, null, null, null);  
    }  
    
    public Cursor SearchBookmark(String itemId){  
        // The table and column names are written inline and must stay in step with Initial_db. The
        // id is bound as an argument, and an empty cursor means no bookmark has that id.
        return databaseBookmark.rawQuery( "select ITEM_ID from tb_bookmark where ITEM_ID = ? ", new String[] {itemId}); 
    } 
    public Cursor SearchBook(String itemId){  
        return database.rawQuery( "select ITEM_ID from tb_book where ITEM_ID = ? ", new String[] {itemId}); 
    } 
    public Cursor isTrue(){
        // Matches only the exact text "true". SQLite compares text case-sensitively by default, so
        // a status stored as "True" is not returned.
        return database.rawQuery( "select * from tb_book where BOOK_STATUS = ? ", new String[] {"true"}); 
    }
    /**
     * Removes every row with this ITEM_ID and is true if at least one went. For example, two
     * duplicate rows give a count of 2 and true, while an unknown id gives 0 and false.
     */
    public boolean deletePDF(String itemId)  
    {   
    	return database.delete(Initial_db.TABLE_ITEMS, Initial_db.ITEM_ID +  
          "= ?", new String[] { itemId }) > 0;  
    }  
    public boolean deleteBookmark(String itemId)  
    {   
    	return databaseBookmark.delete(Initial_db.TABLE_ITEMS_BOOKMARK, Initial_db.ITEM_ID_BOOKMARK +  
          "= ?", new String[] { itemId }) > 0;  
    }  

	
}
