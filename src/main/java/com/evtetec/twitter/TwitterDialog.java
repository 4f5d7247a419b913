/*
 * Shows a dialog that either runs a Twitter sign-in page in a WebView or lets the user edit and
 * send a tweet with an image preview. The constructor that is used sets isLogin, and onCreate
 * builds one vertical LinearLayout from it. Login mode adds a title and the WebView. Tweet mode
 * adds a title, a button drawn from an asset image, a length-limited text box and the picture read
 * from mFilePath. In login mode TwitterWebViewClient shows mSpinner while pages load, and it
 * passes the callback URL or a page error to mListener before closing the dialog. In tweet mode
 * the button hands the edited text to mTwitter and then asks it to upload the image.
 */
package com.evtetec.twitter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TwitterDialog extends Dialog {

    /**
     * Sizes are {width, height} in density-independent units. onCreate picks one pair by
     * orientation and multiplies it by the screen density.
     */
    static final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
    static final float[] DIMENSIONS_PORTRAIT = { 280, 420 };
    /**
     * Shared layout that makes the WebView fill its parent.
     */
    static final FrameLayout.LayoutParams FILL =
        new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                     LayoutParams.FILL_PARENT);
    static final int MARGIN = 10;
    static final int PADDING = 2;
    private String mUrl;
    private TwitterApp.TwDialogListener mListener;
    private ProgressDialog mSpinner;
    private LinearLayout mContent;
    private Button mButton;
    private TextView mTitle;
    private WebView mWebView;
    private EditText mEditText;
    private ImageView mImageView;
    private LinearLayout mSubContent;
    private TextView mTextView;
	/**
	 * True for the two URL constructors and false for the two tweet constructors. It decides which
	 * views onCreate builds and which title text stays shown.
	 */
	private boolean isLogin;
	private String mSubject;
	private String mMessage;
	private TwitterApp mTwitter;
	private String mFilePath;
	private static final String TAG = "Twitter-WebView";
	
	/**
	 * These defaults are replaced only by the longer constructors. mConnectMsg becomes the spinner
	 * text, mHeader the title in tweet mode, and mTwitterName the title in login mode.
	 */
	public String mConnectMsg = "One moment please...";
	public String mHeader = "Twitter/Send Tweet";
	public String mTwitterName = "Twitter";
	/**
	 * The input filter keeps the tweet text at no more than kMaxLength - 1, that is 109
	 * characters.
	 */
	private static final int kMaxLength = 110;
   
    /**
     * Login mode with the default spinner and title texts. The subject, message and file path stay
     * null because only the WebView is built.
     */
    public TwitterDialog(TwitterApp app,Context context, String url, TwitterApp.TwDialogListener listener) {
    	
        super(context);
		
		mUrl = url;
		mListener = listener;
		isLogin = true;
		mTwitter = app;		
    }

    public TwitterDialog(TwitterApp app,Context context, String url, TwitterApp.TwDialogListener listener, String connectMsg, String header, String twitterName) {
		super(context);

		mUrl = url;
		mListener = listener;
		isLogin = true;
        mTwitter = app;
        mConnectMsg = connectMsg;
        mHeader = header;
        mTwitterName = twitterName;
   }

    /**
     * Tweet mode. The message fills the edit box, filePath names the preview image, and mUrl stays
     * null because no WebView is created.
     */
    public TwitterDialog(TwitterApp app,Context context, String subject, String message,String filePath, TwitterApp.TwDialogListener listener) {
       	super(context);        
       	mSubject = subject;
       	mMessage = message;
       	mFilePath = filePath;
        	mListener = listener;
        	isLogin = false;
        	mTwitter = app;
        	
    }
    
   public TwitterDialog(TwitterApp app,Context context, String subject, String message,String filePath, TwitterApp.TwDialogListener listener, String connectMsg, String header, String twitterName) {
      	super(context);        
      	mSubject = subject;
      	mMessage = message;
      	mFilePath = filePath;
       	mListener = listener;
       	isLogin = false;
       	mTwitter = app;
       	mConnectMsg = connectMsg;
       	mHeader = header;
       	mTwitterName = twitterName;       
	}

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The spinner has to exist before setUpWebView starts loading, because onPageStarted shows
		// it.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mSpinner.setMessage(mConnectMsg);
		
		mContent = new LinearLayout(getContext());
		mContent.setBackgroundColor(0xFFBBD7E9);
		mContent.setOrientation(LinearLayout.VERTICAL);
		// mContent must already exist here, since every spacer and setUp method adds its child to
		// it. The call order below is the order of the views from top to bottom.
		setVerticalMargin(20);
		setUpTitle();	
		if(!isLogin) {
			setVerticalMargin(20);
			setUpTweetButton();
			setVerticalMargin(30);
			setUpEditTextView();
			setVerticalMargin(20);
			setUpImageView();			
		}
		
		else {
			setUpWebView();
		}
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Width below height counts as portrait. For example, at density 2.0 portrait gives
        // (int)(280*2+0.5) = 560 by 840 pixels.
        float[] dimensions = (display.getWidth() < display.getHeight()) ?
            DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;

        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        addContentView(mContent, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f), 
            (int) (dimensions[1] * scale + 0.5f)));
    }    
   
    private void setUpTitle() {
		// This runs from onCreate before addContentView, because a window feature cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			if(isLogin)
			{
				InputStream icon = getContext().getResources().getAssets().open("Textures/icon.png");
				Drawable.createFromStream(icon, null);
				icon.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		mTitle = new TextView(getContext());
		mTitle.setTextSize(16);
		mTitle.setText(mTwitterName);
		mTitle.setTextColor(0xFFFFFFFF);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(0xFFBBD7E9);

		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(10, 10, 10, 0);
		mTitle.setLayoutParams(layoutparams);
		mContent.setGravity(Gravity.CENTER_HORIZONTAL);
		mContent.addView(mTitle);		
		
		
		// In tweet mode mHeader replaces the name set above. In login mode mTwitterName stays
		// until onPageFinished sets the page title.
		if(!isLogin)
			mTitle.setText(mHeader);
    }
    private void setUpEditTextView() {
		mEditText = new EditText(getContext());
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		mEditText.setLayoutParams(layoutparams);
		mEditText.setGravity(Gravity.TOP);
		mEditText.setTextSize(13);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// keep the text below kMaxLength: the replaced range leaves room, and input past the room is cut
				int room = kMaxLength - 1 - (dest.length() - (dend - dstart));
				// The room is 109 minus the length that stays after the replaced range is removed.
				// For example, with 105 characters present and 10 typed with nothing selected,
				// room = 109 - 105 = 4, so only the first 4 characters are kept and the total
				// becomes 109.
				return room >= end - start ? source : source.subSequence(start, start + Math.max(room, 0));
			}
		};
		mEditText.setFilters(filterArray);
		// setText also passes through the filter, so a longer mMessage is cut to its first 109
		// characters.
		mEditText.setText(mMessage);
		mContent.addView(mEditText);
	}
	private void setUpTextTextView() {
		mTextView = new EditText(getContext());
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		mTextView.setLayoutParams(layoutparams);
		mTextView.setText(mMessage);
		mTextView.setTextColor(Color.BLACK);
		mTextView.setTypeface(Typeface.DEFAULT);
		mTextView.setTextSize(12);
		mTextView.setBackgroundColor(0x00000000);
		mTitle.setPadding(12,10, 10, 10);
		mContent.addView(mTextView);
	}
	
	// adds an invisible spacer of the given height
	private void setVerticalMargin(int value) {
		// Each call creates a new spacer and assigns it to mTextView, so that field ends up
		// holding the last spacer added.
		mTextView = new EditText(getContext());
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,value);
		mTextView.setLayoutParams(layoutparams);
		mTextView.setText("  ");
		mTextView.setTextColor(Color.BLACK);
		mTextView.setTypeface(Typeface.DEFAULT);
		mTextView.setTextSize(12);
		// INVISIBLE keeps the spacer's height in the layout, unlike GONE.
		mTextView.setVisibility(View.INVISIBLE);
		mTextView.setBackgroundColor(0x00000000);
		mContent.addView(mTextView);
	}	
	
	private void setUpImageView() {
		mImageView = new ImageView(getContext());
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(0, 0, 0, 0);
		mImageView.setLayoutParams(layoutparams);
		// The preview is read from the file at mFilePath.
		File sdCardFile = new File(mFilePath);
		// When the file is missing, dismiss is called but the empty image view is still added
		// below.
		if(sdCardFile.exists())
		{
			try {
		        FileInputStream is = new FileInputStream(mFilePath);
		        mImageView.setImageBitmap(BitmapFactory.decodeStream(is));
		        is.close();
			}
			 catch(Exception e){
			    e.printStackTrace();
			}
		} else {
			this.dismiss();
		}

		mImageView.setPadding(0, 0, 0, 20);
		mContent.addView(mImageView);
	}
	
    private void setUpTweetButton() {
    	mButton = new Button(getContext());
      	Drawable icon = null;
		try {
			icon = Drawable.createFromStream(getContext().getResources().getAssets().open("Textures/ui_button_tweet.png"), null);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		final float scale = getContext().getResources().getDisplayMetrics().density;
            
        mButton.setBackgroundDrawable(icon);
        // The cast is applied before the multiplication, so density is truncated to a whole
        // number. A density of 1.5 gives (int)2.0 = 2, which makes 180 by 62 pixels, and a density
        // of 1.0 gives (int)1.5 = 1, which makes 90 by 31.
        int widthInt     = (int) (scale + 0.5f) * 90;
        int heightInt    = (int) (scale + 0.5f) * 31;
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(widthInt,heightInt);
		mButton.setLayoutParams(layoutparams);        
		mButton.setPadding(0, 0, 0, 0);
		mButton.setText("");
        
		mContent.addView(mButton);
		mButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				twitt();				
			}
			
		});
		
	}

    @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.clearSslPreferences();

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TwitterWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mWebView.requestFocus(View.FOCUS_DOWN);	
		// On down and up events the touched view takes focus if it lacks it. Returning false still
		// lets the WebView handle the touch itself.
		mWebView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!view.hasFocus()) {
						view.requestFocus();
					}
					break;
				}
				return false;
			}			
		});
		
		mContent.addView(mWebView);
	}
    
    private class TwitterWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean result=false;
        	Log.d(TAG, "Redirecting URL " + url);
            // On the callback prefix the listener gets the full URL and the dialog closes.
            // Returning true keeps the WebView from loading that URL, and every other URL loads
            // normally.
            if (url.startsWith("wheres://disney")) {
               mListener.onComplete(url);
                TwitterDialog.this.dismiss();
                result=true;
            }
            else if (url.startsWith("authorize")) {            
            }
            return result;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        		// Any certificate error cancels the load. Unlike onReceivedError, this does not
        		// call the listener or close the dialog.
        		handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
        {
        	Log.d(TAG, "Page error: " + description);

        	super.onReceivedError(view, errorCode, description, failingUrl);
        	// The error text goes to the listener first, and then the dialog closes.
        	mListener.onError(description);
			TwitterDialog.this.dismiss();
        	
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d(TAG, "Loading URL: " + url);
        	super.onPageStarted(view, url, favicon);
            // The spinner is shown for each page start, including redirects, and onPageFinished
            // hides it again.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = mWebView.getTitle();
            // If the page has no title, the previous title text is kept.
            if (title != null && title.length() > 0) {
                mTitle.setText(title);
            }
            mSpinner.dismiss();
        }

    }
 
    private void twitt() {
		// The dialog is dismissed before posting, but mEditText still holds its text for the read
		// below. The message is stored on mTwitter before uploadImage is called, and any exception
		// from either call ends here without reaching mListener.
		this.dismiss();
		try
		{
			mTwitter.setMessageToPost(mEditText.getText().toString());
			mTwitter.uploadImage();
		} catch (Exception e){}
		   		
	}

	
}
