/*
 * Builds asset paths for bundled fonts under "font/" and loads them as Typeface objects from the
 * app's assets. The selected path lives in the static chosenFont, so every FontManager instance
 * reads and changes the same value, while getTypeface loads whatever path it is given.
 */
package com.quadefen.ximaindustryapp.utilities;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
    public static final String ROOT = "font/";
    public static String IRANSANS = ROOT + "IranSans.ttf",
                         ROBOTO = ROOT + "BebasNeue-Regular.ttf",
                         BYEKAN = ROOT + "BYekan.ttf",
                         BNAZANIN = ROOT + "BNazanin.ttf";

    public static String chosenFont = IRANSANS;

//    Constructor
    public FontManager(){

    }

//    set selected font by user
    public void setChosenFont(String font_name){
        // Only the names "ROBOTO" and "IRANSANS" change the selection; any other name, such as
        // "BYEKAN", leaves chosenFont as it was, and a null name throws NullPointerException.
        if (font_name.equals("ROBOTO"))
            chosenFont = ROBOTO;
        else if (font_name.equals("IRANSANS"))
            chosenFont = IRANSANS;
    }

//    get user selected font
    public String getChosenFont(){
        return chosenFont;
    }

//   get font from assets
    public static Typeface getTypeface(Context context,String FONT) {
        return Typeface.createFromAsset(context.getAssets(), FONT);
    }
}
