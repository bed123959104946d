/*
 * Runs after each finished page load, given the web view and the loaded URL. It starts the remote
 * notice check once while the shared pending flag is set, then injects Cordova's JavaScript into
 * the page. For http(s) pages it reads cordova.js, every .js file found recursively under
 * www/plugins, and cordova_plugins.js from the assets, and concatenates them. That text is inlined
 * as a base64 data URL in a script tag. Other pages get a script tag pointing at the bundled
 * cordova.js file.
 */
package com.garverio.cordova.plugins;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;

/**
 * 页面加载验证处理
 */
class PageLoader {
    private Activity activity;

    public PageLoader(Activity activity) {
        this.activity = activity;
    }

    private int pageLoadCount;

    /**
     * Set by onPageFinished before the injection helpers run, so addScriptNode depends on it
     * having been called first.
     */
    private CordovaWebView webView;

    private static Pattern REMOTE_URL_REGEX = Pattern.compile("^http(s)?://.*");
    
    /**
     * Static and shared by all instances. It is cleared once the check starts, and PageLoadPlugin
     * sets it back on onStop and onResume, so the check runs again on the next load after the app
     * returns.
     */
    public static boolean judgeAlertPending=true;

    void onPageFinished(CordovaWebView webView, Object data) {
        this.webView = webView;

        // Non-String data skips both the notice check and the injection.
        if (data instanceof String) {
            String url = (String) data;

            String pageParam = "&plc=" + pageLoadCount;//获取页面加载次数
            pageLoadCount += 1;
            // Falls back to "1" when the lbuilderID preference is absent.
            String lbuilderID=webView.getPreferences().getString("lbuilderID", "1");//加载默认参数
           
                if(judgeAlertPending)
                {
                	//第一次运行处理
                	 LBADAlertView.judgeAlertADView(lbuilderID,activity);
                	 judgeAlertPending = false;
                }

            
            // Injection is on unless the preference autoInjectJS is set to false.
            if (webView.getPreferences().getBoolean("autoInjectJS", true)) {//判断一下config中的配置是否允许注入路径
                if (REMOTE_URL_REGEX.matcher(url).matches()) {
                    addCordovaScriptNode();
                } else {
                    addScriptNode("file:///android_asset/www/cordova.js");
                }
            }
        }
    }

    /**
     * 读取 cordova.js 和所有插件脚本，合并成一个 data URL 注入页面
     */
    private void addCordovaScriptNode() {
        List<String> paths = new ArrayList<>();

        // Order is kept in the concatenation: cordova.js first, plugin scripts in listing order,
        // and cordova_plugins.js last.
        paths.add("www/cordova.js");

        paths.addAll(jsPathsToInject(activity.getResources().getAssets(), "www/plugins"));

        paths.add("www/cordova_plugins.js");

        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            sb.append(readFile(activity.getResources().getAssets(), path));
        }

        // NO_WRAP keeps the base64 text on one line so the URL has no line breaks; getBytes uses
        // the platform default charset.
        addScriptNode("data:text/javascript;charset=utf-8;base64," + Base64.encodeToString(sb.toString().getBytes(),
                Base64.NO_WRAP));
    }

    /**
     * 添加脚本节点
     *
     * @param src 脚本路径
     */
    private void addScriptNode(String src) {
        // src is placed unescaped inside double quotes, so it must not contain a double quote.
        String js = "var script = document.createElement('script');";//创建一个新的script节点
        js += "script.src=\"";//定义script的src属性，填充地址
        js += src;
        js += "\";";
        // Appends to the first body element, so the page must have one.
        js += "document.getElementsByTagName('body')[0].appendChild(script);";//将script添加为body的字节点
        webView.getEngine().evaluateJavascript(js, null);//执行脚本
    }

    /**
     * Each line is followed by "\n". On a read failure it returns whatever was read so far,
     * possibly an empty string.
     */
    private String readFile(AssetManager assetManager, String path) {
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(assetManager.open(path)));
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str);
                sb.append("\n");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Any entry not ending in .js is recursed into as a directory, so a path like
     * www/plugins/a/www/b.js is found. A listing error is logged and yields the results gathered
     * so far.
     */
    private List<String> jsPathsToInject(AssetManager assetManager, String path) {
        List<String> result = new ArrayList<>();
        try {
            for (String file : assetManager.list(path)) {
                String filename = path + File.separator + file;

                if (filename.endsWith(".js")) {
                    result.add(filename);
                } else {

                    List<String> pathsFromSubdir = jsPathsToInject(assetManager, filename);
                    if (!pathsFromSubdir.isEmpty()) {
                        result.addAll(pathsFromSubdir);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }



}
