/*
 * Wraps an SQLite table "contents" of stamp entries: file path, category number (type), category
 * name, data type and size type. The constructor opens either a writable or a readable handle,
 * never both, so the query methods return null on a writable instance and the write methods return
 * -1 or do nothing on a readable one. Bulk inserts follow startInsertHandle, then transactionOK,
 * then endInsertHandle. Queries split categories at LIST (256): types below it are basic stamps,
 * and types at or above it are listed categories.
 */
package jp.co.dradania.vp.stcad10;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

public class StampContentsDB {
//*****************************************************************************
//		スタンプ情報保持DB (SQLiteDatabase wrapper)
//*****************************************************************************
	//contents
	public static final int DL_START = 268435455;	//ユーザースタンプ時のカテゴリ開始(保存のものとかぶらない)
	/**
	 * DL_END and LIST share the value 256. SAVE is one more than DL_START, so saved-stamp
	 * categories sit above the user range.
	 */
	public static final int DL_END = 256;			//プリセットスタンプ時のカテゴリ終了(基本スタンプとかぶらない)
	public static final int SAVE = 268435456;		//フリーハンド、フレームスタンプ保存用カテゴリ
	public static final int LIST = 256;				//フレームスタンプリスト用カテゴリ
	public static final int FRAM = 1;				//フレームスタンプ dattype
	public static final int TEXT = 2;				//文字列スタンプ dattype
	public static final int PICT = 0;				//画像スタンプ dattype

	// ID型	:_id
	// String	:fpath	色数, サイズサブ識別含む
	// int		:type	スタンプ種(カテゴリ)
	public static final String FILE_COL0 = "fpath";			//スタンプファイルパス
	public static final String TYPE_COL1 = "type";			//スタンプ種(カテゴリ)
	public static final String CATEGPLY_COL2 = "categname";	//スタンプ種名
	/**
	 * Queries compare this column with PICT, FRAM and TEXT, and with dattype <= 1 to pick pictures
	 * and frames together.
	 */
	public static final String DATTYP_COL3 = "dattype";		//スタンプデータタイプ	0:画像	1:フレーム/フリーハンド	2:文字列
	public static final String SIZETYP_COL4 = "siztype";	//画像サイズ種類 色識別data加味
	public static final String SCDB_NAME = "StampDB";
	private static final String TABLE_NAME = "contents";
	private static final int SCDB_VERSION = 1;
	
	public static final String SCTBL_CREATE = "create table " +
		TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement, "
		+ FILE_COL0 + " text not null, "+TYPE_COL1+" integer, "
		+CATEGPLY_COL2+" text, "+DATTYP_COL3+" integer, "
		+SIZETYP_COL4+" integer);";
	
	/**
	 * Cursor column order is categname, type, dattype, fpath; callers reading by index depend on
	 * it.
	 */
	private static final String[] qcols210 = new String[]{
		CATEGPLY_COL2, TYPE_COL1,
		DATTYP_COL3, FILE_COL0
	};
	/**
	 * Cursor column order is fpath, siztype.
	 */
	private static final String[] qcols04 = new String[]{
		FILE_COL0, SIZETYP_COL4
	};
	
	private SQLiteDatabase mWDB = null;
	private SQLiteDatabase mRDB = null;
	
	public StampContentsDB(Context ctx, boolean bwr){
		StampContentsHelper dbHelp = new StampContentsHelper(ctx);
		if (bwr){
			mWDB = dbHelp.getWritableDatabase();
		}
		else{
			mRDB= dbHelp.getReadableDatabase();
		}
	}
	
	public SQLiteStatement startInsertHandle(){
		SQLiteStatement pstmt = null;
		if (mWDB!=null){
			// Starts a transaction that stays open until endInsertHandle. Without transactionOK in
			// between, endTransaction rolls back every insert.
			mWDB.beginTransaction();
			pstmt = mWDB.compileStatement(
				"insert into " + TABLE_NAME +
				" (fpath, type, categname, dattype, siztype) values (?, ?, ?, ?, ?);");
		}
		return pstmt;
	}
	
	public void transactionOK(){
		if (mWDB!=null){
			mWDB.setTransactionSuccessful();
		}
	}
	
	public void endInsertHandle(){
		if (mWDB!=null){
			mWDB.endTransaction();
		}
	}
	
	//***********************************************************************
	//		スタンプ情報保持DBのファイルパス取得
	//***********************************************************************
	public static String getDBFilePath(Context ctx){
		return ctx.getDatabasePath(SCDB_NAME).getPath();
	}
	//***********************************************************************
	//		スタンプ情報保持DBの存在確認
	//***********************************************************************
	public static boolean existsDB(Context ctx){
		boolean bexi = true;
		SQLiteDatabase tmpdb = null;
		String dbFilePath = getDBFilePath(ctx);
		try{
			// A missing or unreadable file throws SQLiteException, which leaves tmpdb null and
			// makes the result false. Unlike the helper, this open never creates the file.
			tmpdb = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(SQLiteException eSQL){}
		
		if (tmpdb!=null) tmpdb.close();
		if (tmpdb==null){
			bexi = false;
		}
		return bexi;
	}

	public ContentValues newRecord(
			final String fname, final int typ, final String category,
			final int dttyp, final int sztyp){
		ContentValues vals = new ContentValues();
		// ID型	_id
		// String	fpath	色数, サイズサブ識別含む
		// int		type	スタンプ種
		vals.put(FILE_COL0, fname);
		vals.put(TYPE_COL1, Integer.valueOf( typ ));
		vals.put(CATEGPLY_COL2, category);
		vals.put(DATTYP_COL3, Integer.valueOf( dttyp ));
		vals.put(SIZETYP_COL4, Integer.valueOf( sztyp ));
		
		return vals;
	}
	
	public long insert(ContentValues values){
		long lID;
		if (mWDB==null){
			lID = -1;
		}
		else{
			// SQLiteDatabase.insert returns -1 on failure, so a failed insert throws instead of
			// returning an id.
			lID = mWDB.insert(TABLE_NAME, "", values );
			if (lID <= 0) {
				throw new SQLException("Failed to insert");
			}
		}
		return lID;
	}
	
	public int deletePath(String spath){
		int n = -1;
		if (mWDB!=null){
			// Returns the number of rows deleted, or -1 when this instance is read-only.
			n = mWDB.delete(TABLE_NAME, FILE_COL0 + " = ?", new String[]{spath});
		}
		return n;
	}
	
	public int deleteCategory(int iCat){
		int n = -1;
		if (mWDB==null){
			n = -1;
		}
		else{
			String catego = Integer.toString( iCat );
			n = mWDB.delete(TABLE_NAME, TYPE_COL1 + " = ?",
					new String[]{catego});
		}
		return n;
	}
	
	public Cursor queryFrameDat(boolean basic, int iSz){
		Cursor c = null;
		if (mRDB != null){
			String selstr = null;
			String ord = null;
			if (basic){
				// Example: basic with iSz 3 selects "type < 256 and dattype = 1 and siztype = 3"
				// with no ordering. The non-basic branch selects type >= 256 and sorts by
				// category.
				selstr = TYPE_COL1 + " < " + Integer.toString(LIST)
					+ " and " + DATTYP_COL3 + " = " + Integer.toString(FRAM)
					+ " and " + SIZETYP_COL4 + " = " + iSz;
			}
			else{
				ord = TYPE_COL1+" asc";
				selstr = TYPE_COL1 + " >= " + Integer.toString(LIST)
					+ " and " + DATTYP_COL3 + " = " + Integer.toString(FRAM)
					+ " and " + SIZETYP_COL4 + " = " + iSz;
				
			}
			c = mRDB.query(TABLE_NAME,		//String table
				qcols04,					//String[] columns null..All
				selstr,									//String selection
				null,									//String[] selectionArgs
				null,									//String groupBy null..指定なし
				null,									//String having
				ord	//String orderBy null..指定なし
			);
		}
		return c;
	}
	
	//そのカテゴリのスタンプリスト取得
	public Cursor queryOneList(int iCat){
		Cursor c = null;
		if (mRDB != null){
			// Matches rows of exactly category iCat whose dattype is at least LIST, ordered by
			// type.
			String selstr = TYPE_COL1 + " = " + Integer.toString(iCat)
				+ " and " + DATTYP_COL3 + " >= " + Integer.toString(LIST);
			
			c = mRDB.query(TABLE_NAME,		//String table
					qcols210,					//String[] columns null..All
					selstr,									//String selection
					null,									//String[] selectionArgs
					null,									//String groupBy null..指定なし
					null,									//String having
					TYPE_COL1+" asc"	//String orderBy null..指定なし
				);
		}
		return c;
	}
	
	//基本スタンプのリスト取得
	public Cursor queryBasicList(){
		Cursor c = null;
		if (mRDB != null){
			// Same dattype condition as queryOneList, but over all categories from 0 to 255.
			String selstr = TYPE_COL1 + " >= 0"
					+ " and " + TYPE_COL1  + " < " + Integer.toString(LIST)
					+ " and " + DATTYP_COL3+" >= " + Integer.toString(LIST);
			
			c = mRDB.query(TABLE_NAME,		//String table
				qcols210,					//String[] columns null..All
				selstr, null, null, null,
				TYPE_COL1+" asc"
			);
		}
		return c;
	}
	
	//カテゴリ単位のリスト取得
	public Cursor queryDownloadList(final boolean bdrec){
		Cursor c = null;
		if (mRDB != null){
			String selstr = TYPE_COL1+" >= " + Integer.toString(LIST)
				+ " and " + DATTYP_COL3+" >= " + Integer.toString(LIST);
			
			String s;
			if (bdrec){
				// bdrec lists the newest inserted rows first by _id; otherwise rows are ordered by
				// category.
				s = BaseColumns._ID + " DESC";
			}
			else{
				s = TYPE_COL1+" asc";
			}
			
			c = mRDB.query(TABLE_NAME, qcols210, selstr, null, null, null, s);
		}
		return c;
	}
	
	//カテゴリのフリーハンド/フレームを取得
	public Cursor queryCategoryPicFrm(int iCat, boolean sort){
		Cursor c = null;
		if (mRDB != null){
			String order = null;
			if (sort){
				order = SIZETYP_COL4+" asc";
			}
			String catego = Integer.toString( iCat );
			c = mRDB.query(TABLE_NAME,
				qcols04,
				"type = ? and dattype <= 1", new String[]{catego},
				null, null,
				order
			);
		}
		return c;
	}
	public Cursor queryCategoryTex(int iCat, boolean sort){
		Cursor c = null;
		if (mRDB != null){
			String catego = Integer.toString( iCat );
			String order = null;
			if (sort){
				order = SIZETYP_COL4+" asc";
			}
			c = mRDB.query(TABLE_NAME,
				qcols04,
				"type = ? and dattype = "+TEXT,
				new String[]{catego},
				null, null,
				order
			);
		}
		return c;
	}
	//カテゴリの画像を取得
	public Cursor queryCategoryPict(int iCat, boolean odnew, boolean odsiz){
		Cursor c = null;
		if (mRDB != null){
			String order = null;
			if (odnew){
				order = BaseColumns._ID+" desc";
			}
			if (odsiz){
				if (order==null){
					order = SIZETYP_COL4+" asc";
				}
				else{
					// With both flags set, the order is "siztype asc, _id desc": size is the
					// primary key, and the newest row comes first within each size.
					order = SIZETYP_COL4+" asc, "+order;
				}
			}
			
			String catego = Integer.toString( iCat );
			c = mRDB.query(TABLE_NAME,
				qcols04,
				"type = ? and dattype = "+PICT,
				new String[]{catego},
				null, null,
				order
			);
		}
		return c;
	}
	
	public void close(){
		// Only the handle chosen in the constructor is non-null, so this closes just that one.
		if (mWDB != null) mWDB.close();
		if (mRDB != null) mRDB.close();
	}
	
	
	private class StampContentsHelper extends SQLiteOpenHelper{
		public StampContentsHelper(Context context) {
			super(context, SCDB_NAME, null, SCDB_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created. Version 1 has no upgrade step, so
			// a schema change needs a new SCTBL_CREATE and onUpgrade code.
			db.execSQL(SCTBL_CREATE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
			//未定
		}
	}



}
