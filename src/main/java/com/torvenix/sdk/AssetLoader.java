/*
 * Builds views and drawables from compiled XML files in a fixed asset directory, using the
 * application context that getInstance stores in a static field. getInstance must run before
 * inflateLayout or loadDrawable, since both read that context. Any failure is logged and returns
 * null instead of throwing.
 */
package com.torvenix.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;

public class AssetLoader {

    private static Context appContext;
    private static AssetLoader instance;
    private static String assetDir = "assets/bmsdk/";

    private AssetLoader() {
    }

    public static AssetLoader getInstance(Context context) {
        // This runs on every call, even after the instance exists, and it keeps the application
        // context rather than the context passed in.
        appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (AssetLoader.class) {
                if (instance == null) {
                    instance = new AssetLoader();
                }
            }
        }
        return instance;
    }

    public static View inflateLayout(String layoutName) {
        AssetManager am = appContext.getResources().getAssets();
        View view = null;
        // The name is appended to assetDir, so "main.xml" opens "assets/bmsdk/main.xml".
        // Try-with-resources closes the parser on both paths.
        try (XmlResourceParser parser = am.openXmlResourceParser(assetDir + layoutName)) {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout params on the XML root are not resolved against any
            // parent.
            view = inflater.inflate(parser, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }

    public static View findViewByTag(View parent, Object tag) {
        return parent.findViewWithTag(tag);
    }

    public static Drawable loadDrawable(String imageName) {
        AssetManager am = appContext.getAssets();
        Drawable dr = null;
        // This catches any Exception, not only IOException, so a malformed drawable also returns
        // null.
        try (XmlResourceParser parser = am.openXmlResourceParser(assetDir + imageName)) {
            Log.i("com.torvenix.bm","正常运行");
            dr = Drawable.createFromXml(appContext.getResources(),parser);

            Log.i("com.torvenix.bm","正常运行1");
        } catch (Exception e) {
            Log.i("com.torvenix.bm","运行异常："+e.getMessage());
            e.printStackTrace();
        }
        return dr;
    }

}
