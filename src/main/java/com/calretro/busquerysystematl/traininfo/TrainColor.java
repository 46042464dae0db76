package com.calretro.busquerysystematl.traininfo;

import android.graphics.Color;

public class TrainColor {
    /**
     * Maps a train class name to a text colour by substring, and the first match wins. "3000" is
     * tested before the other keywords. Any name containing "電" gets blue, and names that match
     * nothing get black. str must not be null.
     */
    public static int getTrainColor(String str){
           if(str.contains("3000"))
               return Color.parseColor("#800080");
           else if(str.contains("ChuKuang") || str.contains("莒光"))   //莒光
               return Color.parseColor("#FFA700");
           else if(str.contains("TzeChiang") || str.contains("自強"))  //自強
               return Color.parseColor("#ff4500");
           else if(str.contains("Taroko") || str.contains("太魯閣"))
               return Color.parseColor("#ff7a00");
           else if(str.contains("Puyuma") || str.contains("普悠"))
               return Color.parseColor("#ff0000");
           else if(str.contains("Local") || str.contains("區間快") || str.contains("區間") || str.contains("電"))
               return Color.parseColor("#0000ff");
           else
               return Color.parseColor("#000000");
       }
}
