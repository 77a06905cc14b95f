/*
 * Holds the names and versions shared by both helpers and the adapter: two database files, "books"
 * and "bookmark", each with one table.
 */
package app.Ebook.Parliament.EBookSQLite;

public class Initial_db
{  
    /**
     * Raising either version makes the matching helper's onUpgrade drop and rebuild its table,
     * losing its rows.
     */
    public static final int DATABASE_VERSION = 1;  
    public static final int DATABASE_VERSION_BOOKMARK = 1; 
    public static final String ITEM_ID = "ITEM_ID";  
    public static final String BOOK_NAME = "BOOK_NAME";  
    public static final String BOOK_AUTHOR = "BOOK_AUTHOR";  
    public static final String BOOK_YEAR = "BOOK_YEAR";  
    public static final String BOOK_IMAGE = "BOOK_IMAGE";  
    public static final String BOOK_PDF = "BOOK_PDF";  
    public static final String BOOK_PDF_NAME = "BOOK_PDF_NAME";  
    public static final String BOOK_SIZE = "BOOK_SIZE";  
    public static final String BOOK_EXPIRE = "BOOK_EXPIRE";  
    public static final String BOOK_STATUS = "BOOK_STATUS"; 
    
    public static final String KEY_ID = "_ID";
    /**
     * The bookmark column names equal the book ones. The two tables live in separate database
     * files, so the names never clash.
     */
    public static final String ITEM_ID_BOOKMARK = "ITEM_ID";  
    public static final String BOOK_NAME_BOOKMARK = "BOOK_NAME"; 
    public static final String BOOK_PAGE_BOOKMARK = "BOOK_PAGE"; 
    public static final String KEY_ID_BOOKMARK = "_ID";
    public static final String DATABASE_NAME = "books";  
    public static final String TABLE_ITEMS = "tb_book";  
    public static final String DATABASE_NAME_BOOKMARK = "bookmark";  
    public static final String TABLE_ITEMS_BOOKMARK = "tb_bookmark";
    
}
