package com.garverio.cordova.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adds a back-or-reload action and passes page-finished events to PageLoader for script injection
 * and the notice check.
 */
public class PageLoadPlugin extends CordovaPlugin {
    /** Name of this plugin */
    public static final String PLUGIN_NAME = "PageLoadPlugin";



    /*
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws JSONException
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if (action.equals("goBackOrReload")) {
            // Run this code in UI Thread because it touches the views
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                	// With no history to go back to, the launch URL from config.xml is loaded
                	// instead.
                	if(webView.canGoBack()){
                		webView.backHistory();
                	}else{
                		ConfigXmlParser parser = new ConfigXmlParser();
                		parser.parse(cordova.getActivity());
                		webView.loadUrl(parser.getLaunchUrl());
                	}
                }
            });
            // true only means the action was recognised. Navigation happens later on the UI
            // thread, and callbackContext is never called.
            result = true;
        }
        return result;
    }

    /*
     * Notification handler to inject the cordova-android native JavaScript bridge.
     *
     * @param id    Name of the notification to handle.
     * @param data  Data passed along with the notification.
     */
    @SuppressWarnings("deprecation")
	public Object onMessage(String id, Object data) {

        if (id.equals("onPageFinished")) {
        	new PageLoader(cordova.getActivity()).onPageFinished(webView, data);
        }
        return super.onMessage(id, data);
    }

	@Override
	public void onStop() {
		// Both stop and resume rearm the notice check, so it runs again on the next finished page
		// load.
		PageLoader.judgeAlertPending=true;
	}
	
	@Override
	public void onResume(boolean multitasking) {
		PageLoader.judgeAlertPending=true;
	}

}
