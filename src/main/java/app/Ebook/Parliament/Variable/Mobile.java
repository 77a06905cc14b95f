/*
 * Collects string constants for talking to a server and reading its replies. These are relative
 * script paths such as mobileDroid/login.php, which carry no host here, and the field names used
 * as request parameters and reply keys. Only constants are defined here, and no request is built.
 */
package app.Ebook.Parliament.Variable;

public class Mobile {
	/*------------------API------------------*/
	public static final String id ="id";
	public static final String key ="key";
	public static final String check_in = "mobileDroid/check_in.php";
	public static final String url = "url";
	/**
	 * These values equal tb_book column names in Initial_db, such as ITEM_ID and BOOK_NAME.
	 */
	public static final String ITEM_ID = "ITEM_ID";
	public static final String BOOK_AUTHOR ="BOOK_AUTHOR";
	public static final String BOOK_BITSTREAM ="BOOK_BITSTREAM";
	public static final String BOOK_NAME = "BOOK_NAME";
	public static final String BOOK_SIZE ="BOOK_SIZE";
	public static final String BOOK_URL ="BOOK_URL";
	public static final String BOOK_PDF ="BOOK_PDF";
	public static final String BOOK_PDF_NAME = "BOOK_PDF_NAME";
	public static final String BOOK_YEAR = "BOOK_YEAR";
	public static final String BOOK_IMAGE = "BOOK_IMAGE";
	public static final String BOOK_IMAGE_NAME = "BOOK_IMAGE_NAME";
	public static final String page ="page";
	public static final String handle_id ="handle_id";
	public static final String RESOURCE_TYPE_ID="RESOURCE_TYPE_ID"; 
	public static final String item_authen = "mobileDroid/item_authen.php";
	public static final String check_item = "mobileDroid/check_item.php";
	public static final String search_item = "mobileDroid/search_item.php";
	public static final String recommend_item = "mobileDroid/recommend_item.php";
	public static final String recommend_item2 = "mobileDroid/recommend_item2.php";
	public static final String comm_id = "comm_id";
	public static final String community = "mobileDroid/community.php";
	public static final String suborcoll ="mobileDroid/suborcoll_full.php" ;
	public static final String get_url_type ="mobileDroid/get_url_type.php";
	public static final String METADATA =""; 
	public static final String login ="mobileDroid/login.php" ;
	public static final String myPoint = "myPoint";
	public static final String username="username";
	public static final String password="password";
	public static final String item_detail="mobileDroid/item_detail.php";
	public static final String location = "mobileDroid/check_location.php";
	public static final String email ="email";
	public static final String usermail = "usermail";
	/**
	 * Unlike the other paths, this one lies outside mobileDroid.
	 */
	public static final String checkout_mobile = "administrator/checkout_dl/checkout_mobile.php";
	public static final String item_count="item_count";
	public static final String coll2item  = "mobileDroid/coll2item.php";
	public static final String sort="sort";
	/**
	 * Here the Java name and the value differ: item_id holds "doc_id", and pdf_name below holds
	 * "pdfname".
	 */
	public static final String item_id ="doc_id";
	public static final String pdf_name ="pdfname";
	public static final String CONFIDENCE ="CONFIDENCE";
	/*------------------API------------------*/
	
	
	/*------------------Variable------------------*/
	public static final String SCOPE_NOTE = "SCOPE_NOTE";
	/**
	 * Further field names, kept apart from the script paths above.
	 */
	public static final String BOOK_IMAGE_SEQUENCE = "BOOK_IMAGE_SEQUENCE";
	public static final String LIST_NUM = "LIST_NUMBER";
	public static final String TEXT_VALUE = "TEXT_VALUE";
	public static final String META_FIELD_NAME = "META_FIELD_NAME";
	public static final String METADATA_FIELD_ID = "METADATA_FIELD_ID";
	public static final String PREVIEW_URL = "PREVIEW_URL";
	public static final String pdf_url ="pdf_url";
	/**
	 * Both ITEM_COUNT and item_count hold "item_count".
	 */
	public static final String ITEM_COUNT = "item_count";
	/**
	 * This is the plain key "item_authen", while item_authen above is a script path. The two names
	 * differ only in case.
	 */
	public static final String ITEM_AUTHEN = "item_authen";
	/*------------------Variable------------------*/
}
