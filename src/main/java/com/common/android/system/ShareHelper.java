/*
 * Shares a byte array as an image or video to one of a small set of client apps through a send
 * intent, and offers a store link when that fails. The bytes are written to a timestamped file
 * under external storage. A send intent limited to the client's package then points at that file
 * and is started on the held activity. A false result from either send path posts an install
 * dialog to the UI thread. The singleton keeps one activity reference, replaced by each
 * getInstance call with a non-null activity, and both the sends and the dialog use it.
 */
package com.common.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.common.android.utils.TLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareHelper {

	/**
	 * Set by the first getInstance call, which must pass a non-null activity; otherwise the
	 * constructor throws IllegalArgumentException and this stays null.
	 */
	private static ShareHelper sInstance;
	Activity activity;
	
	private ShareHelper(Activity context){
		if(context == null)
		{
			throw new IllegalArgumentException("Share initalization needs activity.");
		}
		this.activity = context;
	}
	
	/**
	 * One instance for the life of the process. Each later call hands it the activity passed in,
	 * so a share never runs on a finished or recreated activity.
	 */
	public static ShareHelper getInstance(Activity context)
	{
		if(sInstance == null)
		{
			sInstance = new ShareHelper(context);
		}
		else if(context != null)
		{
			// Reached only when an instance already exists; a null activity on a later call leaves
			// the earlier one in place.
			sInstance.activity = context;
		}
		
		return sInstance;
	}

	/**
	 * A false send result shows the install dialog. That happens when appCode has no known
	 * package, the client is not installed, the file write fails or no activity matches.
	 */
	public void shareVideo(int appCode, byte[] image, String caption, String title){
		boolean sent = sendVideoIntent(appCode, image, caption, title);
		if(!sent)
		{
			showInstallDialog(appCode);
		}
	}
	public void shareImage(int appCode, byte[] image, String caption, String title){
		boolean sent = sendImageIntent(appCode, image, caption, title);
		if(!sent)
		{
			showInstallDialog(appCode);
		}
	}
	
	private boolean sendImageIntent(int appCode, byte[] image, String caption, String title){
		String pkgName = getAppPackageName(appCode);
		if(pkgName == null)
		{
			return false;
		}
		// This is null when the package is not installed, which sends the caller to the install
		// dialog. The share itself is a send intent.
		Intent waIntent 	= activity.getPackageManager().getLaunchIntentForPackage(pkgName);
		if(waIntent == null)
		{
			return false;
		}
		// The launch intent only served as the installed check; a fresh send intent replaces it,
		// so none of its action or component carries over.
		waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("image/*");
		// The file is written before the intent is sent. It is null when the write failed.
		File file = saveToSdCard("/share", "jpg", image);
		if(file!=null){ 
			waIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));           
			waIntent.putExtra(Intent.EXTRA_TEXT, caption);
			if(appCode == 4)
			{
				waIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			// Limits the send to that client's activities; if none accepts this type,
			// ActivityNotFoundException is caught and false is returned.
			waIntent.setPackage(getAppPackageName(appCode));
			try {
				// The result comes back to the held activity's onActivityResult with request code
				// 161.
				activity.startActivityForResult(waIntent,161);
				return true;
			} catch (ActivityNotFoundException ex) {
				TLog.e("Share", "Activtiy not found, appCode = " + appCode);
			}
			return false;
		}
		return false;
	}
	
	private boolean sendVideoIntent(int appCode, byte[] video, String caption, String title){
		String pkgName = getAppPackageName(appCode);
		if(pkgName == null)
		{
			return false;
		}
		Intent waIntent 	= activity.getPackageManager().getLaunchIntentForPackage(pkgName);
		if(waIntent == null)
		{
			return false;
		}
		waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("video/*");
		File file = saveToSdCard("/share", "mp4", video);
		if(file!=null){ 
			waIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));           
			waIntent.putExtra(Intent.EXTRA_TEXT, caption);
			if(appCode == 4)
			{
				waIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			waIntent.setPackage(getAppPackageName(appCode));
			try {
				activity.startActivityForResult(waIntent,161);
				return true;
			} catch (ActivityNotFoundException ex) {
				TLog.e("Share", "Activtiy not found, appCode = " + appCode);
			}
			return false;
		}
		return false;
	}
	
	private void showInstallDialog(int appCode) {
		// runOnUiThread builds the dialog on the UI thread, and runs it at once if the caller is
		// already on that thread.
		Runnable action = new ClientMissingDialog(this, appCode);
		activity.runOnUiThread(action);
	}

 	class MarketClickListener implements DialogInterface.OnClickListener{
 		ClientMissingDialog dialog;
 		
 		MarketClickListener(ClientMissingDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			Uri uri = Uri.parse("market://details?id="
					+ dialog.shareHelper.getAppPackageName(dialog.appCode));
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				dialog.shareHelper.activity.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
			}
		}
 	}

	class ClientMissingDialog implements Runnable{
		private ShareHelper shareHelper;
		private int appCode;
		ClientMissingDialog(ShareHelper shareHelper, int appCode){
			this.shareHelper = shareHelper;
			this.appCode = appCode;
		}
		@Override
		public void run() {
			// The activity is read from the helper when run executes, so a getInstance call
			// between posting and running changes which activity hosts the dialog.
			new AlertDialog.Builder(shareHelper.activity)
					.setMessage("No Client App detected. Go to download now?")
					.setPositiveButton("Yes, Get it", new MarketClickListener(this))
					.setNegativeButton("No, thanks", null).show();
		};
    }
    
    // Writes the bytes to a timestamped file in the given external storage folder;
    // null is returned if writing failed.
    private File saveToSdCard(String folderPath, String format,byte[] image) { 
        File file = null; 
        BufferedOutputStream bos = null;
        try{ 
            File sdCardDir = Environment.getExternalStorageDirectory(); 

            // The folder is appended as a raw string, so folderPath needs its leading separator,
            // as in "/share".
            File dir = new File(sdCardDir.getAbsolutePath()+folderPath);

            // The mkdirs result is not checked; if the folder can't be made, opening the stream
            // throws and the catch returns null.
            if(!dir.exists()) 
                dir.mkdirs(); 

            // Names have one-second resolution, 14 digits plus the extension; a second write
            // within the same second gets the same name and replaces the first file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); 
            String sdfname = sdf.format(new Date()) + "." + format; 

            file = new File(dir, sdfname);
            bos = new BufferedOutputStream(new FileOutputStream(file));  
            bos.write(image);
        }catch(Exception e){ 
            e.printStackTrace();
            file = null;
        } finally { 
            // Closing writes out the buffered bytes, so a failure here also reports null.
            try{ 
                if(bos != null) { 
                	bos.flush(); 
                	bos.close();
                } 
            }catch(Exception e) { 
                file = null;
            } 
        } 

        return file; 
    }
	
	// Only these app codes have a known client package.
	private String getAppPackageName(int appCode){
		switch(appCode){
		case 1:
			return "com.instagram.android";
		case 3:
		case 5:
			return "com.pinterest";
		default:
			return null;
		}
	}

}
