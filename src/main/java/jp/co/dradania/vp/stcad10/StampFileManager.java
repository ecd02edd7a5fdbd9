/*
 * Keeps the stamp editor's data on disk. Paths are built under external storage as
 * Android/data/<package>/<folder>/<name>, and the class reads and writes PNG and JPEG bitmaps, raw
 * byte arrays, logs of operation records, zip downloads and layered XML documents. Each editing
 * item is written as one Layer element to its own temp file, named "xitem" plus the item number,
 * through XmlItem.writeLayer. saveXMLContent then writes a header and appends those files from 0
 * to num-1, so every numbered file must exist first. Loading runs the other way: readXmlArray
 * turns each Layer element back into an XmlItem. The class holds only constants; all shared state
 * lives in files.
 */
package jp.co.dradania.vp.stcad10;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//スタンプ保存ファイル等管理

public class StampFileManager {

	/**
	 * Log tag used by putLogD.
	 */
	private static final String sTag = "StampFileManager";
	/**
	 * Debug switch checked by putLogD; while it is false, no debug messages are logged.
	 */
	private static final boolean D = false; 

	/**
	 * Free-space threshold of 2 * 1024 * 1024 = 2,097,152 bytes; isAvailableSave needs strictly
	 * more than this.
	 */
	private static final long AVAIL_MEMORY_SIZE = 2 * 1024 * 1024;

	//操作データの終端マーク
	public static int ENDMARK_ACTCODE = 0xF0000000;

	//データ保存フォルダ
	private static final String FIOLDER_DOWNLOAD = "download";
	/**
	 * Root folder that unzipTo extracts into when it gets no Context and has to use external
	 * storage.
	 */
	private static final String FOLDER_DLROOT = "dl";
	/**
	 * Folder that savePhotoStamp writes finished photo stamps into.
	 */
	private static final String FOLDER_PHOTO = "usrp";
	/**
	 * Folder that saveXMLContent writes to when no temp name is given; names there are timestamps.
	 */
	private static final String FOLDER_SAVE_XML = "usrx";
	/**
	 * Folder for all edit temporaries (item layers, temp images, effect binaries, JPEGs);
	 * deletaEditFiles removes it whole.
	 */
	private static final String FOLDER_EDIT = "edt";
	/**
	 * Temp name for the edit result; savePNGImagePath writes PNG data even though the name ends in
	 * .lxp.
	 */
	private static final String IMAGE_RESULT  = "stamp.lxp";
	/**
	 * Prefix of the per-item layer files; the item number is appended directly, so item 3 is
	 * "xitem3".
	 */
	private static final String XML_TMPNAME = "xitem";

	/**
	 * Name of the one-line category file that getDLCategory reads from a download folder.
	 */
	private static final String CATEGORYFILE = "category.txt";

	/**
	 * Temp name that substitutePhoto writes the imported photo to, inside the edit folder.
	 */
	private static final String SUB_PHOTO  = "sub_photo.lxp";

	/**
	 * Side length used as the divisor when substitutePhoto picks a sampling factor.
	 */
	private static final int JPNG_WIDTH_FREE= 1350;

	/**
	 * サブ写真をファイルとして取り込む
	 * @param activity
	 * @param uri
	 * @return 生成したファイルパス
	 */
	//コンテンツから画像フレームへ写真をセットする
	public static String substitutePhoto(Activity activity, Uri uri) {

		// Each missing input (activity, resolver or uri) ends the call with null before any stream
		// is opened.
		if(activity == null)return null;

		ContentResolver resolver = activity.getContentResolver();

		if(resolver == null)return null;

		if(uri == null) return null;

		String savePath = null;

		try {
			// First pass: the stream is only used to read the image size, not its pixels.
			InputStream inputStream = resolver.openInputStream(uri);

			if(inputStream != null){
				final BitmapFactory.Options factoryOptions = new BitmapFactory.Options();

				// With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
				// returns no bitmap.
				factoryOptions.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(inputStream, null, factoryOptions);

				// The bounds pass has used up this stream, so it is closed here and a new one is
				// opened below for the real decode.
				inputStream.close();

				// This must be cleared before the second decode, or that decode would also return
				// no pixels.
				factoryOptions.inJustDecodeBounds = false;
				//フリー編集用に決め打ちで出力サイズを決定

				if(factoryOptions.outWidth > factoryOptions.outHeight){
					// Integer division on the longer side. A 4000x3000 photo gives 4000/1350 = 2,
					// so it decodes at 2000x1500. A side under 1350 gives 0, which BitmapFactory
					// treats like 1, meaning full size.
					factoryOptions.inSampleSize = (factoryOptions.outWidth / JPNG_WIDTH_FREE);
				} else {
					// Portrait or square images take the factor from the height instead; a
					// 3000x4000 photo also gets 2.
					factoryOptions.inSampleSize = (factoryOptions.outHeight / JPNG_WIDTH_FREE);
				}

				inputStream = resolver.openInputStream(uri);

				// The package name becomes the folder segment under Android/data.
				String savedir = activity.getPackageName();

				// Target is edt/sub_photo.lxp; each call overwrites the previous sub photo.
				savePath = StampFileManager.makeEditFilePath(savedir, SUB_PHOTO);

				// The real decode, using the sample size computed above.
				Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, factoryOptions);

				inputStream.close();

				// A stream the decoder can't read as an image gives null, and the method returns
				// before any file is written.
				if (bmp == null) {
					return null;
				}

				// Passing true makes the save fail when external storage is not mounted; any
				// failure turns the return value into null.
				if(!StampFileManager.savePNGImagePath(bmp, savePath, true)){
					savePath = null;
				}

				// The pixels are already on disk, so the bitmap's memory is released at once.
				bmp.recycle();

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savePath;
	}

	/**
	 * SD書き込み可能か？
	 * @return boolean
	 */
	public static boolean isAvailableSave(){

		// Stays false when the storage directory can't be found.
		boolean bRet = false;

		File exmemPath = Environment.getExternalStorageDirectory();

		if(exmemPath != null){

			StatFs fs = new StatFs(exmemPath.getPath());

			// Free bytes = block size × available blocks; for example 4096 × 1000 = 4,096,000,
			// which is above the 2 MiB threshold and gives true.
			long bkSize = fs.getBlockSize();
			long avaBlocks = fs.getAvailableBlocks();

			long size = bkSize * avaBlocks;

			if(AVAIL_MEMORY_SIZE < size) {
				bRet = true;
			} else {
				bRet = false;
			}

		}

		return bRet;
	}

	/**
	 * SDカードからパス作成
	 * @param spkgName String:アプリのパッケージ名
	 * @param filename String:ファイル名
	 */
	public static String makeDownloadPath(String spkgName, String filename){
		// Only builds the string <external>/Android/data/<package>/download/<filename>; it neither
		// checks the mount nor creates folders.
		String pth;
		pth = Environment.getExternalStorageDirectory().getPath();
		pth += File.separator+"Android";
		pth += File.separator+"data";
		pth += File.separator+spkgName;
		pth += File.separator+FIOLDER_DOWNLOAD;
		pth += File.separator+filename;
		return pth;
	}

	/**
	 * 編集フォルダからパス作成
	 * @param spkgName String:アプリのパッケージ名
	 * @param strFileName String:ファイル名
	 */
	public static String makeEditFilePath(String spkgName, String strFileName){
		// Same layout with the edt folder. Several methods below build this exact path inline, so
		// the layout must stay the same in all of them.
		String strPath = Environment.getExternalStorageDirectory().getPath();
		strPath += File.separator+"Android";
		strPath += File.separator+"data";
		strPath += File.separator+spkgName;
		strPath += File.separator+FOLDER_EDIT;
		strPath += File.separator+strFileName;
		return strPath;
	}

	/**
	 * 入力ストリーム生成
	 * @param strPath String:ファイルパス
	 * @return 入力ストリームオブジェクト
	 */
	public static DataInputStream getInpDataStream(String strPath){
		// Gives null when the file can't be opened; readOperateData accepts a null stream and
		// returns at once.
		DataInputStream dis = null;
		try{
			dis = new DataInputStream(new FileInputStream(strPath));
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		return dis;
	}
	/**
	 * 出力ストリーム生成
	 * @param strPath String:ファイルパス
	 * @return 出力ストリームオブジェクト
	 */
	public static DataOutputStream getOutDataStream(String strPath){
		// Gives null when the file can't be created; writeOperateData accepts a null stream and
		// returns at once.
		DataOutputStream dos = null;
		try{
			dos = new DataOutputStream(new FileOutputStream(strPath));
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		return dos;
	}

	/**
	 * 操作データの読み出し
	 * @param dis DataInputStream:入力ストリームオブジェクト
	 * @param act List&lt;Integer&gt;:操作リスト
	 * @param x List&lt;Float&gt;:X座標リスト
	 * @param y List&lt;Float&gt;:Y座標リスト
	 */
	public static void readOperateData(DataInputStream dis, List<Integer> act, List<Float> x, List<Float> y){
		// Returns at once, without closing anything, when the stream or any list is null.
		if(dis == null || act == null || x == null || y == null) return;
		try{
			int itmp ;
			// Each record is an int action code followed by float x and float y, 12 bytes in all,
			// in the order writeOperateData writes them. Each record adds one entry to each of the
			// three lists.
			while(true){
				itmp = dis.readInt();
				// Stops when all four top bits are set. 0xF0000000 and 0xF0000005 both end the
				// read, while 0x70000000 is kept as data, so no real action code may have a top
				// nibble of F.
				if(ENDMARK_ACTCODE == (ENDMARK_ACTCODE&itmp)) break;

				// If the file ends without a marker, readInt throws EOFException, which is caught
				// below; records already read stay in the lists.
				act.add(itmp);
				x.add(dis.readFloat());
				y.add(dis.readFloat());
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				// The stream is closed in every case, so the caller can't read from it afterwards.
				dis.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 操作データの保存
	 * @param dos DataOutputStream:出力ストリームオブジェクト
	 * @param act List&lt;Integer&gt;:操作リスト
	 * @param x List&lt;Float&gt;:X座標リスト
	 * @param y List&lt;Float&gt;:Y座標リスト
	 * @param end boolean:ファイル終端処理フラグ
	 */

	public static void writeOperateData(DataOutputStream dos, List<Integer> act, List<Float> x, List<Float> y, boolean end){
		// Nothing is written unless all three lists have the same length; the records stay
		// parallel only if this holds.
		if(dos == null || !(act.size() == x.size() && act.size() == y.size())) return;
		try{
			// Writes the records in list order. No end marker is written here, so readOperateData
			// stops at a marker int or at the end of the stream.
			for(int i=0;i<act.size();i++){
				dos.writeInt(act.get(i));
				dos.writeFloat(x.get(i));
				dos.writeFloat(y.get(i));
			}
			// The flush puts buffered records into the file even when the stream stays open for
			// more batches.
			dos.flush();
			// With end false the stream stays open, so later calls can append more records to the
			// same file.
			if(end){
				dos.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * assets、もしくは外部ストレージを複製して内部へ保存
	 * @param cont Context:コンテキスト
	 * @param sname String:ファイル名文字列
	 * @param am AssetManager:assestマネージャ
	 * @param sfpth String:複製元パス文字列
	 * @return 複製先パス文字列
	 */
	public static String copyToInternal(Context cont, String sname, AssetManager am, String sfpth) {
		// The destination is always filesDir/sname. When am is given, sname is also the asset name
		// and sfpth is ignored; sfpth is read only when am is null.
		File fd = cont.getFilesDir();
		String zpth = fd.getPath() + File.separator + sname;
		try {
			InputStream is = null;
			if(am != null){
				is = am.open(sname);
			} else {
				File f = new File(sfpth);
				is = new FileInputStream(f);
			}

			FileOutputStream fos = new FileOutputStream(new File(zpth));
			// Copies in 1 KiB chunks until read returns -1; an existing file of the same name is
			// overwritten.
			byte[] bf = new byte[1024];
			while(true){
				int ilen = is.read(bf);
				if(ilen < 0) break;
				fos.write(bf, 0, ilen);
			}
			fos.flush();
			fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			// Any open, read or write failure returns null instead of a path.
			return null;
		}
		return zpth;
	}
	
	/**
	 * Checks files from the last index down and returns the highest index whose name is missing
	 * from the app's internal file list. With files {a,b,c} and internal a,c: c is found and b is
	 * missing, so it returns 1. It returns -1 when every name is present or files is empty.
	 */
	public static int checkOutInternal(Context cont, String[] files) {
		String[] lst = cont.fileList();
		int ic = files.length-1;
		for(;ic >= 0;ic--){
			int n = 0;
			for(;n < lst.length;n++){
				if(lst[n].equals(files[ic])){
					break;
				}
			}
			if(lst.length <= n){
				return ic;
			}
		}
		return ic;
	}
	
	/**
	 * Reads only the first line of category.txt inside folder sdl; the result stays null when the
	 * file can't be opened or read.
	 */
	public static String getDLCategory(String sdl){
		String path = sdl+File.separator+StampFileManager.CATEGORYFILE;
		String cattxt = null;
		try {
			FileInputStream fs = new FileInputStream(path);
			BufferedReader in = new BufferedReader(new InputStreamReader(fs));
			cattxt = new String (in.readLine());
			in.close();
			fs.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cattxt;
	}
	
	/**
	 * Returns true when the path exists, as a file or a folder.
	 */
	public static boolean IsExistsPath(String path){
		boolean brt = false;
		File f = new File(path);
		if(f != null){
			brt = f.exists();
		}
		return brt;
	}

	/**
	 * ダウンロードファイルの解凍
	 * @param zpth String:ZIPファイルのパス
	 * @param cont Context:コンテキストオブジェクト
	 * @param spkgName String:アプリのパッケージ名
	 * @param pass String:ZIPファイルのパスワード
	 * @param content boolean:展開先パスに先頭エントリのフォルダ名を付加するか
	 * @return 解凍結果ファイルパス
	 */
	public static String unzipTo(String zpth, Context cont, String spkgName, String pass, boolean content) {
		// Picks the target folder. With a Context it is the internal filesDir. With only a package
		// name it is external Android/data/<package>/dl, which needs mounted storage and is
		// created if missing. With both null the result is null.
		String stmp;
		if(cont != null || spkgName != null){
			if(cont != null) {
				stmp = cont.getFilesDir().getPath();
			}else if(!isExternalStorageMountOk()){
				return null;
			}else{
				stmp = Environment.getExternalStorageDirectory().getPath();
				stmp += File.separator+"Android";
				stmp += File.separator+"data";
				stmp += File.separator+spkgName;
				stmp += File.separator+FOLDER_DLROOT;
				File dl = new File(stmp);
				if(!dl.exists()){
					if(!dl.mkdirs()){
						return null;
					}
				}
			}
			try {
				ZipFile zf = new ZipFile(zpth);
				// The password is applied only when the archive reports encryption and one was
				// given.
				if(zf.isEncrypted() && pass != null){
					zf.setPassword(pass);
				}
				List<FileHeader> entries = zf.getFileHeaders();
				// Every entry name is checked before anything is extracted, so a single entry that
				// resolves outside the target aborts the whole call with null and nothing is
				// extracted.
				for(int i = 0;i < entries.size();i++){
					if(!isInsideFolder(stmp, entries.get(i).getFileName())){
						return null;
					}
				}
				// Extracts all entries under stmp, keeping their folder structure.
				zf.extractAll(stmp);
				// With content set, the result points at the archive's top folder instead of the
				// extraction root.
				if(content){
					List<FileHeader> lst = zf.getFileHeaders();
					FileHeader hd = null;
					// Takes the first header whose name is longer than 2 characters; if none
					// qualifies, hd ends as the last header.
					for(int i = 0;i < lst.size();i++){
						hd = lst.get(i);
						String s = hd.getFileName();
						if(s.length() > 2) break;
					}
					
					String sname = hd.getFileName();
					// Keeps the part before the first separator: "stampA/img01.png" becomes
					// "stampA", so the result is <target>/stampA.
					int idx = sname.indexOf(File.separator);
					if(idx > -1){
						sname = sname.substring(0, idx);
					}
					putLogD("zip sname"+sname);
					if(sname.endsWith(File.separator)){
						sname = sname.substring(0, sname.length()-1);
					}
					stmp += File.separator+sname;
				}
			} catch (ZipException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			stmp = null;
		}
		return stmp;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. With base /data/x,
	 * the name "../y" resolves to /data/y and is rejected. Appending the separator keeps /data/xy
	 * from matching /data/x. A resolution error counts as outside.
	 */
	private static boolean isInsideFolder(String base, String name) {
		try {
			String canonBase = new File(base).getCanonicalPath();
			String canonPath = new File(base, name).getCanonicalPath();
			return canonPath.equals(canonBase) || canonPath.startsWith(canonBase + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 画像ファイルか?
	 * @param spth String:ファイルパス
	 * @return 画像ファイルか否か
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isImageContents(String spth){
		// The comparison ignores case, so "A.PNG" and "b.Lxp" are both treated as images; every
		// other extension is not.
		String stmp = spth.toLowerCase(Locale.US);

		boolean bret = stmp.endsWith(".png");
		if(bret || stmp.endsWith(".lxp")){
			bret = true;
		}else{
			bret = false;
		}
		return bret;
	}

	/**
	 * 文字ファイルか？
	 * @param spth String:ファイルパス
	 * @return 文字スタンプかどうか
	 */
	public static boolean isTextContents(String spth){
		// Only a .cxl ending, in any case, marks a text stamp.
		String stmp = spth.toLowerCase(Locale.US);
		boolean bret = stmp.endsWith(".cxl");
		return bret;
	}

	/**
	 * サムネイルファイルパスの生成
	 * @param spth String:ファイルパス
	 * @param rcy boolean:真：ファイル名に.lxpを付加、偽：拡張子を.tnpに置換
	 * @return スタンプファイルのサムネイルファイルパスの生成
	 */
	public static String createThumbnailPath(String spth, boolean rcy){
		// The thumbnail lives in a sibling folder named after the parent plus "T". With rcy true,
		// "/s/stamps/a.cxl" becomes "/s/stampsT/a.cxl.lxp". With rcy false it becomes
		// "/s/stampsT/a.tnp", because the last 4 characters are cut off, which assumes a 3-letter
		// extension. The path must contain a separator.
		String sthfnm;
		int ix = spth.lastIndexOf(File.separator);
		if(rcy){
			sthfnm = spth.substring(ix+1)+".lxp";
		}else{
			sthfnm = spth.substring(ix+1);
			sthfnm = sthfnm.substring(0,sthfnm.length()-4)+".tnp";
		}
		String thumpth = spth.substring(0, ix)+"T"+File.separator+sthfnm;
		return thumpth;
	}

	/**
	 * スタンプファイル読み込み
	 * @param am AssetManager:アセット、SDカード切替え
	 * @param spth String:スタンプファイルのパス
	 * @return 読み込んだビットマップオブジェクト
	 */
	public static Bitmap loadBasicImage(AssetManager am, String spth) throws OutOfMemoryError{

		// Non-image stamps such as .cxl are shown through their thumbnail, found with the rcy=true
		// naming.
		String bmPath = spth;
		if(!StampFileManager.isImageContents(spth)){
			bmPath = StampFileManager.createThumbnailPath(spth, true);
		}

		Bitmap bm = null;
		try {
			// Reads from assets only, so am must be non-null. A failed open or decode gives null.
			InputStream is = am.open(bmPath);
			bm = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * サンプリングを指定して画像を生成
	 * @param sPath String:ファイルパス
	 * @param iSamplSz int:サイズ
	 * @return 読み込んだビットマップオブジェクト
	 */
	public static Bitmap loadImage(String sPath, int iSamplSz) throws OutOfMemoryError{

		// File-system version: non-image stamps map to their .tnp thumbnail (the rcy=false naming)
		// instead of the .lxp one used for assets.
		Bitmap bitmap = null;
		String bmPath = sPath;
		if(!StampFileManager.isImageContents(sPath)){
			bmPath = StampFileManager.createThumbnailPath(sPath, false);
		}
		// The whole file is loaded into memory before decoding; null here means storage is not
		// mounted or the file is missing.
		byte[] dat = StampFileManager.loadRawData(bmPath);

		if(dat == null) return null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A sample size of 2 halves each side, so 1000x800 decodes to 500x400.
		opt.inSampleSize = iSamplSz;
		opt.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeByteArray(dat, 0, dat.length, opt);

		return bitmap;
	}

	/**
	 * ファイルの読み込み
	 * @param sPath String:ファイルパス文字列
	 * @return バイト配列
	 */
	private static byte[] loadRawData(String sPath) {
		// Stays null when storage is not mounted or the file doesn't exist.
		byte[] ret = null;
		if (StampFileManager.isExternalStorageMountOk()) {
			File file = new File(sPath);
			if (file.exists()) {
				// The file length sets the buffer size, and a single read call fills it.
				int lsz = (int) file.length();
				ret = new byte[lsz];
				try {
					FileInputStream fis = new FileInputStream(file);
					fis.read(ret);
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * パスからビットマップ生成
	 * @param spkgName String:アプリのパッケージ名文字列
	 * @param strFileName String:ファイル名文字列
	 * @return 読み出したビットマップオブジェクト
	 */
	private static Bitmap loadImage(String spkgName, String strFileName) {
		// Reads <external>/Android/data/<package>/edt/<name>; it gives null when storage is not
		// mounted or the file can't be decoded. The public temp loaders below all go through this
		// method.
		Bitmap ret = null;
		if (StampFileManager.isExternalStorageMountOk()) {
			String strPath = makeEditFilePath(spkgName, strFileName);
			ret = BitmapFactory.decodeFile(strPath);
		}
		return ret;
	}

	/**
	 * フォルダを生成
	 * @param path String:ファイル名文字列
	 * @return 処理結果:成功：真、失敗：偽
	 */
	public static boolean makeFolder(String path){
		// Creates only the last level of the path; it returns false if the folder already exists
		// or its parent is missing.
		File fld = new File(path);
		return fld.mkdir();
	}

	/**
	 * PNG形式で保存
	 * @param bmp Bitmap:保存対象のビットマップ
	 * @param strPath String:保存先パス
	 * @param bExStorage boolean:exStorageフラグ
	 * @return 処理結果:真：成功、偽：失敗
	 */
	public static boolean savePNGImagePath(Bitmap bmp, String strPath, boolean bExStorage){
		// With bExStorage true the save fails unless external storage is mounted; with false the
		// mount isn't checked, which suits internal paths.
		boolean bRet = false;
		if(bExStorage && !isExternalStorageMountOk()){
			return bRet;
		}
		File file = new File(strPath);
		File fld = file.getParentFile();
		// Missing parent folders are created first; if that fails, nothing is written and false is
		// returned.
		if(!fld.exists()){
			if(!fld.mkdirs()){
				return bRet;
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The quality value is ignored for lossless PNG; the data is PNG whatever extension
			// strPath has.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			bRet = true;
		} catch (FileNotFoundException e) {
			bRet = false;
			e.printStackTrace();
		} catch (IOException e) {
			bRet = false;
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Edit用のフォルダにあるIMAGEファイルを保存する
	 * @param bmp Bitmap:保存対象のビットマップ
	 * @param spkgName String:アプリのパッケージ名
	 * @param strFileName String:保存ファイル名
	 * @return 一時ファイル保存本体
	 */
	private static String saveEditImage(Bitmap bmp, String spkgName, String strFileName){
		// Writes a PNG into the edit folder and returns its full path, or null when the save
		// fails.
		String strPath = makeEditFilePath(spkgName, strFileName);

		if(!savePNGImagePath(bmp, strPath, true)){
			strPath = null;
		}
		return strPath;
	}

	/**
	 *Edit用のフォルダからb編集バイナリーを読み込む
	 * @param dat byte[]:読み込み先バイト配列
	 * @param spkgName String:アプリのパッケージ名
	 * @param strFileName String:保存ファイル名
	 * @return 処理結果:真：成功、偽：失敗
	 */
	private static boolean loadEditBinary(byte[] dat, String spkgName, String strFileName){
		// The caller must give dat its expected size beforehand; one read fills at most dat.length
		// bytes. True means only that the file opened and the read threw no exception.
		boolean bRet = false;
		if(!isExternalStorageMountOk()){
			return bRet;
		}

		String strPath = makeEditFilePath(spkgName, strFileName);
		File file = new File(strPath);
		try {
			FileInputStream fis = new FileInputStream(file);
			fis.read(dat);
			fis.close();
			bRet = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Edit用のフォルダにあるバイナリファイルを保存する
	 * @param dat byte[]:保存対象データ
	 * @param spkgName String:アプリのパッケージ名
	 * @param strFileName String:保存ファイル名
	 * @return 保存したファイルパス
	 */
	private static String saveEditBinary(byte[] dat, String spkgName, String strFileName){
		// Builds the same edit-folder path as makeEditFilePath, overwrites any existing file and
		// returns null on any failure. readBmpItem uses it to keep decoded layer images.
		String strPath = null;
		if(!isExternalStorageMountOk()){
			return strPath;
		}

		strPath = Environment.getExternalStorageDirectory().getPath();
		strPath += File.separator+"Android";
		strPath += File.separator+"data";
		strPath += File.separator+spkgName;
		strPath += File.separator+FOLDER_EDIT;
		strPath += File.separator+strFileName;

		File file = new File(strPath);
		if(!file.exists()){
			// Missing parent folders are created so the write below can open the file.
			file.getParentFile().mkdirs();
		}

		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(dat);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			strPath = null;
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			strPath = null;
			e.printStackTrace();
		} catch (IOException e) {
			strPath = null;
			e.printStackTrace();
		}
		return strPath;
	}

	/**
	 * 対象ファイルを削除する
	 * @param file File:対象ファイル
	 * @return 処理結果：真：成功、偽：失敗
	 */
	public static boolean deleteFile(File file){
		// Works depth first: a folder's children are deleted before the folder, because deleting a
		// non-empty folder fails. The first failure stops the walk and returns false, so later
		// entries stay.
		if(file.isDirectory()){
			String[] strChild = file.list();
			for(int i=0;i<strChild.length;i++){
				if(!deleteFile(new File(file,strChild[i])))return false;
			}
		}
		return file.delete();
	}

	/**
	 * 対象パスを削除する
	 * @param path String:対象パス
	 */
	public static void deleteFile(String path){
		// A path that doesn't exist is a silent no-op.
		File f = new File(path);
		if(f.exists()) deleteFile(f);
	}


	/**
	 * Edit用フォルダを全て削除する
	 * @param spkgName String:アプリのパッケージ名
	 */
	public static void deletaEditFiles(String spkgName){
		// Removes the whole edt folder, including every xitem layer file, the temp images, the
		// effect binaries and the JPEGs saved there.
		String pth;
		pth = Environment.getExternalStorageDirectory().getPath();
		pth += File.separator+"Android";
		pth += File.separator+"data";
		pth += File.separator+spkgName;
		pth += File.separator+FOLDER_EDIT;
		File f = new File(pth);
		if(f.exists()) deleteFile(f);
	}

	/**
	 * パスからBase64文字列を生成
	 * @param am AssetManager:アセット、SDカード切替え
	 * @param spth String:読み出し元パス
	 * @return 画像を読み出してBase64文字列生成
	 */
	private static String encodeB64String(AssetManager am, String spth) {
		// Reads the whole source, from assets when am is given or else from the file at spth, into
		// one growing array and returns it as Base64; an empty or unreadable source gives null.
		byte[] png = null;
		int len = 0;
		try {
			InputStream is;
			if(am != null){
				is = am.open(spth);
			} else {
				File f = new File(spth);
				is = new FileInputStream(f);
			}
			int ofst = 0;
			byte[] buff = new byte[1000];
			// Each chunk reallocates the array to ofst+1000 bytes and copies the old data in. A
			// 2500-byte file reads 1000, 1000 and 500 bytes; the arrays are 1000, 2000 and 3000
			// bytes long; ofst ends at 2500.
			while(true){
				len = is.read(buff);
				// At end of stream len is set to the total byte count, so only the filled part,
				// 2500 bytes in the example, is encoded below.
				if(len <= 0){
					len = ofst;
					break;
				}
				byte[] b = new byte[ofst+1000];
				if(png != null){
					System.arraycopy(png, 0, b, 0, png.length);
				}
				png = b;
				System.arraycopy(buff, 0, png, ofst, len);

				ofst += len;
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		putLogD("XML Item !! siz: "+len);
		String sBS64 = null;
		if(png != null){
			// NO_WRAP puts the text on a single line, so it fits inside one Value element.
			sBS64 = Base64.encodeToString(png, 0, len, Base64.NO_WRAP);
		}
		return sBS64;
	}

	/**
	 * xitemn(Text)の保存
	 * @param spkgName String:アプリのパッケージ名
	 * @param xml XmlItem:編集アイテムデータ
	 * @param num int:アイテム通し番号
	 */
	public static void saveXMLItemTxt(String spkgName, XmlItem xml, int num){

		// Nothing is written unless the item has text; the layer goes to xitem<num> in the edit
		// folder and replaces any earlier file there.
		if(xml == null || xml.mTxt == null) return;

		String outpth;
		outpth = Environment.getExternalStorageDirectory().getPath();
		outpth += File.separator+"Android";
		outpth += File.separator+"data";
		outpth += File.separator+spkgName;
		outpth += File.separator+FOLDER_EDIT;
		outpth += File.separator+XML_TMPNAME+num;

		File file = new File(outpth);
		if(!file.exists()){
			file.getParentFile().mkdirs();
		}
		try {
			// No Base64 data is passed because text layers carry their content in writeTextItem.
			xml.writeLayer(file, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * xitemn(Text)の保存
	 * @param spkgName String:アプリのパッケージ名
	 * @param itm MakeFreeEditView.ItemInfo:編集アイテムオブジェクト
	 * @param num int:アイテム通し番号
	 */
	public static void saveXMLItemTxt(String spkgName, MakeFreeEditView.ItemInfo itm, int num){
		// Same output file as the overload above, but the XmlItem is built here from the view
		// item's bounds, rotation and text.
		DataText dtxt = itm.getText();
		if(dtxt == null) return;

		String outpth;
		outpth = Environment.getExternalStorageDirectory().getPath();
		outpth += File.separator+"Android";
		outpth += File.separator+"data";
		outpth += File.separator+spkgName;
		outpth += File.separator+FOLDER_EDIT;
		outpth += File.separator+XML_TMPNAME+num;

		File file = new File(outpth);
		if(!file.exists()){
			file.getParentFile().mkdirs();
		}
		try {
			XmlItem wx = new XmlItem();
			// The type is forced to TEXT so writeLayer writes a text Layer element.
			wx.mItemType = XmlItem.TEXT;
			wx.left = itm.left;
			wx.top = itm.top;
			wx.right = itm.right;
			wx.bottom = itm.bottom;
			wx.mDegree = itm.getDegree();
			wx.mTxt = dtxt;

			wx.writeLayer(file, null);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ベースレイヤーをXMLフォーマットへ書き込み：文字列へ
	 * @param spkgName String:アプリのパッケージ名
	 * @param num int:アイテムテーブルの通し番号
	 * @param isz int:原稿サイズID
	 * @param typ byte:作成拡張子（1：.cxl、その他：.lxc）
	 * @param stmp String:テンプファイル名
	 * @return 保存したファイル全パス
	 */
	@SuppressWarnings("resource")
	public static String saveXMLContent(String spkgName, int num, int isz, byte typ, String stmp){
		// With stmp set, the file goes to edt/<stmp>. Otherwise it goes to usrx under a timestamp
		// name, with .cxl when typ is 1 and .lxc for any other value.
		String folderPath;
		String strPath = null;
		if(!isExternalStorageMountOk()){
			return strPath;
		}
		folderPath = Environment.getExternalStorageDirectory().getPath();
		folderPath += File.separator+"Android";
		folderPath += File.separator+"data";
		folderPath += File.separator+spkgName;
		if(stmp != null){
			folderPath += File.separator+FOLDER_EDIT;
		}else{
			folderPath += File.separator+FOLDER_SAVE_XML;
		}
		File file = new File(folderPath);
		if(!file.exists()){
			if(!file.mkdirs()) return strPath;
		}

		if(stmp != null){
			strPath = folderPath+File.separator+stmp;
		}else if(1 == typ){
			strPath = folderPath+File.separator+getDateStr()+".cxl";
		}else{
			strPath = folderPath+File.separator+getDateStr()+".lxc";
		}

		File outFile = new File(strPath);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(outFile);
			OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);

			bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			bw.write("<Pomrie Version=\"1.0.0.0\">\n");
			bw.write("\t<PrinterName>STC</PrinterName>\n");

			// isz is an index into the media size tables, so it must be within their range.
			bw.write("\t<Height>"+SelectMediaSizeActivity.MEDIA_HEIGHT[isz]+"</Height>\n");
			bw.write("\t<Width>"+SelectMediaSizeActivity.MEDIA_WIDTH[isz]+"</Width>\n");
			bw.write("\t<LayerList>\n");
			// The header still sits in the writer's buffer, and copyXMLItems writes straight to
			// fos. Without this flush the layer bytes would come before the header.
			bw.flush();

			// Each file xitem0 to xitem<num-1> must exist. A missing one throws
			// FileNotFoundException, which is caught below and gives null, leaving a partly
			// written file.
			for(int n=0;n<num;n++){
				copyXMLItems(spkgName, fos, n);
			}

			// The closing tags go through the writer again and follow the raw layer bytes in
			// order.
			bw.write("\t</LayerList>\n");
			bw.write("</Pomrie>\n");
			bw.flush();

			bw.close();
			osw.close();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			strPath = null;
		} catch (IOException e) {
			e.printStackTrace();
			strPath = null;
		}
		return strPath;
	}

	/**
	 * レイヤーXMLのリードアウト
	 * XmlPullParserで読み出す
	 * @param input InputStream:入力ストリーム
	 * @return 読み込んだレイヤーXMLオブジェクト
	 */
	private static XmlItem readXml(InputStream input){
		// Returns only the first Layer element found, or null when there is none or parsing fails.
		XmlItem rx = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(input, "UTF-8");
			while(true){
				int event = parser.next();
				if(event == XmlPullParser.END_DOCUMENT){
					break;
				}
				String stmp = parser.getName();
				if(TextUtils.isEmpty(stmp)) continue;

				if(event == XmlPullParser.START_TAG){
					if(stmp.equals("Layer")) {
						rx = new XmlItem();
						rx.readLayer(parser, -1);

						break;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rx;
	}

	/**
	 * レイヤーXMLのリードアウト
	 * XmlPullParserで読み出す
	 * @param spkgName String:アプリのパッケージ名
	 * @param input InputStream:入力ストリーム
	 * @return クラスレイヤーの配列
	 */
	private static XmlItem[] readXmlArray(String spkgName, InputStream input){
		List<XmlItem> lst = new ArrayList<XmlItem>();
		XmlPullParser parser = Xml.newPullParser();
		String stag;
		boolean bskip = false;
		try {
			// The counter grows only when a package name is given, so each layer gets its own
			// "xpitm"+n temp file. With a null package it stays -1 and readLayer saves nothing.
			int svnum = -1;
			// Holds the document's Height and Width as bottom and right. It is appended last at
			// end of document, so the last array element is the canvas size, not a layer.
			XmlItem stamp = new XmlItem();
			parser.setInput(input, "UTF-8");
			while(true){
				int event = parser.next();
				if(event == XmlPullParser.END_DOCUMENT){
					lst.add(stamp);
					break;
				}
				stag = parser.getName();
				if(TextUtils.isEmpty(stag)) continue;

				// The end of a Thumbnail element turns skipping off again.
				if(XmlPullParser.END_TAG == event){
					if(stag.equals("Thumbnail")){
						bskip = false;
					}
				}

				// While skipping, tags inside Thumbnail are ignored, so a Height or Width there
				// can't overwrite the canvas size.
				if(event == XmlPullParser.START_TAG && !bskip){
					if(stag.equals("Layer")) {
						XmlItem rx = new XmlItem();
						if(spkgName != null){
							svnum++;
						}
						rx.mTmpPth = spkgName;
						rx.readLayer(parser, svnum);

						// Hand drawings and frames are stretched to the full canvas. This needs
						// Height and Width to come before the layers, as saveXMLContent writes
						// them; otherwise the bounds stay 0.
						if(XmlItem.HAND == rx.mItemType || XmlItem.FRAME == rx.mItemType){
							rx.top = 0;
							rx.left = 0;
							rx.bottom = stamp.bottom;
							rx.right = stamp.right;
						}
						
						lst.add(rx);
					}else if(stag.equals("Thumbnail")){
						bskip = true;
					}else if(stag.equals("Height")){
						stamp.bottom = Float.valueOf(parser.nextText());
					}else if(stag.equals("Width")){
						stamp.right = Float.valueOf(parser.nextText());
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After a parse error the layers read so far are returned, but without the canvas item,
		// which is added only at end of document.
		return lst.toArray(new XmlItem[0]);
	}
	
	/**
	 * レイヤーXMLのリードアウト
	 * XmlPullParserで読み出す
	 * @param spkgName String:アプリのパッケージ名
	 * @param num int:アイテム通し番号
	 * @return 読み込んだレイヤーXMLオブジェクト
	 */
	public static XmlItem loadLayerItem(String spkgName, int num){
		// Reads the single-layer file that the saveXMLItem methods wrote; a missing file gives
		// null.
		XmlItem rx = null;
		String inpth;
		inpth = Environment.getExternalStorageDirectory().getPath();
		inpth += File.separator+"Android";
		inpth += File.separator+"data";
		inpth += File.separator+spkgName;
		inpth += File.separator+FOLDER_EDIT;
		inpth += File.separator+XML_TMPNAME+num;
		File inf = new File(inpth);
		
		try {
			InputStream input = new FileInputStream(inf);
			rx = readXml(input);
			input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rx;
	}

	/**
	 * レイヤーXMLのリードアウト
	 * XmlPullParserで読み出す
	 * @param spkgName String:アプリのパッケージ名
	 * @param am AssetManager:アセット、SDカード切替え
	 * @param spth String:スタンプファイルのパス
	 * @return 読み込んだレイヤーXMLオブジェクトの配列
	 */
	public static XmlItem[] loadXMLContent(String spkgName, AssetManager am, String spth){
		// Reads from assets when am is given, or else from the file system. It gives null only
		// when the source can't be opened; parse errors still return an array.
		XmlItem[] ary = null;
		try {
			InputStream is;

			if(am != null){
				is = am.open(spth);
			} else {
				File f = new File(spth);
				is = new FileInputStream(f);
			}
			ary = readXmlArray(spkgName, is);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return ary;
	}
	
	/**
	 * 操作アイテムデータの複写
	 * 複写元のアイテムファイルから複写先へ
	 * @param spkgName String:アプリのパッケージ名
	 * @param fos FileOutputStream:出力ストリーム
	 * @param n int:通し番号
	 */
	private static void copyXMLItems(String spkgName, FileOutputStream fos, int n)
			throws IOException {

		// Appends the layer file byte for byte. Layer files are written in UTF-8 like the outer
		// document, so the raw bytes join cleanly.
		String pth = Environment.getExternalStorageDirectory().getPath();
		pth += File.separator+"Android";
		pth += File.separator+"data";
		pth += File.separator+spkgName;
		pth += File.separator+FOLDER_EDIT;
		pth += File.separator+XML_TMPNAME+n;
		
		File file = new File(pth);
		byte[] bf = new byte[1000];
		FileInputStream fis = new FileInputStream(file);
		while(true){
			int len = fis.read(bf);
			if(len < 0) break; 
			fos.write(bf, 0, len);
		}
		fis.close();
		
	}

	/**
	 * Base64文字列をxitemn(Layer)に保存
	 * @param spkgName String:アプリのパッケージ名
	 * @param am AssetManager:アセット、SDカード切替え
	 * @param spth String:保存元パス文字列
	 * @param xml XmlItem:保存先レイヤーXmlオブジェクト
	 * @param num int:アイテムの通し番号
	 * @param typ byte:アイテム種別
	 */
	public static void saveXMLItemBmp(String spkgName, AssetManager am, String spth, XmlItem xml, int num, byte typ){
		// Nothing is written unless the source image can be read; the Base64 text goes into the
		// item's Value element.
		if(xml == null) return;
		
		String sBS64 = encodeB64String(am, spth);

		if(sBS64 != null){
			String outpth;
			outpth = Environment.getExternalStorageDirectory().getPath();
			outpth += File.separator+"Android";
			outpth += File.separator+"data";
			outpth += File.separator+spkgName;
			outpth += File.separator+FOLDER_EDIT;
			outpth += File.separator+XML_TMPNAME+num;

			File file = new File(outpth);
			if(!file.exists()){
				file.getParentFile().mkdirs();
			}
			try {
				xml.writeLayer(file, sBS64);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Base64文字列をxitemn(Layer)に保存
	 * @param spkgName String:アプリのパッケージ名
	 * @param am AssetManager:アセット、SDカード切替え
	 * @param spth String:保存元パス文字列
	 * @param itm ItemInfo:保存先レイヤーXmlオブジェクト
	 * @param num int:アイテムの通し番号
	 * @param typ byte:アイテム種別
	 */
	public static void saveXMLItemBmp(String spkgName, AssetManager am, String spth, MakeFreeEditView.ItemInfo itm, int num, byte typ){
		// typ sets the layer type; the Rotation element is written only for IMAGE, so frames and
		// hand drawings keep no angle.
		String sBS64 = encodeB64String(am, spth);

		if(sBS64 != null){
			String outpth;
			outpth = Environment.getExternalStorageDirectory().getPath();
			outpth += File.separator+"Android";
			outpth += File.separator+"data";
			outpth += File.separator+spkgName;
			outpth += File.separator+FOLDER_EDIT;
			outpth += File.separator+XML_TMPNAME+num;

			File file = new File(outpth);
			if(!file.exists()){
				file.getParentFile().mkdirs();
			}
			try {
				XmlItem wx = new XmlItem();
				wx.mItemType = typ;
				wx.left = itm.left;
				wx.top = itm.top;
				wx.right = itm.right;
				wx.bottom = itm.bottom;
				wx.mDegree = itm.getDegree();

				wx.writeLayer(file, sBS64);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * フリー編集ビットマップ保存
	 * @param bmp Bitmap:保存先ビットマップオブジェクト
	 * @param spkgName String:アプリのパッケージ名
	 * @param fname String:保存先ファイル名
	 * @return 保存ファイル名
	 */
	public static String savePhotoStamp(Bitmap bmp, String spkgName, String fname){
		// Without fname the name is a timestamp plus .lxp, so two saves in the same second share
		// one name and the later one replaces the earlier.
		String strPath = Environment.getExternalStorageDirectory().getPath();
		strPath += File.separator+"Android";
		strPath += File.separator+"data";
		strPath += File.separator+spkgName;
		strPath += File.separator+FOLDER_PHOTO;
		if(fname != null){
			strPath += File.separator+fname;
		}else{
			strPath += File.separator+getDateStr()+".lxp";
		}
		
		if(!savePNGImagePath(bmp, strPath, true)){
			strPath = null;
		}
		return strPath;
	}

	/**
	 * 写真撮影編集時の一時ファイル
	 * @param context Context:コンテキストリスト
	 * @return 読み込まれたビットマップxオブジェクト
	 */
	public static Bitmap loadRectPhotoTemporary(Context context) {
		// Reads the file that saveRectPhotoTemporary writes; both use the PHOTO_EDIT name in the
		// edit folder.
		return loadImage(context.getPackageName(), PHOTO_EDIT);
	}

	private static final String PHOTO_EDIT  = "edtphoto.lxp";

	/**
	 * 写真撮影編集時の一時ファイル保存
	 * @param bmp Bitmap:一時ファイルのビットマップオブジェクト
	 * @param context Context:コンテキストリスト
	 */
	public static void saveRectPhotoTemporary(Bitmap bmp, Context context) {
		saveEditImage(bmp, context.getPackageName(), PHOTO_EDIT);
	}

	private static final String MASK_PHEDIT = "edtmask.lxp";
	
	/**
	 * 写真撮影編集時の一時マスク画像ファイル読み出し
	 * @param context Context:コンテキストリスト
	 * @return 読み込まれたビットマップxオブジェクト
	 */
	public static Bitmap loadMaskPhotoTemporary(Context context) {
		// Reads the file that saveMaskPhotoTemporary writes under MASK_PHEDIT.
		return loadImage(context.getPackageName(), MASK_PHEDIT);
	}

	/**
	 * 写真撮影編集時の一時マスク画像ファイル保存
	 * @param bmp Bitmap:一時ファイルのビットマップオブジェクト
	 * @param context Context:コンテキストリスト
	 */
	public static void saveMaskPhotoTemporary(Bitmap bmp, Context context){
		saveEditImage(bmp, context.getPackageName(), MASK_PHEDIT);
	}
	
	/**
	 * 編集結果ファイルの一時保存読み出し
	 * @param context Context:コンテキストリスト
	 * @return 読み込まれたビットマップxオブジェクト
	 */
	public static Bitmap loadEditResultTemp(Context context){
		// Reads back what saveEditResultTemp saved as stamp.lxp.
		return loadImage(context.getPackageName(), IMAGE_RESULT);
	}

	/**
	 * 編集結果ファイルの一時保存書き込み
	 * @param bmp Bitmap:一時ファイルのビットマップオブジェクトオブジェクト
	 * @param context Context:コンテキストリスト
	 * @return 保存したファイルパス
	 */
	public static String saveEditResultTemp(Bitmap bmp, Context context){
		return saveEditImage(bmp, context.getPackageName(), IMAGE_RESULT);
	}

	private static final String IMAGE_HANDDRAW = "hdraw.lxp";

	/**
	 * フリー編集の手書き一時保存読み出し
	 * @param context Context:コンテキストリスト
	 * @return 読み込まれたビットマップオブジェクト
	 */
	public static Bitmap loadDrawTemporary(Context context){
		// Reads back what saveDrawTemporary saved as hdraw.lxp.
		return loadImage(context.getPackageName(), IMAGE_HANDDRAW);
	}
	
	/**
	 * フリー編集の手書き一時保存書き込み
	 * @param bmp Bitmap:一時ファイルのビットマップオブジェクト
	 * @param context Context:コンテキストリスト
	 * @return 保存先ファイル
	 */
	public static String saveDrawTemporary(Bitmap bmp, Context context){
		return saveEditImage(bmp, context.getPackageName(), IMAGE_HANDDRAW);
	}

	/**
	 * フリー編集の手書き一時保存のファイル名指定読み出し
	 * @param name String:一時ファイル名
	 * @param context Context:コンテキストリスト
	 * @return 読み込まれたビットマップオブジェクト
	 */
	public static Bitmap loadDrawTempOf(String name, Context context){
		// The caller chooses the name, which must match the one given to saveDrawTempOf.
		return loadImage(context.getPackageName(), name);
	}

	/**
	 * フリー編集の手書き一時保存のファイル名指定書き込み
	 * @param name String:一時ファイル名
	 * @param bmp Bitmap:一時ファイルのビットマップオブジェクト
	 * @param context Context:コンテキストリスト
	 * @return 保存先ファイル
	 */
	public static String saveDrawTempOf(String name, Bitmap bmp, Context context){
		return saveEditImage(bmp, context.getPackageName(), name);
	}

	private static final String IMAGE_INK = "ink.lxp";

	/**
	 * 編集結果のInk一時ファイルの削除
	 * @param context Context:コンテキストリスト
	 */
	public static void deleteInkTemporary(Context context){
		// Does nothing unless storage is mounted; a missing ink file makes deleteFile return
		// false, and that result is dropped.
		if(!isExternalStorageMountOk()){
			return ;
		}
		String strPath = Environment.getExternalStorageDirectory().getPath();
		strPath += File.separator+"Android";
		strPath += File.separator+"data";
		strPath += File.separator+context.getPackageName();
		strPath += File.separator+FOLDER_EDIT;
		strPath += File.separator+IMAGE_INK;
		
		File f = new File(strPath);
		StampFileManager.deleteFile(f);
	}
	
	/**
	 * 編集結果のInk一時ファイルの読み出し
	 * @param context Context:コンテキストリスト
	 * @return 読み込まれたビットマップオブジェクと
	 */
	public static Bitmap loadInkTemporary(Context context){
		return loadImage(context.getPackageName(), IMAGE_INK);
	}
	
	/**
	 * 編集結果のInk一時ファイルの保存
	 * @param bmp Bitmap:一時ファイルのビットマップオブジェクト
	 * @param context Context:コンテキストリスト
	 * @return 保存結果パス
	 */
	public static String saveInkTemporary(Bitmap bmp, Context context){
		return saveEditImage(bmp, context.getPackageName(), IMAGE_INK);
	}

	private static final String DAT_EF_GRAY = "gray.bin";

	/**
	 * グレースケール画像加工写真の読み込み
	 * @param dat byte[]:グレースケール配列
	 * @param context Context:コンテキストリスト
	 */
	public static void loadEffectGray(byte[] dat, Context context) {
		// dat must already have the size of the saved gray data; loadEditBinary reads into it in
		// place.
		loadEditBinary(dat, context.getPackageName(), DAT_EF_GRAY);
	}

	/**
	 * グレースケール画像加工写真の保存
	 * @param dat byte[]:グレースケール配列
	 * @param context Context:コンテキストリスト
	 */
	public static void saveEffectGray(byte[] dat, Context context) {
		saveEditBinary(dat, context.getPackageName(), DAT_EF_GRAY);
	}

	private static final String DAT_EF_EDGE = "edge.bin";

	/**
	 * エッジ残し写真加工写真の読み込み 
	 * @param dat byte[]:エッジ残し配列
	 * @param context Context:コンテキストリスト
	 */
	public static void loadEffectEdge(byte[] dat, Context context) {
		// Same contract as loadEffectGray, using the edge.bin file.
		loadEditBinary(dat, context.getPackageName(), DAT_EF_EDGE);
	}
	
	/**
	 * エッジ残し写真加工写真の保存 
	 * @param dat byte[]:エッジ残し配列
	 * @param context Context:コンテキストリスト
	 */
	public static void saveEffectEdge(byte[] dat, Context context) {
		saveEditBinary(dat, context.getPackageName(), DAT_EF_EDGE);
	}

	/**
	 * ギャラリー用JPEG 
	 * @param bmp Bitmap:JPEG化ビットマップ
	 * @param context Context:コンテキストリスト
	 * @return 保存パス文字列
	 */
	public static String savePhotoJPEG(Bitmap bmp, Context context) {
		// Writes a timestamp-named JPEG at quality 100 into the edit folder, so deletaEditFiles
		// removes it too.
		String strPath = null;
		if(!isExternalStorageMountOk()){
			return strPath;
		}
		strPath = Environment.getExternalStorageDirectory().getPath();
		strPath += File.separator+"Android";
		strPath += File.separator+"data";
		strPath += File.separator+context.getPackageName();
		strPath += File.separator+FOLDER_EDIT;
		
		File ffld = new File(strPath);
		if(!ffld.exists()){
			if(!ffld.mkdirs()){
				return null;
			}
		}
		
		strPath += File.separator+getDateStr()+".jpg";
		File file = new File(strPath);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			strPath = null;
		} catch (IOException e) {
			e.printStackTrace();
			strPath = null;
		}
		return strPath;
	}

	/**
	 * SDカードが正常にマウントされているか
	 * @return 外部ストレージチェック結果
	 */
	public static boolean isExternalStorageMountOk(){
		boolean bRet = false;
		// Only the fully mounted state passes; read-only media fail the check.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 現在時刻の取得
	 * @return yyyyMMddkkmmss形式の時刻文字列
	 */
	private static String getDateStr() {
		Date date = new Date();
		// "kk" gives hours 1 to 24, so 00:05:09 prints as 240509 in the time part. Names have
		// one-second resolution.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss",Locale.JAPAN);
		return sdf.format(date);
	}

	/**
	 * Logs only while the debug flag is on.
	 */
	private static void putLogD(String smsg){
		if(D){
			Log.d(sTag,smsg);
		}
	}

	/**
	 * 編集用XMLアイテム保持クラス
	 *
	 */
	public static class XmlItem extends RectF{

		/**
		 * Type codes shared with the editor; writeLayer writes a Layer element for each of the
		 * four known codes.
		 */
		public final static byte TEXT	= 0;
		public final static byte IMAGE	= 1;
		public final static byte FRAME	= 2;
		public final static byte HAND	= 3;
		/**
		 * Default type. writeLayer writes an empty file for it, which adds nothing when
		 * saveXMLContent joins the layers.
		 */
		public final static byte UNKNOWN= -1;

		/**
		 * In readXmlArray this first holds the package name. readBmpItem then replaces it with the
		 * full path of the saved image, or with null if that save failed.
		 */
		public String mTmpPth = null;
		/**
		 * Rotation angle; it is read from and written to the Rotation element.
		 */
		public float mDegree = 0f;
		public Bitmap mBmp = null;
		public DataText mTxt = null;
		/**
		 * Set from the Transparent element when reading; writeBmpItem always writes False.
		 */
		public boolean bTrans = false;
		public boolean bLock = false;
		public byte mItemType = UNKNOWN;

		/**
		 * Starts as an empty rectangle at the origin; the read methods fill the bounds.
		 */
		public XmlItem() {
			super(0, 0, 0, 0);
		}

		private static final String TAG_ITEM_TYPE = "Type";
		private static final String TAG_ITEM_LAYER = "Layer";
		private static final String XML_TYPE_ITEM = "Image";
		private static final String XML_TYPE_TEXT = "Text";
		private static final String XML_TYPE_FRAM = "Frame";
		private static final String XML_TYPE_HAND = "Hand";

		/**
		 * The parser must sit on a Layer start tag. The Type attribute picks the reader; a missing
		 * or unknown type consumes nothing and leaves mItemType UNKNOWN.
		 */
		public void readLayer(XmlPullParser parser, int svnum)
				throws XmlPullParserException, IOException {

			String svfile = null;
			if(parser == null) return;

			String styp = parser.getAttributeValue(null, TAG_ITEM_TYPE);
			if(TextUtils.isEmpty(styp)) return;

			// A temp name is made only for a non-negative counter, so image layers saved from
			// readXmlArray become xpitm0, xpitm1 and so on.
			if(svnum >= 0) svfile = "xpitm"+svnum;

			if(styp.equals(XML_TYPE_TEXT)){
				readTextItem(parser);
				mItemType = TEXT;
			}else if(styp.equals(XML_TYPE_ITEM)){
				readBmpItem(parser,svfile);
				mItemType = IMAGE;
			}else if(styp.equals(XML_TYPE_FRAM)){
				readBmpItem(parser,svfile);
				mItemType = FRAME;
			}else if(styp.equals(XML_TYPE_HAND)){
				// Hand drawings get no temp name, so their images are never stored as files.
				readBmpItem(parser,null);
				mItemType = HAND;
			}
		}

		/**
		 * Overwrites the file with one Layer element indented by two tabs so it nests in
		 * LayerList. For an UNKNOWN type the file is left empty.
		 */
		public void writeLayer(File file, String sBS64)
				throws IOException {

			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);

			if(IMAGE == mItemType){
				bw.write("\t\t<"+TAG_ITEM_LAYER+" "+TAG_ITEM_TYPE+"=\"");
				bw.write(XML_TYPE_ITEM);
				bw.write("\">\n");

				writeBmpItem(bw, sBS64);
			}else if(TEXT == mItemType){
				bw.write("\t\t<"+TAG_ITEM_LAYER+" "+TAG_ITEM_TYPE+"=\"");
				bw.write(XML_TYPE_TEXT);
				bw.write("\">\n");

				writeTextItem(bw);
			}else if(FRAME == mItemType){
				bw.write("\t\t<"+TAG_ITEM_LAYER+" "+TAG_ITEM_TYPE+"=\"");
				bw.write(XML_TYPE_FRAM);
				bw.write("\">\n");

				writeBmpItem(bw, sBS64);
			}else if(HAND == mItemType){
				bw.write("\t\t<"+TAG_ITEM_LAYER+" "+TAG_ITEM_TYPE+"=\"");
				bw.write(XML_TYPE_HAND);
				bw.write("\">\n");

				writeBmpItem(bw, sBS64);
			}else{
				bw.flush();

				bw.close();
				osw.close();
				fos.close();

				return;
			}

			bw.write("\t\t</"+TAG_ITEM_LAYER+">\n");
			bw.flush();

			bw.close();
			osw.close();
			fos.close();
		}



		private String EncForbiddenCharacters(String strText){
			// The ampersand must be replaced first. Otherwise the "&" in "&lt;" and "&gt;" would
			// itself be escaped again.
			return strText.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		}

		/**
		 * Undoes the three replacements made by EncForbiddenCharacters; readTextItem applies it to
		 * the Value text.
		 */
		private String DecForbiddenCharacters(String strText){
			return strText.replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		}

		/**
		 * レイヤーXMLのリードアウト
		 * XmlPullParserで読み出す
		 * @param parser XmlPullParser:パーサーインスタンス
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private void readTextItem(XmlPullParser parser)
				throws XmlPullParserException, IOException {

			// Reads child elements until the closing Layer tag. Missing X, Y, Width or Height stay
			// 0.
			float x=0,y=0,w=0,h=0;
			String value = null;
			String fontnm = "";
			byte locate = 0;
			boolean vertical = false;
			boolean aspectfree = false;
			float space = 0f;
			boolean colrBk = true;
			while(true){
				int event = parser.next();
				if(event == XmlPullParser.END_DOCUMENT){
					break;
				}
				String stag = parser.getName();
				if(TextUtils.isEmpty(stag)) continue;

				if(XmlPullParser.END_TAG == event
						&& stag.equals(TAG_ITEM_LAYER)){
					break;
				}

				if(XmlPullParser.START_TAG == event){
					if(stag.equals("X")) {
						x = Float.valueOf(parser.nextText());
					}else if(stag.equals("Y")){
						y = Float.valueOf(parser.nextText());
					}else if(stag.equals("Height")){
						h = Float.valueOf(parser.nextText());
					}else if(stag.equals("Width")){
						w = Float.valueOf(parser.nextText());
					}else if(stag.equals("Rotation")){
						mDegree = Float.valueOf(parser.nextText());
					}else if(stag.equals("Value")){
						value = parser.nextText();
					}else if(stag.equals("FontName")){
						fontnm = parser.nextText();
					}else if(stag.equals("Align")){
						// Any value other than Left or Center means 2, which writeTextItem writes
						// back as Right.
						String stmp = parser.nextText();
						if(stmp.equals("Left")){
							locate = 0;
						}else if(stmp.equals("Center")){
							locate = 1;
						}else{
							locate = 2;
						}
					}else if(stag.equals("Direction")){
						// Only "Vertical" counts as vertical; the writer's "Horizone" reads as
						// horizontal.
						vertical = parser.nextText().equals("Vertical");
					}else if(stag.equals("KeepAspectRatio")){
						aspectfree = parser.nextText().equals("False");
						//KeepAspectRatioとは逆の意味
					}else if(stag.equals("Space")){
						space = Float.valueOf(parser.nextText());
					}else if(stag.equals("Color")){
						// Any value other than "Black" means white.
						colrBk = parser.nextText().equals("Black");
					}else if(stag.equals("Lock")){
						bLock = parser.nextText().equals("True");
					}
				}
			}

			// Bounds come from position plus size: X=10, Y=20, Width=100 and Height=50 give (10,
			// 20, 110, 70).
			left = x;
			top = y;
			right = x+w;
			bottom = y+h;

			// A text object is built only when a Value element was present; the character data is
			// rebuilt last, after all settings are applied.
			if(value != null){
				mTxt = new DataText();
				mTxt.setText(DecForbiddenCharacters(value));
				mTxt.setTypeWithRealName(fontnm);
				mTxt.setLayout(locate);
				mTxt.setVerticalMode(vertical);
				mTxt.setAspectFree(aspectfree);
				mTxt.setTargetSpaceRate100(space);
				mTxt.setBlackMode(colrBk);
				mTxt.updateCharInfo();
			}
		}

		/**
		 * Reads X, Y, Width, Height, Rotation, Value, Transparent and Lock until the closing Layer
		 * tag.
		 */
		private void readBmpItem(XmlPullParser parser, String svfile)
				throws XmlPullParserException, IOException {

			String sBS64 = null;
			float x=0,y=0,w=0,h=0;
			while(true){
				int event = parser.next();
				if(event == XmlPullParser.END_DOCUMENT){
					break;
				}
				String stag = parser.getName();
				if(TextUtils.isEmpty(stag)) continue;

				if(XmlPullParser.END_TAG == event
						&& stag.equals(TAG_ITEM_LAYER)) {
					break;
				}else if(XmlPullParser.START_TAG == event){
					if(stag.equals("X")) {
						x = Float.valueOf(parser.nextText());
					}else if(stag.equals("Y")){
						y = Float.valueOf(parser.nextText());
					}else if(stag.equals("Height")){
						h = Float.valueOf(parser.nextText());
					}else if(stag.equals("Width")){
						w = Float.valueOf(parser.nextText());
					}else if(stag.equals("Rotation")){
						mDegree = Float.valueOf(parser.nextText());
					}else if(stag.equals("Value")){
						sBS64 = parser.nextText();
					}else if(stag.equals("Transparent")){
						bTrans = parser.nextText().equals("True");
					}else if(stag.equals("Lock")){
						bLock = parser.nextText().equals("True");
					}
				}
			}

			left = x;
			top = y;
			right = x+w;
			bottom = y+h;

			if(sBS64 != null){
				// The Value text is decoded back to the raw image bytes that encodeB64String read.
				byte[] tmp = Base64.decode(sBS64, Base64.NO_WRAP);
				// The bytes are saved only when both the package and a temp name are known, which
				// never happens for hand drawings.
				if(mTmpPth != null && svfile != null){
					mTmpPth = StampFileManager.saveEditBinary(tmp, mTmpPth, svfile);
				}
				if(tmp != null){
					// mBmp stays null if the bytes aren't a decodable image.
					mBmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
				}
			}
		}

		/**
		 * レイヤーXMLのライトアウト
		 * テキストアイテム部分
		 * @param bw BufferedWriter:追記ライター
		 * @throws IOException
		 */
		private void writeTextItem(BufferedWriter bw) throws IOException {
			// Position and size are cut to whole numbers: left 10.7 is written as 10 and width
			// 99.9 as 99. Rotation keeps its fractional part.
			bw.write("\t\t\t<X>");
			bw.write(Integer.toString((int) left));
			bw.write("</X>\n");
			bw.write("\t\t\t<Y>");
			bw.write(Integer.toString((int) top));
			bw.write("</Y>\n");
			bw.write("\t\t\t<Height>");
			bw.write(Integer.toString((int) height()));
			bw.write("</Height>\n");
			bw.write("\t\t\t<Width>");
			bw.write(Integer.toString((int) width()));
			bw.write("</Width>\n");

			bw.write("\t\t\t<Rotation>");
			bw.write(Float.toString(mDegree));
			bw.write("</Rotation>\n");

			if(mTxt != null){
				DataText dtxt = mTxt;
				bw.write("\t\t\t<Value>");
				bw.write(EncForbiddenCharacters(dtxt.getText()));
				bw.write("</Value>\n");
				bw.write("\t\t\t<FontName>");
				int ityp = dtxt.getFontType();
				// Fonts with the flag bit set are written by type name; otherwise the type indexes
				// the table of real font names.
				if((SelectFontActivity.SY_FONT_FLG & ityp) != 0){
					bw.write(dtxt.getTypeName());
				}else{
					bw.write(SelectFontActivity.FONT_REAL_NAMES[ityp]);
				}
				bw.write("</FontName>\n");
				bw.write("\t\t\t<Align>");
				if(dtxt.getLayout() == 0){
					bw.write("Left");
				}else if(dtxt.getLayout() == 1){
					bw.write("Center");
				}else{
					bw.write("Right");
				}
				bw.write("</Align>\n");
				bw.write("\t\t\t<Direction>");
				bw.write(dtxt.isVertical() ? "Vertical":"Horizone");
				bw.write("</Direction>\n");
				bw.write("\t\t\t<KeepAspectRatio>");
				bw.write(dtxt.isAspectFree() ? "False":"True");
				bw.write("</KeepAspectRatio>\n");
				bw.write("\t\t\t<Space>");
				// Spacing is written as an integer and read back with Float.valueOf.
				bw.write(Integer.toString(dtxt.getTargetSpaceRate100()));
				bw.write("</Space>\n");
				bw.write("\t\t\t<Color>");
				bw.write(dtxt.isBlack() ? "Black":"White");
				bw.write("</Color>\n");
				// Lock is always written as False, whatever bLock holds.
				bw.write("\t\t\t<Lock>False</Lock>\n");
			}
		}

		/**
		 * レイヤーXMLのライトアウト
		 * ビットマップアイテム部分
		 * @param bw BufferedWriter:追記ライター
		 * @param sBS64 String:埋め込みBase64文字列
		 * @throws IOException
		 */
		private void writeBmpItem(BufferedWriter bw, String sBS64) throws IOException {
			// Shared by image, frame and hand layers. Integer truncation works as in
			// writeTextItem.
			bw.write("\t\t\t<X>");
			bw.write(Integer.toString((int)left));
			bw.write("</X>\n");
			bw.write("\t\t\t<Y>");
			bw.write(Integer.toString((int)top));
			bw.write("</Y>\n");
			bw.write("\t\t\t<Height>");
			bw.write(Integer.toString((int)height()));
			bw.write("</Height>\n");
			bw.write("\t\t\t<Width>");
			bw.write(Integer.toString((int)width()));
			bw.write("</Width>\n");
			// Only image layers keep a Rotation element, so frames and hand drawings read back
			// with angle 0.
			if(IMAGE == mItemType){
				bw.write("\t\t\t<Rotation>");
				bw.write(Float.toString(mDegree));
				bw.write("</Rotation>\n");
			}
			// With no Base64 text the Value element is left out, and readBmpItem then leaves mBmp
			// null.
			if(sBS64 != null){
				bw.write("\t\t\t<Value>");
				bw.write(sBS64);
				bw.write("</Value>\n");
			}
			// Transparent is always written as False, whatever bTrans holds.
			bw.write("\t\t\t<Transparent>False</Transparent>\n");
			bw.write("\t\t\t<Lock>False</Lock>\n");
		}
	}//XmlItemClass

}
