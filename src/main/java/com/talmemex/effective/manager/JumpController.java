/*
 * Turns strings into activity launches. URIs with the lezhuan scheme and host jump or navigation
 * are routed by their type query parameter through a shared type-to-class table filled by init,
 * and any other scheme goes to the system as ACTION_VIEW. parseUri collects the type and the keys
 * of a JSON content part into a map whose entries become String extras. Launches go through the
 * application context with FLAG_ACTIVITY_NEW_TASK, and an unregistered type lands on MainActivity.
 */
package com.talmemex.effective.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talmemex.effective.App;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JumpController {

    /**
     * Static, and filled only by init, which adds or overwrites entries and never removes them.
     */
    private static HashMap<String, String> type2Class = new HashMap<>();

    public static final String URI_TYPE = "type";
    public static final String URI_CONTENT= "content";

    public static final String HOST = "jump";
    public static final String HOST_NAV = "navigation";
    public static final String SCHEME = "lezhuan";
    public static final String SCHEME_PREFIX = "lezhuan://";

    public static void init(HashMap<String, String> map){
        type2Class.putAll(map);
    }

    /**
     * Returns null for a null or unregistered type.
     */
    public static String getClass(String type){
    	return type2Class.get(type);
    }


    /**
     * Takes a full class name, not a type code; it goes straight to setClassName.
     */
    public static void startActivity(String className){
    	startActivity(createIntent(className));
    }
    
    /**
     * params are key/value pairs in order; createIntent adds none of them when the count is odd.
     */
    public static void startActivity(String className, String... params){
    	startActivity(createIntent(className, params));
    }

    public static void startActivityForUri(String uri){
        start(uri);
    }

    /**
     * Jump-host URIs build their intent from the raw string. Navigation URIs build it from the
     * parsed map plus an intent=navigation extra. A lezhuan URI with another host or without a
     * type starts nothing.
     */
    public static void start(String uri, Activity activity){
        if(TextUtils.isEmpty(uri)) return;
        Uri parseUri = Uri.parse(uri);
        Intent intent = null;
        if(SCHEME.equalsIgnoreCase(parseUri.getScheme())){
            HashMap<String, String> map = parseUri(uri);
            if(HOST.equalsIgnoreCase(parseUri.getHost())){
                if(!TextUtils.isEmpty(map.get(URI_TYPE))){
                    intent = createIntentForUri(uri);
                }
            }else if(HOST_NAV.equalsIgnoreCase(parseUri.getHost())){
                // This extra goes out alongside the type and content keys, marking the launch as a
                // navigation link.
                map.put("intent","navigation");
                if(!TextUtils.isEmpty(map.get(URI_TYPE))){
                    intent = createIntentForUri(map);
                }
            }
            if(intent != null){
                startActivity(intent);
            }
        }else{
            try{
                // Any other scheme opens whatever app handles ACTION_VIEW; a missing handler
                // throws, and the error is only logged.
                startActivity(new Intent(Intent.ACTION_VIEW, parseUri));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void start(String uri){
        if(TextUtils.isEmpty(uri)) return;
        Uri parseUri = Uri.parse(uri);
        if(SCHEME.equalsIgnoreCase(parseUri.getScheme())){
            HashMap<String, String> map = parseUri(uri);
            if(HOST.equalsIgnoreCase(parseUri.getHost())){
                if(!TextUtils.isEmpty(map.get(URI_TYPE))){
                    startActivity(createIntentForUri(uri));
                }
            }else if(HOST_NAV.equalsIgnoreCase(parseUri.getHost())){
                map.put("intent","navigation");
                if(!TextUtils.isEmpty(map.get(URI_TYPE))){
                    startActivity(createIntentForUri(map));
                }
            }
        }else{
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, parseUri));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * NEW_TASK is needed because the launch goes through the application context rather than an
     * activity. The passed intent is changed in place.
     */
    public static void startActivity(Intent intent){
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(intent);
    }

    public static Intent createIntent(String className){
        Intent intent = new Intent();
        intent.setClassName(App.getInstance(), className);
        return intent;
    }

    /**
     * Extras are added only for an even-length params: ("id","5","from","home") gives id=5 and
     * from=home, while a lone "id" adds nothing.
     */
    public static Intent createIntent(String className, String... params){
        Intent intent = createIntent(className);
        if(params != null && params.length%2 == 0){
            for(int i=0;i<params.length;i+=2){
                intent.putExtra(params[i], params[i+1]);
            }
        }
        return intent;
    }

    public static Intent createIntentForUri(HashMap<String, String> map){
        return createIntentForUri(map, App.getInstance());
    }

    /**
     * Every map entry, type included, becomes a String extra. An unregistered type falls back to
     * MainActivity without the CLEAR_TOP flag that the String overload adds.
     */
    public static Intent createIntentForUri(HashMap<String, String> map, Context context){
        Intent intent = new Intent();
        String className = getClass(map.get(URI_TYPE));
        if(!TextUtils.isEmpty(className)){
            intent.setClassName(context, className);
        }else{
            intent.setClassName(context, JumpConstant.MainActivity);
        }

        Iterator<String> iterator = map.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            intent.putExtra(key, map.get(key));
        }


        return intent;
    }

    public static Intent createIntentForUri(String uri){
        Intent intent = new Intent();
        HashMap<String, String> map = parseUri(uri);
        String className = getClass(map.get(URI_TYPE));
        if(!TextUtils.isEmpty(className)){
            intent.setClassName(App.getInstance(), className);
        }else{
            intent.setClassName(App.getInstance(), JumpConstant.MainActivity);
            // With CLEAR_TOP, a MainActivity already in the task comes forward and the activities
            // above it are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Iterator<String> iterator = map.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            intent.putExtra(key, map.get(key));
        }


        return intent;
    }

    /**
     * Returns an empty string for an empty uri, but null when the type is missing or unregistered.
     */
    public static String getClassName(String uri){
        if(TextUtils.isEmpty(uri))return "";
        HashMap<String, String> map = parseUri(uri);
        return getClass(map.get(URI_TYPE));
    }

    /**
     * The type key is always present in the result, with a null value when the query lacks it.
     */
    public static HashMap parseUri(String uri){
        HashMap<String, String> params = new HashMap<>();
        Uri parseUri = Uri.parse(uri);

        String type = parseUri.getQueryParameter(URI_TYPE);
        params.put(URI_TYPE, type);

        String contentString = null;
        try{
            int index = uri.indexOf(URI_CONTENT);
            if(index > -1){
                contentString = uri.substring(index+URI_CONTENT.length()+1);
            }
            if(!TextUtils.isEmpty(contentString)){
                JSONObject jsonObject = new JSONObject(contentString);
                Iterator<String> iterator = jsonObject.keys();

                while(iterator.hasNext()){
                    String key = iterator.next();
                    // optString turns numbers and nested objects into their string form, so every
                    // extra is a String.
                    params.put(key, jsonObject.optString(key));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // When the JSON does not parse, the raw text is kept under the content key instead.
            if(!TextUtils.isEmpty(contentString)){
                params.put(URI_CONTENT, contentString);
            }
        }
        
        return params;
    }
}
