/*
 * Fetches a remote JSON notice on a background thread and shows it as a modal dialog. A shared
 * static expiry timestamp, in seconds, controls whether the fetch happens at all. judgeAlertADView
 * checks that expiry with timeToDate and compare_date, then the worker thread builds the URL with
 * getNavURL, reads it with getUrlResponce, parses the JSON and passes title and content to
 * showADAlertView.
 */
package com.garverio.cordova.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LBADAlertView {

	/**
	 * Expiry in seconds since the epoch; 0 means unset. It is written by the worker thread and
	 * read by whichever thread calls judgeAlertADView.
	 */
	public static long app_expire=0;
	
	public static void judgeAlertADView(final String lbuilderID,
										final Activity activity) {
        // A fetch starts when no expiry is stored or the expiry is not in the future, since
        // compare_date returns 1 only when now is earlier; for example, an expiry one hour ahead
        // returns 1 and skips the request.
        if(app_expire<=0 || compare_date(timeToDate(app_expire))!=1)
        {
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    // A null response comes from a malformed URL or a failed connection, and
	                    // it skips all parsing.
	                    String response = getUrlResponce(getNavURL(lbuilderID));
	                    if (response != null) {
	                        JSONObject json = new JSONObject(response);
	                        //如果请求成功
	                        if (json.getInt("code")== 0) {
	                            showADAlertView(json.getString("title"),json.getString("content"), activity);
	                        }
	    					// A missing "code", "title" or "expire" key throws JSONException,
	    					// which is caught below; a zero or negative expire keeps the previous
	    					// value.
	    					if(json.getLong("expire")>0)
	    					{
	    						app_expire=json.getLong("expire");
	    					}
	                    }
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }).start();
        }
	}
	
	/**
	 * Meant to run on a thread without a Looper: it prepares one, shows the dialog, then blocks
	 * the calling thread in Looper.loop().
	 */
	public static void showADAlertView(String title, String content,Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);   //先得到构造器
        builder.setTitle(title); //设置标题
        builder.setMessage(content); //设置内容
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // 在后台线程上显示对话框需要自己的消息循环
        Looper.prepare();
        AlertDialog alertDialog=builder.create();
        // Only touches outside the dialog are blocked from dismissing it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        Looper.loop();
    }
	
	    /**
	     * An id starting with "http" is taken as a full URL that already has a query string, so
	     * parameters are appended with '&'; any other id, such as "42", becomes the id parameter
	     * of the fixed endpoint.
	     */
	    public static String getNavURL(String lbuilderID) {
	        String urlstring;
	        if(lbuilderID.startsWith("http"))
	        	urlstring = lbuilderID+"&fun=judgeAdvert&plc=1";
	        else
	        urlstring = "https://api.app-builder.example/app/server.php?fun=judgeAdvert&plc=1&id="+lbuilderID;

	        return urlstring;
	    }

	    /**
	     * Reads assets/data.json, joins its lines without separators, and returns null on any read
	     * or parse failure.
	     */
	    public static JSONObject getNavDataJson( Activity activity) {

	        JSONObject datajson = null;

	        try {

	            InputStreamReader isr = new InputStreamReader(activity.getAssets().open("data.json"), "UTF-8");
	            BufferedReader br = new BufferedReader(isr);
	            StringBuilder builder = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                builder.append(line);
	            }
	            br.close();
	            isr.close();
	            datajson = new JSONObject(builder.toString());


	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        return datajson;
	    }

	    /**
	     * Returns the body decoded with the platform default charset. It returns null for a bad
	     * URL or a failed open, while read errors propagate as IOException.
	     */
	    public static String getUrlResponce(String urlString) throws IOException, JSONException {

	        URL url;
	        try {
	            url = new URL(urlString);

	        } catch (MalformedURLException e) {
	            Log.e("SystemWebViewEngine", "网络错误：MalformedURLException");
	            return null;
	        }
	        InputStream input;
	        try {
	            input = url.openConnection().getInputStream();
	        } catch (IOException e) {
	            return null;
	        }


	        int len = 0;
	        byte[] bs = new byte[1024];
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        try {
	            while ((len = input.read(bs)) != -1) {
	                bytes.write(bs, 0, len);
	            }
	        } finally {
	            // Closes the stream in finally so it is released even when a read throws.
	            input.close();
	        }
	        return bytes.toString();
	    }
	    
	    /**
	     * The input is in seconds and is scaled by 1000 to milliseconds, so 60 becomes 60000 ms;
	     * the formatted string is used only for the console line.
	     */
	    public static Date timeToDate(long time){
			  String res;
			  SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			  res = simpleDateFormat.format(new Date(time * 1000L));//这里的单位是秒，如果是10未代表的就是秒；如果是13位数字代表毫秒不用*1000L
			  System.out.println("10位数的时间戳（秒）--->Date:" + res);
			  Date date = new Date(time * 1000L);
			  return date;
		 }
	    
	    /**
	     * Compares the current time with date2 in milliseconds: -1 if now is later, 1 if now is
	     * earlier, and 0 if they are equal.
	     */
	    public static int compare_date(Date date2) {

	        int flag = 0;
	        Date date1=new Date();
	        try {
	            if (date1.getTime() > date2.getTime()) {
	                System.out.println("服务已过期");
	                flag = -1;
	            } else if (date1.getTime() < date2.getTime()) {
	                System.out.println("服务ing");
	                flag = 1;
	            } 
	        } catch (Exception exception) {
	            exception.printStackTrace();
	        }
	        return flag;
	    }
	}
