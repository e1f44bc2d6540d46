/*
 * Static helpers that act on a Twitter account with the OAuth token and secret stored under
 * OAUTH_TOKEN and OAUTH_TOKEN_SECRET in the SharedPreferences the caller passes. Each call builds
 * a fresh twitter4j client from the consumer credentials and that token, and missing keys are read
 * as empty strings. sendTweet posts text, optionally with a file, and shrinks files over 3 MB
 * through prepareImage, while twitterFollow follows an account. Their network calls block, so they
 * must be called off the main thread, and they report back by posting the native successTwit to
 * the main looper.
 */
package com.g5e;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {

	// Shared Preferences
	static String OAUTH_TOKEN = "oauth_token";
	/**
	 * The preference keys are shared with TwitterLoginActivity, which writes the token under them.
	 */
	static String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	static String TAG = "LFNF2P JNI Twitter";

	// Check if already authenticated
	public static boolean isAuthenticated(SharedPreferences prefs) {

		// verifyCredentials is a blocking network call, and any TwitterException yields false,
		// whether the token is bad or the network failed.
		String token = prefs.getString(OAUTH_TOKEN, "");
		String secret = prefs.getString(OAUTH_TOKEN_SECRET, "");

		AccessToken accessToken = new AccessToken(token, secret); 
		twitter4j.Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(accessToken);

		try {
			twitter.verifyCredentials(); // try to verify the user
			return true;
		} catch (TwitterException ex) {
			return false;

		}
	}

	/**
	 * Writes a downscaled PNG to files/tweet_screenshot_resize.png in the app data directory, the
	 * path sendTweet attaches. Failures are only logged; the file from an earlier resize is deleted
	 * first, so after a failure sendTweet's post fails instead of attaching an earlier image.
	 */
	private static void prepareImage(String path) {
		Log.d(TAG, "TwitterUtils prepareImage");
		new File(MainActivity.m_MainContext.getApplicationInfo().dataDir + "/files/tweet_screenshot_resize.png").delete();

		InputStream in;
		try {
			// decode image size
			in = new FileInputStream(path);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions and allocates no pixels, so the stream
			// must be reopened for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int x = options.outWidth;
			int y = options.outHeight;

			// Subsample so the decoded image is close to 1024x768.
			in = new FileInputStream(path);

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			// Integer division, and the decoder rounds inSampleSize down to a power of two. For
			// example, 4000x3000 gives max(3, 3) = 3, which decodes at factor 2 to 2000x1500;
			// images under 1024x768 give 0, which decodes at full size.
			int scale = Math.max(x / 1024, y / 768);
			options2.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options2);
			in.close();

			Matrix matrix = new Matrix();
			RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF dst = new RectF(0f, 0f, 1024, 768);
			// CENTER keeps the aspect ratio, so values[0] and values[4] (the x and y scale) are
			// equal. For example, 2000x1500 scales by 0.512 to 1024x768, and 1500x500 scales by
			// min(1024/1500, 768/500) ≈ 0.683 to 1024x341.
			matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			float[] values = new float[9];
			matrix.getValues(values);
			int width = (int) (bitmap.getWidth() * values[0]);
			int height = (int) (bitmap.getHeight() * values[4]);
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

			try {
				FileOutputStream out = new FileOutputStream(MainActivity.m_MainContext.getApplicationInfo().dataDir 
						+ "/files/tweet_screenshot_resize.png");

				// PNG is lossless, and Bitmap.compress ignores the quality argument for it.
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				out.close();

			} catch (Exception e) {
				Log.e("Image", e.getMessage(), e);
			}

		} catch (IOException e) {
			Log.e("Image", e.getMessage(), e);
		}
	}

	// Post to twitter
	public static void sendTweet(SharedPreferences prefs, String msg, String path_file) throws TwitterException { Log.d(TAG, "TwitterUtils sendTweet");

	// A TwitterException from updateStatus propagates to the caller, and successTwit is queued
	// only after the post returns.
	String token = prefs.getString(OAUTH_TOKEN, "");
	String secret = prefs.getString(OAUTH_TOKEN_SECRET, "");

	AccessToken accessToken = new AccessToken(token, secret);
	twitter4j.Twitter twitter = new TwitterFactory().getInstance();
	twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
	twitter.setOAuthAccessToken(accessToken);
	StatusUpdate status = new StatusUpdate(msg);

	if (path_file.isEmpty()) {

		twitter.updateStatus(status);
		new Handler(Looper.getMainLooper()).post(new Runnable() {  
			@Override
			public void run() { 
				Log.d(TAG, "Twitter - success Twit");
				successTwit();
			}
		});

	}else {

		File mediaFile = new File(path_file);

		Log.d(TAG, "TwitterUtils file size " + mediaFile.length());

		float bytes = mediaFile.length();
		// Divides by 1024*1024: 3,500,000 bytes is about 3.34 megabytes, which is over 3 and triggers
		// the resize.
		float megabytes = bytes / (1024 * 1024); 

		Log.d(TAG, "TwitterUtils file size " + megabytes);

		if (megabytes > 3) { // resize file

			// prepareImage only logs its failures, so file_resize may not exist, and the post then
			// fails.
			prepareImage(path_file);

			File file_resize = new File(MainActivity.m_MainContext.getApplicationInfo().dataDir + "/files/tweet_screenshot_resize.png");

			Log.d(TAG, "TwitterUtils resize file size " + file_resize.length());

			status.setMedia(file_resize);


		}else {
			// Files of 3 MB or less are attached unchanged.
			status.setMedia(mediaFile);
		}

		twitter.updateStatus(status);

		new Handler(Looper.getMainLooper()).post(new Runnable() {  
			@Override
			public void run() { 
				Log.d(TAG, "Twitter - success Twit");
				successTwit();
			}
		});
	}
	}

	/**
	 * A TwitterException from createFriendship is logged and swallowed, so successTwit is posted
	 * whether or not the follow succeeded.
	 */
	public static void twitterFollow(SharedPreferences prefs, String screen_name) {
		Log.d(TAG, "TwitterUtils twitterFollow " + screen_name);

		String token = prefs.getString(OAUTH_TOKEN, ""); 
		String secret = prefs.getString(OAUTH_TOKEN_SECRET, "");

		AccessToken accessToken = new AccessToken(token, secret); 

		twitter4j.Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(accessToken);

		try {
			twitter.createFriendship(screen_name);	

		} catch (TwitterException ex) {

			Log.d(TAG, "TwitterUtils twitterFollow exception caught");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {  
			@Override
			public void run() { 
				Log.d(TAG, "Twitter - success Twit");
				successTwit();
			}
		});
	}

	/**
	 * Declared native, with its body supplied through JNI; the Java methods here call it only from
	 * runnables posted to the main looper.
	 */
	public static native void successTwit();
}
