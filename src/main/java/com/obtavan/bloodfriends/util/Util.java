/*
 * Static helpers for an Android app: posting notifications built from a message Bundle, network
 * and package checks, date parsing, dp conversion, opening links, switching language, name-based
 * resource lookup, a welcome dialog and the version string. showNotification reads the title and
 * text, then hands Bundles with an "img" key to showBigImageNotification. That method downloads
 * the picture synchronously and, on any exception, strips "img" and calls showNotification again,
 * which then takes the plain-text path. Both notification paths share CHANNEL_ID on Android O and
 * later. Resource names prefixed "eng_" are routed to locale-specific lookups, which pick an
 * implementation by API level.
 */
package com.obtavan.bloodfriends.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.RequestHistory;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Util {

	public static final long BACK_TIME= 2000; //milliseconds
	/**
	 * Starts null, and no method in this class assigns it.
	 */
	public static String gcmToken = null;

	/**
	 * Shared by randInt; one instance is reused for every call.
	 */
	static Random rand = new Random();
	
	/**
	 * Used by parseDate; 'T' is quoted as a literal letter, the '+' is a literal sign, and SSSS
	 * reads the digits after it as milliseconds.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+SSSS";

	/**
	 * Both bounds are inclusive: with min 3 and max 5 the bound is 3, nextInt yields 0..2, and
	 * adding min gives 3..5; max below min makes the bound non-positive and nextInt throws.
	 */
	public static int randInt(int min, int max) {
		return rand.nextInt((max - min) + 1) + min;
	}
	
	public static boolean isInternetConnected(Context context) {
		// Stays false unless an active network reports connected, so a network that is still
		// connecting counts as offline.
		boolean isAvailable = false;
		 ConnectivityManager connectivityManager = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
		 // Null when the device has no active network, which leaves the result false.
		 NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null){
		 if (networkInfo.isConnected()) {
			 isAvailable = true;
	        } 
		 else if (networkInfo.isConnectedOrConnecting()){
			 
		 }
		}		
		return isAvailable;
	}
	
	
	/**
	 * Succeeds only if the package manager can resolve the name; NameNotFoundException is the
	 * not-installed signal.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * One channel id serves both notification paths on Android O and later.
	 */
	private static final String CHANNEL_ID = "BF_01";
	
	/**
	 * Title and text come from the nested "notification" bundle (keys "title" and "body") when
	 * present, otherwise from the top-level "title" and "message"; a missing key leaves them null.
	 */
	public static void showNotification(Context context, Bundle bundle){
		String title;
		if(bundle.containsKey("notification"))
			title = bundle.getBundle("notification").getString("title");
		else
			title = bundle.getString("title");
		String message;
		if(bundle.containsKey("notification"))
			message = bundle.getBundle("notification").getString("body");
		else
			message = bundle.getString("message");
		
	      // The image path reads title and text again itself, so the values computed above are
	      // used only in the else branch.
	      if(bundle.containsKey("img")){	    	 
	    	  showBigImageNotification(context, bundle);
	      }else{
	    	  Intent targetIntent = new Intent();
	    	  
	    	    
				   // A "redirect" URL opens with ACTION_VIEW; otherwise an "action" key picks
				   // RequestHistory and anything else picks LoginActivity.
				   if(bundle.containsKey("redirect")){
					   targetIntent =new Intent(Intent.ACTION_VIEW);   
					   targetIntent.setData(Uri.parse(bundle.getString("redirect")));
				   }else{
					   if(bundle.containsKey("action")) {
						   targetIntent.setClass(context, RequestHistory.class);
					   }else{
						   targetIntent.setClass(context, LoginActivity.class);
					   }				   
					   targetIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				   }
				   
			        
	    	    // The long millisecond clock narrowed to int keeps its low 32 bits; it serves as
	    	    // the notification id and as the PendingIntent request code, so posts made in
	    	    // different milliseconds get distinct ids.
	    	    int UNIQUE_GUID = (int)System.currentTimeMillis(); 
		        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), targetIntent, 0);
		        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		        // BigTextStyle lets a long message expand beyond the single line that
		        // setContentText shows collapsed.
		        mBuilder.setSmallIcon(getNotificationIcon()).setTicker(title).setWhen(0)
		        .setAutoCancel(true).setContentTitle(title)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		        .setContentIntent(contentIntent).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
		        .setContentText(message);
		        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // Android O and later need a channel; creating a channel whose id already exists
		        // does not reset the user's settings for it, so repeating this on every post is
		        // allowed.
		        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
					mBuilder.setChannelId(CHANNEL_ID);
					mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));			
				}
		        mNotificationManager.notify(UNIQUE_GUID, mBuilder.build());
	      }
	}
	
	/**
	 * Lollipop and later get the not_icon drawable; older versions reuse the launcher mipmap.
	 */
	private static int getNotificationIcon() {
	    boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	    return useWhiteIcon ? R.drawable.not_icon : R.mipmap.ic_launcher;
	}

	
	/**
	 * Glide's blocking get() must not run on the main thread; if called there it throws, and the
	 * catch turns the call into a plain text notification.
	 */
	private static void showBigImageNotification(final Context context, final Bundle bundle){
		 
		String imageUrl = bundle.getString("img");
		 // Any exception, including a failed download, ends up in the catch below, which posts the
		 // message as a plain notification instead.
		 try {
			 // blocks until the image is downloaded
			 Bitmap bm = Glide.with(context)
		    .asBitmap()
		    .load(imageUrl)
		    .submit().get();
		 
		
		// When the bitmap is null the try block posts nothing and no fallback runs.
		if(bm!=null){
			 int icon = getNotificationIcon();
			 
		        Intent targetIntent     = new Intent();
		        // Unlike the text path, there is no "action" check here: without "redirect" the
		        // tap always goes to LoginActivity.
		        if(bundle.containsKey("redirect")){
					   targetIntent =new Intent(Intent.ACTION_VIEW);   
					   targetIntent.setData(Uri.parse(bundle.getString("redirect")));
				   }else{
					   targetIntent.setClass(context, LoginActivity.class );
					   targetIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				   }

		        int UNIQUE_GUID = (int)System.currentTimeMillis();
		        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), targetIntent, 0);
		        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		        NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle().bigPicture(bm);
		        String title = "";
		       
		        if(bundle.containsKey("notification"))
		        	title = bundle.getBundle("notification").getString("title");
		        else
		        	title = bundle.getString("title");
		        String message = "";
		        if(bundle.containsKey("notification"))
		        	message = bundle.getBundle("notification").getString("body");
		        else
		        	message = bundle.getString("message");
		        
		        // The summary line shows under the expanded picture; "desc" overrides the message
		        // text there.
		        if(bundle.containsKey("desc")){
		        	notiStyle.setSummaryText(bundle.getString("desc"));
		        }else{
		        	notiStyle.setSummaryText(message);
		        }
		  
		        mBuilder.setStyle(notiStyle);
		        
		        mBuilder.setSmallIcon(icon).setTicker(title).setWhen(0)
		        .setAutoCancel(true).setContentTitle(title)
		        .setContentIntent(contentIntent).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
		        .setContentText(message);
		        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
					mBuilder.setChannelId(CHANNEL_ID);
					mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));			
				}
		        mNotificationManager.notify(UNIQUE_GUID, mBuilder.build());
		}
		 } catch (Exception e) {
			 // Removing "img" makes showNotification take its text branch, so the retry cannot
			 // re-enter this method; the caller's Bundle is modified as a side effect.
			 bundle.remove("img");
			 showNotification(context, bundle);
			}
	}
	
	/**
	 * Returns null when the text does not match DATE_FORMAT; a new formatter per call means no
	 * SimpleDateFormat instance is shared between threads.
	 */
	public static Date parseDate(String sDate){
		 SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		 Date date = null;
		 try {
			date = formatter.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		 
		 return date;
		
	}
	
	/**
	 * Multiplies by the screen density: 16 dp on a density of 2.0 gives 32.0 pixels.
	 */
	public  static  float  getDipValue(Activity activity, int value){
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
  }
	
	/**
	 * The argument is parsed as a full URI, not a bare handle; any failure to start an activity,
	 * such as no app handling it, shows a toast naming the value.
	 */
	public static void openOnTwitter(Activity activity, String username){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(username));
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, activity.getString(R.string.unable_to_open)+" "+username, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same behavior as openOnTwitter: the argument must be a complete URI.
	 */
	public static void openOnFacebook(Activity activity, String username){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(username));
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, activity.getString(R.string.unable_to_open)+" "+username, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same behavior as openOnTwitter: the argument must be a complete URI.
	 */
	public static void openOnYoutube(Activity activity, String username){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(username));
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, activity.getString(R.string.unable_to_open)+" "+username, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void showToast(Context context, String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}


    /**
     * Sets the JVM default locale, applies the locale to this context's resources, and saves the
     * language code under key "lang" in the "lang" preferences.
     */
    public static void changeLanguageSettings(Context context, Locale locale) {

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context
				.getResources().getDisplayMetrics());

		context.getSharedPreferences("lang", Context.MODE_PRIVATE).edit()
				.putString("lang", locale.getLanguage()).apply();

	}

	/**
	 * A name starting with "eng_" is looked up in English after stripping that text, so
	 * "eng_title" reads "title" from the en resources; that branch has no catch, so an unknown
	 * name there throws. In the other branch getIdentifier returns 0 for an unknown name,
	 * getString(0) throws, and the catch returns null.
	 */
	public static String getStringResourceByName(Context c, String aString) {
		if(aString.startsWith("eng_")){
			return getStringResourceByNameLocale(c, aString.replace("eng_", ""), "en");
		}
		String packageName = c.getPackageName();
		try {
			int resId = c.getResources().getIdentifier(aString, "string", packageName);
			return c.getString(resId);
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Same routing as getStringResourceByName but for string arrays; the "eng_" branch also has no
	 * catch.
	 */
	public static String[] getStringArrayResourceByName(Context c, String aString) {
		if(aString.startsWith("eng_")){
			return getStringArrayResourceByNameLocale(c, aString.replace("eng_", ""), "en");
		}
		String packageName = c.getPackageName();
		try {
			int resId = c.getResources().getIdentifier(aString, "array", packageName);
			return c.getResources().getStringArray(resId);
		} catch (Exception e) {
			return null;
		}		
	}
	
	
	   /**
	    * API 17 (JELLY_BEAN_MR1) added createConfigurationContext, which the first branch relies
	    * on.
	    */
	   public static String getStringResourceByNameLocale( Context context, String aString, String locale ){
	      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
	         return getStringByLocalPlus17( context, aString, locale );
	      }else{
	         return getStringByLocalBefore17( context, aString, locale );
	      }
	   }
	
	   public static String[] getStringArrayResourceByNameLocale( Context context, String aString, String locale ){
		      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
		         return getStringArrayByLocalPlus17( context, aString, locale );
		      }else{
		         return getStringArrayByLocalBefore17( context, aString, locale );
		      }
		   }
	   
	   /**
	    * Copies the current configuration and changes only the locale, so the context's own
	    * resources keep their configuration.
	    */
	   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	   private static String getStringByLocalPlus17(Context context, String aString,String locale)
	   {
	      String packageName = context.getPackageName();
	      Configuration config = new Configuration(context.getResources().getConfiguration());
	      config.setLocale(new Locale(locale));
	      Context configContext = context.createConfigurationContext(config);
	      int resId = configContext.getResources().getIdentifier(aString, "string", packageName);
	      return configContext.getResources().getString( resId );
	   }
	   
	   /**
	    * Array twin of getStringByLocalPlus17, with the same locale-override steps.
	    */
	   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	   private static String[] getStringArrayByLocalPlus17(Context context, String aString,String locale)
	   {
	      String packageName = context.getPackageName();
	      Configuration config = new Configuration(context.getResources().getConfiguration());
	      config.setLocale(new Locale(locale));
	      Context configContext = context.createConfigurationContext(config);
	      int resId = configContext.getResources().getIdentifier(aString, "array", packageName);
	      return configContext.getResources().getStringArray( resId );
	   }

	   
	   /**
	    * Older devices lack configuration contexts, so a second Resources object is built on the
	    * same AssetManager.
	    */
	   @SuppressWarnings("deprecation")
	   private static String getStringByLocalBefore17( Context context,String aString,String locale ){
	      Resources currentResources = context.getResources();
	      AssetManager assets = currentResources.getAssets();
	      DisplayMetrics metrics = currentResources.getDisplayMetrics();
	      Configuration config = new Configuration(currentResources.getConfiguration());
	      Locale desiredLocale = new Locale(locale);
	      // This changes the process-wide default locale until the method returns.
	      Locale defaultLocale = Locale.getDefault();
	      Locale.setDefault(desiredLocale);
	      config.locale = desiredLocale;
	      Resources desiredResources = new Resources(assets,metrics,config);
	      int resId = desiredResources.getIdentifier(aString, "string", context.getPackageName());
	      String name =  desiredResources.getString( resId );
	      // restores the shared asset manager to the original configuration
	      Resources defaultResources = new Resources(assets,metrics,currentResources.getConfiguration());
	      Locale.setDefault(defaultLocale);
	      return name;
	   }
	   
	   
	   /**
	    * Array twin of getStringByLocalBefore17, with the same temporary change of the default
	    * locale.
	    */
	   @SuppressWarnings("deprecation")
	   private static String[] getStringArrayByLocalBefore17( Context context,String aString,String locale ){
	      Resources currentResources = context.getResources();
	      AssetManager assets = currentResources.getAssets();
	      DisplayMetrics metrics = currentResources.getDisplayMetrics();
	      Configuration config = new Configuration(currentResources.getConfiguration());
	      Locale desiredLocale = new Locale(locale);
	      Locale defaultLocale = Locale.getDefault();
	      // This changes the process-wide default locale until the restore below.
	      Locale.setDefault(desiredLocale);
	      config.locale = desiredLocale;
	      Resources desiredResources = new Resources(assets,metrics,config);
	      int resId = desiredResources.getIdentifier(aString, "array", context.getPackageName());
	      String[] name =  desiredResources.getStringArray( resId );
	      // restores the shared asset manager to the original configuration
	      Resources defaultResources = new Resources(assets,metrics,currentResources.getConfiguration());
	      Locale.setDefault(defaultLocale);
	      return name;
	   }
	   
	  

	/**
	 * Without userData the dialog shows 25 points; with it, optInt returns 0 for a missing
	 * "earned_points", so no dialog appears.
	 */
	public static void showWelcomeBonusDialog(final Activity activity) {
		
		int points = 25;
		if(BloodFriendsApi.userData == null){
			
		}else{
			points = BloodFriendsApi.userData.optInt("earned_points");
		}
		if(points > 0){
			String msg = "You have rewarded with <strong>"+points+" pearl points</strong>.<br><br>You can earn more pearl points by donating blood.";
			new AlertDialog.Builder(activity).setTitle("Welcome Bonus").setMessage(Html.fromHtml(msg)).setPositiveButton("Ok", null).show();
		}
	}
	

	public static String getVersion(Activity activity) {
		String version = "0.0.0.0";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + 
					"." + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode ;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
