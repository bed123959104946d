/*
 * Cordova host activity that lays a full-screen splash image over the web view at startup and
 * tunes window and WebView settings. onCreate loads the launch URL, adds the splash as an extra
 * content view on top, and schedules WebView settings through fitScreen. Each onPageFinished
 * message removes the splash unless hasSplashPlugin is true, then applies the Fullscreen
 * preference. A load error also removes the splash. Navigation-bar helpers resize the window or
 * hide the bar.
 */
package syvinor.apk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    private ImageView splashImageView;

    /**
     * When true, onMessage leaves the splash in place; onReceivedError removes it regardless.
     */
    public static boolean hasSplashPlugin = false;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// 隐藏背景黑图，由于主题在config.xml已经设置成其他 引起的 其他程序 Activity Theme 返回时为黑屏 做统一处理
		getWindow().getDecorView().setBackground(null);
		
		// On API 28 and up the window starts fullscreen and untitled; setFullScreen later clears
		// fullscreen unless the Fullscreen preference is "true".
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ){

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

        Bundle extras = getIntent().getExtras();
        // A launch intent with cdvStartInBackground set to true sends the task behind other tasks
        // right away.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // 设置启动页面
        splashImageView = new ImageView(this);
        splashImageView.setImageResource(R.drawable.screen);  // 这里的资源对应了这个 @drawable/screen
        splashImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        splashImageView.setLayoutParams(params);
        // The URL is loaded before the splash is added, so the splash is added after the web view
        // and covers it until removed.
        loadUrl(launchUrl);
        addContentView(splashImageView, params);
        fitScreen();
    }

    @Override
    public Object onMessage(String id, Object data)
    {
        // Matched case-insensitively and handled on every page finish; the getParent check makes
        // removal a no-op after the first time.
        if ("onPageFinished".equalsIgnoreCase(id))
        {
            // 在安装 splash 插件的情况下，在默认的 App 启动后由插件自己进行处理
            if (splashImageView != null && splashImageView.getParent() != null && !hasSplashPlugin) {
                ((ViewGroup) splashImageView.getParent()).removeView(splashImageView);
            }

            // 触发设置全屏
			setFullScreen();
        }

        return super.onMessage(id, data);
    }
    
    /**
     * Posted to the UI thread because window flags are changed. Any Fullscreen value other than
     * exactly "true", including the default "false", clears fullscreen and forces non-fullscreen;
     * "true" leaves the flags unchanged.
     */
    public void setFullScreen(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
					String fullscreen = appView.getPreferences().getString("Fullscreen","false");
					if(!fullscreen.equals("true")){
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					}
			}
		});
		
	}

    public ImageView getSplashImageView() {
        return splashImageView;
    }

    // 加载错误时移除启动图
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl)
    {
        // Removes the splash even when hasSplashPlugin is true, so a failed load does not stay
        // hidden behind it.
        if (splashImageView != null && splashImageView.getParent() != null) {
            ((ViewGroup) splashImageView.getParent()).removeView(splashImageView);
        }
        super.onReceivedError(errorCode, description, failingUrl);
    }

	// 隐藏虚拟按键
	protected void hideBottomUIMenu() {
		// API 12 to 18 only hides the navigation bar. API 19 and up adds IMMERSIVE_STICKY, so a
		// swipe shows the bars briefly before they hide again. API 11 and below is left unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// for new api versions.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	// 判断是否有虚拟按键 并且做处理
	public boolean checkDeviceHasNavigationBar(Context context) {
		boolean hasNavigationBar = false;
		// No hardware back key is taken to mean an on-screen navigation bar, so the window height
		// is reduced by the bar height: a 1920-pixel display with a 126-pixel bar gives 1794.
		if (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
			int navigationBarHeight = getNavigationBarHeight((Activity) context);
			Display display = getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.height = display.getHeight() - navigationBarHeight;
			attributes.width = display.getWidth();
			getWindow().setAttributes(attributes);
			hasNavigationBar = true;
		} else {
			hasNavigationBar = false;
			hideBottomUIMenu();
		}
		return hasNavigationBar;

	}

	public int getNavigationBarHeight(Activity context) {
		Resources resources = context.getResources();
		// getIdentifier returns 0 when the dimen is missing, and getDimensionPixelSize then throws
		// Resources.NotFoundException.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}
	
	//让网页适配屏幕显示
	public void fitScreen() {
		 // The thread does nothing but post to the UI thread, so the settings are still applied on
		 // the UI thread, after onCreate returns.
		 new Thread() {
		    	
		        public void run() {
		        	cordovaInterface.getActivity().runOnUiThread(new Runnable() {
		        		
	                    @Override
	                    public void run() {
	                    	// The cast requires the engine's view to be an android.webkit.WebView.
	                    	WebSettings settings = ((WebView)appView.getEngine().getView()).getSettings();
	
	                    	// Wide viewport together with overview mode makes pages lay out for
	                    	// their declared width and zoom out to fit the screen.
	                    	settings.setUseWideViewPort(true);
	                    	settings.setLoadWithOverviewMode(true);
	                    	settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	                    	// A fixed 100 percent text zoom keeps page text from following the
	                    	// system font size.
	                    	settings.setTextZoom(100);
	                    	settings.setDomStorageEnabled(true);
	                    }
	                });
		        }

		    }.start();

	}
	
}
