/*
 * Runs a Twitter OAuth sign-in inside a WebView, then carries out the action the launching intent
 * asked for. onCreate fetches a request token in the background and loads its authorization page.
 * It then watches page loads for the callback URL and exchanges that URL's verifier for an access
 * token, which is saved to the app's package-named private SharedPreferences.
 * executeAfterAccessTokenRetrieval then reads the intent extras and opens a tweet preview, posts a
 * tweet with a file, or follows an account. Failed network steps are logged, and a failure of
 * either token step finishes the activity.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginActivity extends Activity {
	
	private static final String TAG = "LFNF2P JNI Twitter";

	private WebView m_TwitterWebView;

	private twitter4j.Twitter m_Twitter;
	private SharedPreferences m_Prefs;

	/**
	 * Runs on a pool thread after the token is saved, so its network calls stay off the main
	 * thread. Actions other than "send_tweet" and "follow" do nothing, and exceptions thrown while
	 * posting or following are logged and swallowed here.
	 */
	private void executeAfterAccessTokenRetrieval() {

		String tweet_msg = getIntent().getExtras().getString("tweet_msg");
		String tweet_file = getIntent().getExtras().getString("tweet_file");
		String action = getIntent().getExtras().getString("action");
		String tweet_lbl = getIntent().getExtras().getString("tweet_lbl");
		String screen_name = getIntent().getExtras().getString("screen_name");

		Log.i(TAG, "OAuth - action " + action);
		Log.i(TAG, "OAuth - tweet_msg " + tweet_msg);
		Log.i(TAG, "OAuth - tweet_file " + tweet_file);

		try {
			if (action.equals("send_tweet")) {
				Log.i(TAG, "OAuth - action - send_tweet");

				// An empty path means a text-only tweet, which the user first edits in the preview
				// dialog; a non-empty path is posted straight away with that file.
				if (tweet_file.isEmpty()) {

					Intent tipsdialog = new Intent(
							MainActivity.m_MainContext,
							TwitterPreviewActivity.class);

					tipsdialog.putExtra("tweet_msg", tweet_msg);
					tipsdialog.putExtra("tweet_lbl", tweet_lbl);

					MainActivity.m_MainContext.startActivity(tipsdialog);

				} else {

					TwitterUtils.sendTweet(m_Prefs, tweet_msg, tweet_file);
				}
				
			}else if (action.equals("follow")) {
				Log.i(TAG, "OAuth - action - follow");
				TwitterUtils.twitterFollow(m_Prefs, screen_name);
			}

		}  catch (Exception e) {
			Log.e(TAG, "OAuth - Error sending to Twitter", e);
		}
	}

	/**
	 * The exchange is a blocking network call, so it runs in doInBackground; a TwitterException is
	 * logged and turns into a null token.
	 */
	private void  getTwitterOAuthTokenAndLogin(final RequestToken requestToken, final String oauthVerifier) { // recibimos requestToken

		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				AccessToken accessToken = null;
				try {
					accessToken = m_Twitter.getOAuthAccessToken(requestToken, oauthVerifier); // aqui obtenemos token de acceso
				} catch (TwitterException e) {
					Log.e(TAG, e.toString());
				}
				return accessToken;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				
				// The exchange failed and was logged: sign-in ends here.
				if (accessToken == null) {
					finish();
					return;
				}
				Activity activity = MainActivity.m_MainContext;
				SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);

				SharedPreferences.Editor editor = prefs.edit();
				// These keys are the ones TwitterUtils reads back when it builds a client to post
				// or follow.
				editor.putString(TwitterUtils.OAUTH_TOKEN, accessToken.getToken());
				editor.putString(TwitterUtils.OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
				// commit writes synchronously, so the token is stored before the action is queued
				// and its reads can find it.
				editor.commit();

				// The action may post to Twitter, which must not run on the main thread.
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						executeAfterAccessTokenRetrieval();
					}
				});
			}
		}.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		// One client instance serves both the request-token and the access-token steps.
		m_Twitter = new TwitterFactory().getInstance();
		m_Twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

		// The authorization page is shown in this WebView, which is the activity's whole content.
		m_TwitterWebView = new WebView(this);
		m_TwitterWebView.getSettings().setJavaScriptEnabled(true);

		m_Prefs = MainActivity.m_MainContext.getPreferences();

		setContentView(m_TwitterWebView);

		// obtenemos request token.
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				RequestToken requestToken = null;
				try {
					// This callback URL must match the prefix that onPageFinished checks; if the
					// two differ, the verifier is never picked up.
					requestToken = m_Twitter.getOAuthRequestToken("x-oauthflow-twitter://callback");
				} catch (TwitterException e) {
					Log.e(TAG, e.toString());
				}
				return requestToken;
			}

			@Override
			protected void onPostExecute(final RequestToken requestToken) {

				// The fetch failed and was logged: there is no sign-in page to show.
				if (requestToken == null) {
					finish();
					return;
				}
				// The client is installed only once the request token exists, because the callback
				// handler needs it for the exchange.
				m_TwitterWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						Log.i(TAG, "[twitter] onPageFinished " + url);

						// Verificamos que entramos en nuestra web
						if (url.startsWith("x-oauthflow-twitter://callback")) {

							// parseamos respuesta y le pasamos el requestToken que hicimos antes.
							getTwitterOAuthTokenAndLogin(requestToken, Uri.parse(url).getQueryParameter("oauth_verifier"));
						}
					}
				});

				m_TwitterWebView.loadUrl(requestToken.getAuthorizationURL());
			}
		}.execute();
	} 
}
