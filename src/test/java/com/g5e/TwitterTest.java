/*
 * Tests the Twitter sign-in and the actions that follow it, end to end, against a local
 * TwitterApiServer. Before any test runs, system properties point twitter4j's OAuth and REST URLs
 * at that server. Each test starts TwitterLoginActivity with the extras the engine would send and
 * waits for the sign-in page in its WebView. It then fetches that page itself to get the OAuth
 * callback redirect and hands the redirect to the WebView client, as the browser would. Success
 * shows up as an access token in MainActivity's preferences. After that come the tweets, uploads
 * or follows that the server records, and successTwit heard by the engine.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import engine.Engine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import twitterapi.TwitterApiServer;
import twitterapi.TwitterApiServer.Tweet;

/** The engine starts TwitterLoginActivity once MainActivity has started; the test does the browser's part. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * Static because one server serves the whole class; the offline test replaces it on the same
     * port.
     */
    private static TwitterApiServer twitter;
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @BeforeClass
    public static void pointTwitter4jAtTheStandIn() throws IOException {
        // Port 0 lets the system choose a free port; baseUrl then reports the one chosen.
        twitter = new TwitterApiServer(0);
        // Set once, before any activity is built, so every twitter4j configuration made later in
        // the tests reads these endpoints.
        System.setProperty("twitter4j.oauth.requestTokenURL", twitter.baseUrl() + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", twitter.baseUrl() + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", twitter.baseUrl() + "oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", twitter.baseUrl() + "1.1/");
    }

    @AfterClass
    public static void stopTheStandIn() {
        twitter.stop();
    }

    @Before
    public void forgetEarlierTweets() {
        // The server's records and the engine's log are shared across tests, so both are emptied
        // before each test.
        twitter.tweets.clear();
        Engine.heard.clear();
    }

    /** Starts TwitterLoginActivity as the engine does. */
    private TwitterLoginActivity login(String action, String tweetFile, String screenName) {
        // The extras carry the action, message, image path, button label and screen name; the
        // tests pass empty strings where an extra does not apply.
        Intent intent = new Intent(activity, TwitterLoginActivity.class).putExtra("action", action).putExtra("tweet_msg", "Hello")
                .putExtra("tweet_file", tweetFile).putExtra("tweet_lbl", "Tweet").putExtra("screen_name", screenName);
        return Robolectric.buildActivity(TwitterLoginActivity.class, intent).setup().get();
    }

    /** The login's web view, once its sign-in page is loaded. */
    private static WebView signInPage(TwitterLoginActivity login) throws InterruptedException {
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the view has been told to load a URL, since the login starts the page
        // asynchronously.
        Engine.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /** Signs in through the login's web view, then lets the action run. */
    private void signInAnd(String action, String tweetFile, String screenName) throws Exception {
        WebView web = signInPage(login(action, tweetFile, screenName));

        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header, the callback URL carrying the token
        // and verifier, can be read directly.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertTrue(redirect.startsWith("x-oauthflow-twitter://callback?"));
        // Clearing the preferences first means the token waited for below can only come from this
        // sign-in.
        activity.getPreferences().edit().clear().commit();
        // Delivers the callback URL to the client as the WebView would after the redirect; the
        // login then exchanges it for an access token.
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        Engine.await(() -> activity.getPreferences().contains(TwitterUtils.OAUTH_TOKEN));
    }

    @Test
    public void signInStoresAnAccessTokenThatTheServiceKnows() throws Exception {
        signInAnd("", "", "");
        SharedPreferences prefs = activity.getPreferences();
        assertTrue(TwitterUtils.isAuthenticated(prefs));

        // A token the server does not know makes isAuthenticated false even though the key is
        // still present, so the check goes to the service rather than only to the preferences.
        prefs.edit().putString(TwitterUtils.OAUTH_TOKEN, "1-unknown").commit();
        assertFalse(TwitterUtils.isAuthenticated(prefs));
    }

    @Test
    public void aFailedSignInEndsTheLoginWithNoToken() throws Exception {
        activity.getPreferences().edit().clear().commit();
        TwitterLoginActivity refused = login("follow", "", "friend");
        WebView web = signInPage(refused);
        // A verifier the server rejects must end the login without storing a token.
        shadowOf(web).getWebViewClient().onPageFinished(web, "x-oauthflow-twitter://callback?oauth_token=request-1&oauth_verifier=wrong");
        Engine.await(refused::isFinishing);

        int port = new URL(twitter.baseUrl()).getPort();
        // With the server stopped the login cannot reach the service at all, and it must still
        // finish.
        twitter.stop(); // offline
        try {
            TwitterLoginActivity offline = login("follow", "", "friend");
            Engine.await(offline::isFinishing);
        } finally {
            // Restarted on the old port in finally, so the system properties stay valid for later
            // tests even if the wait fails.
            twitter = new TwitterApiServer(port);
        }
        assertFalse(activity.getPreferences().contains(TwitterUtils.OAUTH_TOKEN));
    }

    @Test
    public void previewPostsTheEditedText() throws Exception {
        signInAnd("send_tweet", "", "");
        // send_tweet with no image opens TwitterPreviewActivity from MainActivity once the sign-in
        // is done.
        Engine.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // An icon is set for the package before the preview is built, as a device would have one.
        shadowOf(activity.getPackageManager()).setApplicationIcon("com.g5e", new ColorDrawable(Color.BLUE)); // a device's default icon
        TwitterPreviewActivity preview = Robolectric.buildActivity(TwitterPreviewActivity.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        Button tweet = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hello", text.getText().toString());
        assertEquals("Tweet", tweet.getText().toString());

        // The Tweet button follows the text: empty or whitespace-only text disables it, and any
        // other text enables it.
        text.setText(" ");
        assertFalse(tweet.isEnabled());
        text.setText("");
        assertFalse(tweet.isEnabled());
        text.setText("Hello, world");
        assertTrue(tweet.isEnabled());

        tweet.performClick();
        Engine.await(() -> Engine.heard.contains("successTwit") && preview.isFinishing());
        // The second field of Tweet is the size of the uploaded image, -1 when there is none; the
        // posted text is the edited text, not the original "Hello".
        assertEquals(List.of(new Tweet("Hello, world", -1)), twitter.tweets);
    }

    private File screenshot(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeded noise makes the PNG repeatable and nearly incompressible, so its file size grows
        // with its pixel count.
        Random noise = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, noise.nextInt());
            }
        }
        File file = new File(activity.getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void tweetsWithTheImageScaledDownOver3MiB() throws Exception {
        // 200 by 100 stays small, so the file is uploaded unchanged at its own length.
        File small = screenshot("small.png", 200, 100);
        signInAnd("send_tweet", small.getPath(), "");
        Engine.await(() -> Engine.heard.contains("successTwit"));
        assertEquals(List.of(new Tweet("Hello", small.length())), twitter.tweets);

        // 1400 by 900 pixels of noise exceed 3 MiB (3 * 1024 * 1024 bytes), so the image is scaled
        // down, saved as tweet_screenshot_resize.png, and that file is what gets uploaded.
        File large = screenshot("large.png", 1400, 900);
        assertTrue(large.length() > 3 * 1024 * 1024);
        signInAnd("send_tweet", large.getPath(), "");
        Engine.await(() -> twitter.tweets.size() == 2);
        File resized = new File(activity.getFilesDir(), "tweet_screenshot_resize.png");
        assertEquals(new Tweet("Hello", resized.length()), twitter.tweets.get(1));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized.getPath(), bounds);
        // Decoding only the bounds shows that the resized image fits within 1024 by 768.
        assertTrue(bounds.outWidth <= 1024 && bounds.outHeight <= 768);
    }

    @Test
    public void followsTheScreenName() throws Exception {
        // The follow action ends with the given screen name recorded as followed.
        signInAnd("follow", "", "friend");
        Engine.await(() -> Engine.heard.contains("successTwit"));
        assertEquals(List.of("friend"), twitter.followed);
    }
}
