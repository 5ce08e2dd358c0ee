/*
 * Provides static helpers for storage and media. These cover API level and permission checks,
 * extension-based media type tests, a byte-pattern search, folder containment, size and time
 * formatting, free-space queries and MIME lookups. The extension tests read the lists in
 * MediaExtensions, and the app free-space query reads the current root from MyApplication. Several
 * capability checks return a fixed true.
 */
package app.storage;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.caldeto.usbotgtrial.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class MediaUtils {
	public static boolean supportsLegacyStorage() {
		return true;
	}

	public static boolean supportsEmulatedCheck() {
		return true;
	}

	public static boolean supportsDescriptionLookup() {
		return true;
	}	
	
	public static boolean isApi23Compatible() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static boolean isApi23OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	/**
	 * Only the text after the last dot is checked, so "a.tar.JPG" is tested as "jpg". A name with
	 * no dot is not an image, and a null name throws.
	 */
	public static boolean isImageFile(String filename) {
		int dotIdx = filename.lastIndexOf('.');
		
		if (dotIdx == -1) return false;
		
		String ext = filename.substring(dotIdx + 1).toLowerCase();
		
		return ext == null ? false : MediaExtensions.imageExtensions.contains(ext.toLowerCase(Locale.getDefault()));
	}

	public static boolean isAudioFile(String filename) {
		int dotIdx = filename.lastIndexOf('.');

		if (dotIdx == -1) return false;

		String ext = filename.substring(dotIdx + 1).toLowerCase();

		return ext == null ? false : MediaExtensions.audioExtensions.contains(ext.toLowerCase(Locale.getDefault()));
	}

	public static boolean isRemuxableFile(String filename) {
		int dotIdx = filename.lastIndexOf('.');

		if (dotIdx == -1) return false;

		String ext = filename.substring(dotIdx + 1).toLowerCase();

		return ext == null ? false : MediaExtensions.remuxableExtensions.contains(ext.toLowerCase(Locale.getDefault()));
	}

	public static boolean isVideoFile(String filename) {
		int dotIdx = filename.lastIndexOf('.');

		if (dotIdx == -1) return false;

		String ext = filename.substring(dotIdx + 1).toLowerCase();

		return ext == null ? false : MediaExtensions.videoExtensions.contains(ext.toLowerCase(Locale.getDefault()));
	}

	public static boolean isFileAccessAllowed() {
		return true;
	}

	public static boolean hasStoragePermission(Activity ctx) {
		int readStorage = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		int writeStorage = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Both read and write must be granted.
		return readStorage == PackageManager.PERMISSION_GRANTED && writeStorage == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasMediaPermissions(Activity ctx) {
		int readVideo = ContextCompat.checkSelfPermission(ctx, "android.permission.READ_MEDIA_VIDEO");
		int readAudio = ContextCompat.checkSelfPermission(ctx, "android.permission.READ_MEDIA_AUDIO");
		int readImage = ContextCompat.checkSelfPermission(ctx, "android.permission.READ_MEDIA_IMAGES");

		// All three media permissions must be granted.
		return readVideo == PackageManager.PERMISSION_GRANTED && readAudio == PackageManager.PERMISSION_GRANTED && readImage == PackageManager.PERMISSION_GRANTED;
	}

	// Prefix table for the Knuth-Morris-Pratt search in indexOfBytes
	private static int[] computeFailureTable(byte[] searchBytes) {
		int[] failure = new int[searchBytes.length];
		int j = 0;
		// failure[i] is the length of the longest proper prefix of searchBytes that is also a
		// suffix of searchBytes[0..i]. For the pattern a,b,a,b this gives 0,0,1,2.
		for(int i = 1;i < searchBytes.length;i++) {
			while(j > 0 && searchBytes[j] != searchBytes[i]) {
				j = failure[j-1];
			}
			if(searchBytes[j] == searchBytes[i]) {
				j++;
			}
			failure[i] = j;
		}
		return failure;
	}
	
	/**
	 * Returns the start index of the first match, or -1 if there is none. searchBytes must be
	 * non-empty, because index 0 is read.
	 */
	public static int indexOfBytes(byte[] inputBytes,byte[] searchBytes) {
		int[] failure = computeFailureTable(searchBytes);
        
		if (inputBytes.length == 0) return -1;
		
        int j = 0;
        for(int i = 0;i < inputBytes.length;i++) {
            // On a mismatch, j falls back through the failure table instead of restarting, so each
            // input byte is read once.
            while(j > 0 && searchBytes[j] != inputBytes[i]) {
                j = failure[j - 1];
            }
            if (searchBytes[j] == inputBytes[i]) {j++;}
            if(j == searchBytes.length){
				// i is the match's last byte. Searching b,c in a,b,c,d stops at i=2 and returns 1.
				return i - searchBytes.length + 1;
			}
        }
        
        return -1;
	}

	/**
	 * True when the path is one of the files, or lies inside one: a copy of those folders there
	 * would list the folders it makes again and never end. Case is ignored; null holds none.
	 */
	public static boolean isInsideAny(List files, String path) {
		for (int i = 0; files != null && i < files.size(); i++) {
			String folder = ((File) files.get(i)).getAbsolutePath() + File.separator;
			// The added separator keeps /a/bc from counting as inside /a/b, while /a/b itself
			// still matches.
			if ((path + File.separator).toLowerCase().startsWith(folder.toLowerCase())) return true;
		}
		return false;
	}

	public static int scalePercent(int percent,int totalMs){
		// totalMs is cut to whole thousands before scaling, and the result is cut again. percent=50,
		// totalMs=12345 gives 12, then 6.0, then 6000.
		return (int)(percent / 100.0 * (totalMs / 1000)) * 1000;
	}
	
	public static String formatFileSize(long bytes) {
		String out = "";
		if (bytes < 1024) {
			out = Long.toString(bytes) + " B";
		} else {
			// pos is the power of 1024 at or below bytes. 1536 gives pos 1 and "1.5 KB", and
			// 3145728 gives pos 2 and "3.0 MB". The decimal sign follows the default locale.
			int pos = (int) (Math.log((double) bytes) / Math.log(1024.0));
			char unit = "KMGTPE".charAt(pos - 1);
			out = String.format(Locale.getDefault(), "%.1f %s", (bytes / Math.pow(1024, pos)), unit + "B");
		}
		
		return out;
	}
	
	public static String[] getSystemLanguages(){
		List<String> locales = new ArrayList<String>();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
			for (int i = 0; i < localeList.size(); i++) {
				// These are three-letter ISO language codes. From API 24 every configured locale
				// is listed in order, and before that only the single configured locale.
				locales.add(localeList.get(i).getISO3Language());
			}
		} else {
			locales.add(Resources.getSystem().getConfiguration().locale.getISO3Language());
		}
		return locales.toArray(new String[0]);
	}
	
	public static String getAppStorageAvailable(){
		StatFs internalStat = null;
		try {
			// Any exception from the StatFs constructor, including one caused by an unset root,
			// yields "error".
			internalStat = new StatFs(MyApplication.getCurrentPath());
		} catch (Exception e){
			return "error";
		}
		
		return formatFileSize(internalStat.getAvailableBytes());
	}
	
	public static String getExternalAvailableSpace(){
        StatFs externalStat = null;
		try {
			externalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		} catch (Exception e){
			return "error";
		}
		
		return formatFileSize(externalStat.getAvailableBytes());	
	}
	
	/**
	 * Returns 1 for video, 2 for audio, 3 for image, 4 for types containing x-subrip, smil or
	 * ttml, and 5 for anything else or null.
	 */
	public static int getMediaTypeCode(String mediastring){
		if(mediastring!=null){
			if(mediastring.startsWith("video")){
				return 1;
			} else if(mediastring.startsWith("audio")){
				return 2;
			} else if(mediastring.startsWith("image")){
				return 3;
			} else if(mediastring.contains("x-subrip") || mediastring.contains("smil") || mediastring.contains("ttml")){
				return 4;
			} else return 5;
		}
		
		return 5;
	}
	
	public static String getMimeType(String filename){
		// With no dot, lastIndexOf gives -1 and the whole name is used as the extension. The map
		// returns null for an unknown extension.
		String extension = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public static int percentOf(long pos,long duration){
		// Both values are cut to whole seconds first: pos 4500 and duration 10900 give 4/10, then
		// 40. A duration under one second divides by zero in floating point, and the cast then
		// gives 0 or Integer.MAX_VALUE.
		return (int)((double)((int)(pos / 1000L)) / ((int)(duration / 1000L)) * 100);
	}

	public static String formatDuration(long millis){
		int hrs = (int)(millis / (60L * 1000 * 60));
		int mins = (int)((millis % (60L * 1000 * 60)) / (60L * 1000));
		int secs = (int)((millis % (60L * 1000)) / 1000L);
		// Hours appear only when nonzero and are not padded, while minutes and seconds are padded
		// to two digits. 3723000 ms gives "1:02:03", and 65000 ms gives "01:05".
		return (hrs > 0 ? hrs + ":" : "") + (mins > 0 ? (mins < 10 ? "0" : "") + mins : "00") + ":" + ((secs < 10 ? "0" : "") + secs);
	}

    public static boolean isApi24OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

	public static boolean isApi26OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isApi30OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	public static boolean isApi33OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}
}
