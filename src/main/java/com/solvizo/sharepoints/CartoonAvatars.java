/*
 * Turns stored avatar values into one of a fixed set of cartoon avatar ids and loads the matching
 * image from the packaged assets. id() normalises a value to an id, including default markers and
 * older preset paths. bitmap() decodes an id into a downsampled Bitmap and keeps decoded images in
 * a shared LRU cache. selected() reuses id() to test a value against an index.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;

final class CartoonAvatars {
    static final String PREFIX = "/assets/avatars/cartoon-v1/";
    /**
     * IDS and NAMES are parallel arrays, so index i in one matches index i in the other; path(i)
     * builds the stored form from IDS.
     */
    static final String[] IDS = {"cat","dog","rabbit","fox","panda","koala","bear","hamster","pig","tiger","lion","monkey","penguin","chick","frog","unicorn","owl","otter","hedgehog","raccoon","mouse","deer","seal","duck"};
    static final String[] NAMES = {"奶糖猫","布丁狗","桃桃兔","橘子狐","团子熊猫","云朵考拉","可可熊","糯米仓鼠","粉桃猪","暖暖虎","太阳狮","栗子猴","豆豆企鹅","蛋黄啾","青柠蛙","星糖独角兽","晚安猫头鹰","软糖水獭","松果刺猬","饼干浣熊","芝士鼠","森森小鹿","奶油海豹","柠檬鸭"};
    /**
     * LruCache's default sizing counts entries, so a maximum of 24 holds one bitmap per id.
     */
    private static final LruCache<String, Bitmap> CACHE=new LruCache<>(24);
    private CartoonAvatars(){}
    static String path(int i){return PREFIX+IDS[i]+".png";}
    static String id(String value){
        // Null, empty and both default markers fall back to "cat".
        if(value==null||value.isEmpty()||"avatar-default".equals(value)||"/assets/avatars/avatar-default.jpg".equals(value))return "cat";
        String[] gradient={"cyan","violet","green","orange","blue","rose"};
        String[] old={"cat","rabbit","frog","fox","panda","pig"};
        // Older gradient presets map by position, so "/assets/avatars/preset-violet" yields
        // "rabbit"; any value that matches nothing returns null.
        for(int i=0;i<6;i++)if(value.equals("/assets/avatars/preset-"+gradient[i]))return old[i];
        for(String id:IDS)if(value.equals(PREFIX+id+".png"))return id;
        return null;
    }
    static boolean selected(String value,int i){return IDS[i].equals(id(value));}
    static Bitmap bitmap(Context context,String id){
        if(id==null)return null;Bitmap cached=CACHE.get(id);if(cached!=null)return cached;
        // Reads from the "cartoon-avatars-v1/" asset folder rather than PREFIX. inSampleSize 2
        // halves both dimensions of the image. A failure returns null and caches nothing, so a
        // later call tries again.
        try(InputStream in=context.getAssets().open("cartoon-avatars-v1/"+id+".png")){BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=2;Bitmap bitmap=BitmapFactory.decodeStream(in,null,options);if(bitmap!=null)CACHE.put(id,bitmap);return bitmap;}catch(Exception error){return null;}
    }
}
