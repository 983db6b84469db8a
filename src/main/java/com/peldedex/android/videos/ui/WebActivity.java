/*
 * Shows a web page for the URL in the launching intent inside a full-window WebView, with an
 * indeterminate spinner centered on top until loading completes. The URL comes from the "url"
 * extra, or from the intent data when it arrives under the app's custom scheme, which onCreate
 * rewrites into that extra first. When TubeUtil.canEmbed accepts the URL, the screen is forced to
 * landscape, kept on and made full screen with the action bar hidden. finish and onDestroy undo
 * the full screen and action bar changes. The options menu shares the intent's title and URL, and
 * each launch reports a screen view and an event through AnalyticsUtils.
 */
package com.peldedex.android.videos.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.util.AnalyticsUtils;
import com.peldedex.android.videos.util.Android;
import com.peldedex.android.videos.util.StringUtil;
import com.peldedex.android.videos.util.TubeUtil;

public class WebActivity extends AppCompatActivity {

    /**
     * Share entry from the options menu, looked up in onCreateOptionsMenu; null until the menu has
     * been built.
     */
    protected MenuItem shareItem = null;
    /**
     * Typeface for the custom action bar title, loaded in onCreate; onStart and onResume both call
     * setTitle and run after onCreate, so it is set by then.
     */
    private Typeface playlistface;
    /**
     * Spinner overlaid on the page: shown while progress is below 100, and hidden at 100 or when a
     * load error is reported.
     */
    private ProgressBar mProgressBar;
    private WebView webview;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        playlistface = Typeface.createFromAsset(getAssets(), "res/fonts/helvetica_two/HelveticaTwoBQ-Bold.otf");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A RelativeLayout lets the spinner be centered over the WebView, which fills the parent.
        final RelativeLayout layout = new RelativeLayout(this);
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        mProgressBar = new ProgressBar(this);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setEnabled(true);
        RelativeLayout.LayoutParams lProgressBarLayoutParms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lProgressBarLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(lProgressBarLayoutParms);




        webview = new WebView(this);
        // From API 11 this turns pinch zoom on but hides the on-screen zoom buttons.
        disableControls(webview );

        Intent intent = getIntent();
        Uri data = intent.getData();
        // Map the custom scheme back to a plain URL in the "url" extra
        if (intent.getScheme() != null && intent.getScheme().indexOf("com.peldedex.android.video.http") != -1) {
            intent.putExtra("url", StringUtil.replace(data.toString(),"com.peldedex.android.video.http://" ,""));
        }

        // Read after the rewrite above so that it sees the mapped URL; it is final because the
        // chrome client below uses it.
        final String url = getIntent().getStringExtra("url");

        webview.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The system default agent is used for ordinary pages; embeddable URLs get a fixed agent
        // further down.
        webview.getSettings().setUserAgentString(System.getProperty("http.agent"));
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSaveFormData(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setDomStorageEnabled(true);
        // A scale of 1 percent, together with the wide viewport and overview mode, makes the page
        // start zoomed out to its full width.
        webview.setInitialScale(1);
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // Window progress runs from 0 to 10000, so a WebView progress of 45 is reported as
                // 4500.
                WebActivity.this.setProgress(progress * 100);
                // Each load that reaches 100 hides the spinner and, for embeddable URLs, reapplies
                // full screen, keep-screen-on and hidden system bars. These take effect again
                // after any later load, including one after onPause has cleared keep-screen-on.
                if (progress == 100) {
                    if(TubeUtil.canEmbed(url)) {
                        getSupportActionBar().hide();
                        setFullscreen(true);
                    }
                    mProgressBar.setVisibility(View.GONE);
                    if(TubeUtil.canEmbed(url)) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {

                            // Hides both the navigation bar and the status bar through the decor
                            // view, on top of the FLAG_FULLSCREEN window flag set by
                            // setFullscreen.
                            getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            );
                        }
                    }
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hiding the spinner here keeps it from spinning for a load that failed before
                // reaching 100.
                Toast.makeText(WebActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.GONE);
            }
        });

        // Embeddable video pages are set up for playback before loading: the screen is kept on,
        // the orientation is landscape, a fixed mobile browser agent is used, the action bar is
        // hidden, the window is full screen and the page has a black background.
        if(url != null && TubeUtil.canEmbed(url)){

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.2.2; nl-nl; GT-P5210 Build/JDQ39) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
            getSupportActionBar().hide();
            setFullscreen(true);
            webview.setBackgroundColor(getResources().getColor(R.color.black));


            webview.loadUrl(url);
        }else {

            // Other pages load as ordinary browsing, with the action bar and the system user agent
            // left in place.
            webview.loadUrl(intent.getStringExtra("url"));
        }



        webview.requestFocus();

        // The WebView is added first, so the spinner, which is added second, draws above it.
        layout.addView(webview);
        layout.addView(mProgressBar);
        setContentView(layout);
        
        String code = getIntent().getStringExtra("code");
        String title = getIntent().getStringExtra("title");
        // The screen name is sent as /screen/web/ plus the title, for example /screen/web/Cats; a
        // missing title extra gives web/null through string concatenation.
        AnalyticsUtils.sendScreenViews(this, "web/" + title );
        // The event category is the intent's code extra, the action is always web and the label is
        // the title.
        AnalyticsUtils.sendEvent(this, code, "web", title);
        
       
      

    }

    /**
     * Does nothing below API 11.
     */
    public void disableControls(WebView webview ){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            webview. getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);

        }
    }

    /**
     * Besides setting the normal title, renders it in playlistface through the
     * custom_actionbar_title layout and installs that view as the action bar's custom view,
     * replacing any earlier one.
     */
    public void setTitle(CharSequence title){
        super.setTitle(title);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_title, null);
        TextView title_view =  (TextView)v.findViewById(R.id.title);
        title_view.setTypeface(playlistface);
        title_view.setText(title);
        getSupportActionBar().setCustomView(v);
    }


    protected void onStart() {
        super.onStart();
        // Clears the custom title each time the activity becomes visible; onResume does the same.
        setTitle("");
    }


    @Override
    protected void onPause() {
        // Stops the page before the activity pauses and drops keep-screen-on, so the display can
        // sleep while the page is not in front.
        if(webview != null){
            webview.stopLoading();

        }
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void onResume() {
        super.onResume();
        setTitle("");
    }

    @Override
    protected void onDestroy()
    {
        // Stops and blanks the page before destroying the WebView, then restores the action bar
        // and the normal window.
        if(webview != null){
            webview.stopLoading();
            webview.loadData("", "text/html", "utf-8");
            webview.destroy();
        }
        getSupportActionBar().show();
        setFullscreen(false);
        super.onDestroy();
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Takes transient audio focus with a listener that ignores changes; under the platform's
        // audio focus rules this asks other players to pause or lower their volume.
        audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() { // <-  request audio focus
            @Override
            public void onAudioFocusChange(int focusChange) {}
        }, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Runs before onDestroy and undoes the page and window changes early; onDestroy repeats these
     * steps and also destroys the WebView.
     */
    public void finish(){
        if(webview != null){
            webview.stopLoading();
            webview.loadData("", "text/html", "utf-8");
        }
        getSupportActionBar().show();
        setFullscreen(false);
        super.finish();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.option_web, menu);

        shareItem = menu.findItem(R.id.menu_share);
        // The provider is null when the menu item has none, and then no share intent is set.
        final ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        if (actionProvider != null)
        {
            actionProvider.setShareHistoryFileName("share_history.xml");
            actionProvider.setShareIntent(createShareIntent());
        }
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        // Home restarts MainActivity and closes this screen; CLEAR_TOP and SINGLE_TOP reuse an
        // instance already on the back stack. Browse only closes the screen. Share returns true
        // because its action provider handles the click.
        switch (item.getItemId()){

            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                // falls through

            case R.id.menu_browse:
                finish();
                // falls through

            case R.id.menu_share:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The text is the title, a blank line and then the URL, for example Cats followed by two
     * newlines and the address; a missing extra appears as null.
     */
    private Intent createShareIntent(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, (getIntent().getStringExtra("title") + "\n\n" + getIntent().getStringExtra("url")));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Share");
        return shareIntent;
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit and leaves the window's other flags as they
     * were.
     */
    public void setFullscreen(boolean enabled) {
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (enabled) {
            winParams.flags |= fullscreen;
        } else {
            winParams.flags &= ~fullscreen;
        }
        win.setAttributes(winParams);
    }
}
