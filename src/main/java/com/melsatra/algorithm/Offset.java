/*
 * Static bridge to native routines from four libraries. getOffsetLenParam turns an offset string
 * and target image sizes into an OffsetLenParam array, and the other three methods take offset
 * strings and return a string from native code. ConverType groups integer codes named for
 * conversions, of the kind convertOffset takes as convertType.
 */
package com.melsatra.algorithm;

public class Offset
{
    
   static
    {
        // These loads run once when the class initializes and do not go through
        // GyroStabilizer.NativeLibsLoader; c++_shared comes first so the later libraries find the
        // shared C++ runtime already loaded.
        System.loadLibrary("c++_shared");
        System.loadLibrary("apeg");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("arblender");
    }
    
    public static OffsetLenParam[] getOffsetLenParam(String offset, int[] dstImageWidths,
            int[] dstImageHeights)
    {
        return nativeGetOffsetLenParam(offset, dstImageWidths, dstImageHeights);
    }
    
    public static String normal2One120fps(String offset)
    {
        return nativeNormal2One120fps(offset);
    }
    
    public static String convertOffset(int convertType, String offset)
    {
        return nativeConvertOffset(convertType, offset);
    }
    
    /**
     * Both arrays are forwarded unchecked, and the native parameter that receives imageUrls is
     * named ids.
     */
    public static String compareOffset(String[] offsets, String[] imageUrls)
    {
        return nativeCompareOffset(offsets, imageUrls);
    }
    
    public static class ConverType
    {
        // 120帧变为 normal 
        public static final int ONE_120FPS_2_NORMAL = 1;
        // normal 变为 120帧
        public static final int ONE_NORMAL_2_120FPS = 0;
        
        public static final int ONE_BGR_2_RAW = 2;
        // raw 转为bgr
        public static final int ONE_RAW_2_BGR = 3;
        
        public static final int ONE_2_WATERPROOF = 4;
        
        public static final int ONEX_2_WATERPROOF = 5;
        
        public static final int ONEX_2_DIVING_WATER = 6;
        
        public static final int ONEX_2_DIVING_AIR = 7;
        
        public static final int ONEX_1520_1504 = 8;
        
        public static final int ONEX_1504_1520 = 9;
        
        public static final int ONEX_3040_2880 = 10;
        
        public static final int ONEX_2880_3040 = 11;
        
        public static final int ONEX_BGR_2_RAW = 12;
        
        public static final int ONEX_RAW_2_BGR = 13;
        
        public static final int NANOS_BGR_2_RAW = 14;
        // raw 转为bgr
        public static final int NANOS_RAW_2_BGR = 15;


    }
    
    /**
     * Instances reach Java only as elements of the array nativeGetOffsetLenParam returns, since no
     * Java code here constructs or fills them.
     */
    public static class OffsetLenParam
    {
        public double cx;
        
        public double cy;
        
        public double fx;
        
        public double fy;
        
        public double k1;
        
        public double k2;
        
        public double k3;
    }
    
    private static native OffsetLenParam[] nativeGetOffsetLenParam(String offsetPath,
            int[] dstImageWidths, int[] dstImageHeights);
    
    /**
     * These native entry points are public, so callers can reach them directly as well as through
     * the wrappers above, which only forward their arguments.
     */
    public static native String nativeNormal2One120fps(String offset);
    
    public static native String nativeConvertOffset(int convertType, String offset);
    
   public static native String nativeCompareOffset(String[] offsets, String[] ids);
    


}
