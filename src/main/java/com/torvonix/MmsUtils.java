package com.torvonix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MmsUtils {

	private static final String TAG = "ultra-voice-changer-text"; 
	
	public static final Uri mmsUri = Uri.parse("content://mms");
	
	public static final Uri mmsDraftsUri = Uri.parse("content://mms/drafts");

	   /**
	    * Copies in 1 KiB chunks. IO errors are logged, not thrown, and give false. Each stream is
	    * closed separately, so one failed close does not skip the other.
	    */
	   private static boolean copyStream(ContentResolver cr,Uri srcUri,Uri dstUri) {
		      boolean copied = false;
		      OutputStream os = null;
		      InputStream is = null;
		      try {
		         try {
					os = cr.openOutputStream(dstUri);
					is = cr.openInputStream(srcUri);
					final byte[] buf = new byte[1024]; 
					int l; 
					while ((l = is.read(buf))>=0) {
						os.write(buf,0,l);
					}
					copied = true;
				} catch (IOException e) {
		             logInfo("io exception: %s",e.getMessage());
				}
		      } finally {
		         if (is!=null) {
					try {
						is.close();
					} catch (IOException e) {
		               logInfo("error: %s",e.getMessage());
					}
				}
		         if (os!=null) {
					try {
						os.close();
					} catch (IOException e) {
		               logInfo("error: %s",e.getMessage());
					}
				}
		      }
		      return copied;
		   }

		   public static String formatTimestamp(long millis) {
		      // Fields run from year to second with no separators, giving a 14-character string.
		      return DateFormat.format("yyyyMMddkkmmss",millis).toString();
		   }

		   public static void launchMmsDraft(Activity activity,String oggPath,String subject,long duration) {
			      ContentResolver cr = activity.getContentResolver();
			       
			      Uri oggPathUri = Uri.fromFile(new File(oggPath));
			      logInfo("fileUri = " + oggPathUri);

			       
			      // Keeps only the text after the last separator, e.g. "/sdcard/voice.ogg" becomes
			      // "voice.ogg" and the cid below becomes "<voice>"; a name with no dot keeps its
			      // whole text inside the brackets.
			      String fn = oggPath;
			      int i = fn.lastIndexOf(File.separatorChar); 
			      if (i>=0) {
			         fn = fn.substring(i+1);
			      }

			      String cid = "<" + ((fn.lastIndexOf(".")==-1) ? fn : fn.substring(0,fn.lastIndexOf("."))) + ">";
			       
			      String smil = "<smil><head>"
			          + "<layout><root-layout width=\"100%\" height=\"100%\"/></layout>"
			          + "</head><body><par dur=\"${duration}ms\"><audio src=\"${content_location}\" dur=\"${duration}ms\"/></par></body></smil>";
			      // The audio src is the bare file name, matching the cl value of the audio part
			      // inserted below.
			      smil = replacePlaceholder(smil,"content_location",fn);
			      smil = replacePlaceholder(smil,"duration",String.valueOf(duration));
			      logInfo("smilContent=%s",smil);

			      logInfo("inserting new mms message..");
			      long dateMillis = System.currentTimeMillis();
			       
			      ContentValues values = new ContentValues();
			      values.put("thread_id",0);
			      // Stored in seconds, so the millisecond clock is divided by 1000.
			      values.put("date",dateMillis/1000);
			      values.put("read",true);
			      values.put("m_type",0x0080);
			      values.put("sub",subject);
			      values.put("sub_cs",0x006a);
			      values.put("msg_box",3);
			      values.put("ct_t","application/vnd.wap.multipart.related");
			      values.put("v",0x12);
			       
			      Uri mmsid = cr.insert(mmsUri,values);
			      long resultId = ContentUris.parseId(mmsid);

			      logInfo("inserting smil part for messageId = %s..",resultId);
			      ContentValues cv = new ContentValues();
			      cv.put("ct","application/smil");
			      cv.put("cid","<smil>");
			      cv.put("cl","smil.xml");
			      cv.put("text",smil);
			      Uri smilPartUri = cr.insert(Uri.parse("content://mms/" + resultId + "/part"),cv);
			      logInfo("adding data to smil part, smilPartUri = %s..",smilPartUri);

			      logInfo("inserting audio part for messageId = %s..",resultId);
			      ContentValues audioValues = new ContentValues();
			      audioValues.put("ct","application/ogg");
			      audioValues.put("cid",cid);
			      audioValues.put("cl",fn);
			      Uri mmsPartUri = cr.insert(Uri.parse("content://mms/" + resultId + "/part"),audioValues);
			      logInfo("adding data to part, mmsPartUri = %s..",mmsPartUri);
			      // The file's bytes go into the audio part only after its row exists. On failure
			      // a dialog is shown and the messaging app is not launched; the rows already
			      // inserted stay.
			      if (!copyStream(cr,oggPathUri,mmsPartUri)) {
			         showMessageDialog(activity,"The recording could not be added to the message.",null);
			         return;
			      }

			      logInfo("launching messaging app, for draft preview, messageId = %s..",resultId); 
			      Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			      sendIntent.setType("vnd.android-dir/mms-sms");
			      sendIntent.putExtra("subject",subject);
			      sendIntent.putExtra("forwarded_message",true);
			      // The draft URI is built from the same id, pointing the messaging app at the
			      // message just written.
			      sendIntent.putExtra("msg_uri",ContentUris.withAppendedId(mmsDraftsUri,resultId));
			      try {
			         activity.startActivity(sendIntent);
			      } catch (ActivityNotFoundException e) {
			              showMessageDialog(activity,"Text messaging client could not be launched.",null);
			      }
			   }

			   /**
			    * Any exception from String.format, such as a stray '%' in a concatenated message,
			    * is caught and printed rather than reaching the caller; a null message logs the
			    * text "null".
			    */
			   public static void logInfo(String message,Object... args) {
			      try {
			         if (message==null) {
			            Log.i(TAG,"null");
			         } else {
			            Log.i(TAG,String.format(message,args));
			         }
			      } catch (Throwable t) {
			         t.printStackTrace();
			      }
			   }

			   private static String replacePlaceholder(String template,String name,String newValue) {
			      // newValue is a regex replacement string, so a '$' or '\' in it is read as a
			      // group reference or escape rather than copied; name goes into the pattern as
			      // is.
			      return template.replaceAll("[$][{]" + name + "[}]",newValue);
			   }

				
			public static void showMessageDialog(Activity activity,CharSequence message,DialogInterface.OnClickListener okListener) {
				// Posting to the UI thread lets this be called from any thread.
				activity.runOnUiThread(new MessageDialogTask(activity,message,okListener));
			}
			   
			/**
			 * Same null and format-failure handling as logInfo, at error level.
			 */
			public static void logError(String message,Object... args) {
				try { 
					if (message==null) {
						Log.e(TAG,"null");
					} else {
						Log.e(TAG,String.format(message,args));
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			/**
			 * As logInfo, at warning level.
			 */
			public static void logWarning(String message,Object... args) {
				try { 
					if (message==null) {
						Log.w(TAG,"null");
					} else {
						Log.w(TAG,String.format(message,args));
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

}
