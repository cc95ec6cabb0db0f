package com.admixer.common.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.WindowManager;

/**
 * Display Size를 조회하는 유틸리티 클래스입니다.
 */
public class DisplayUtils {

    /**
     * <pre>
     * 화면의 Width를 조회합니다.
     * </pre>
     *
     * @param context 현재 Context
     * @return 스크린 Display Width
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        return getScreenWidth(context, false);
    }

    /**
     * <pre>
     * 화면의 Width를 조회합니다.
     * </pre>
     *
     * @param context        현재 Context
     * @param alwaysPortrait 세로가 기준이 될경우 true, Device의 Portrait/Landcape 모드에 따라 값이 변동될 경우 false
     * @return 스크린 Display Width
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context, boolean alwaysPortrait) {
        // Reads the default display on every call, so the result follows the current rotation
        // unless alwaysPortrait is set.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int displayWidth = display.getWidth();

        // In portrait terms the width is the shorter side, so a 1920x1080 landscape reading
        // returns 1080.
        if (alwaysPortrait) {
            int displayHeight = display.getHeight();
            return displayWidth > displayHeight ? displayHeight : displayWidth;
        }

        return displayWidth;
    }

    /**
     * <pre>
     * 화면의 Height를 조회합니다.
     * </pre>
     *
     * @param context 현재 Context
     * @return 스크린 Display Height
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        return getScreenHeight(context, false);
    }

    /**
     * <pre>
     * 화면의 Height를 조회합니다.
     * </pre>
     *
     * @param context        현재 Context
     * @param alwaysPortrait 세로가 기준이 될경우 true, Device의 Portrait/Landcape 모드에 따라 값이 변동될 경우 false
     * @return 스크린 Display Height
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context, boolean alwaysPortrait) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int displayHeight = display.getHeight();

        if (alwaysPortrait) {
            int displayWidth = display.getWidth();

            // In portrait terms the height is the longer side, so the same 1920x1080 reading
            // returns 1920.
            return displayHeight < displayWidth ? displayWidth : displayHeight;
        }

        return displayHeight;
    }

    /**
     * <pre>
     * 컬러의 밝기 조정하는 메소드 입니다.
     * </pre>
     *
     * @param color  색상 값
     * @param amount 조정 비율(float: 0 ~ 1)
     * @return HSV 방식으로 조정된 color 값
     */
    public static int adjustColorValue(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value (brightness) channel is scaled; hue and saturation are kept. Amounts
        // above 1 brighten, for example 0.6 * 1.5 = 0.9.
        hsv[2] *= amount;

        // The value channel has to stay within 0..1, so 0.8 * 1.5 = 1.2 is clamped to 1.
        if (hsv[2] > 1) hsv[2] = 1;

        return Color.HSVToColor(hsv);
    }

    /**
     * <pre>
     * luminance 색상의 밝기 정도
     * r*0.3 + g*0.59 + b*0.11
     * </pre>
     *
     * @param color 색상 RGB Color
     * @return float
     */
    public static float getLuminance(int color) {
        // Each channel is scaled to 0..1 first, so the result is also 0..1. Pure white gives 0.3 +
        // 0.59 + 0.11 = 1.0.
        return (float) (Color.red(color) / 255.0 * 0.3 + Color.green(color) / 255.0 * 0.59 + Color.blue(color) / 255.0 * 0.11);
    }

    /**
     * <pre>
     * px 를 실제 밀도화 픽셀(dp) 변경합니다.
     * </pre>
     *
     * @param context 현재 Context 객체
     * @param pxValue 변경할 현재 PX 값
     * @return float dp 값
     */
    public static float pxToDp(Context context, int pxValue) {
        return pxValue / context.getResources().getDisplayMetrics().density;
    }

    /**
     * <pre>
     * dp 를 실제 밀도화 픽셀(px) 변경합니다.
     * </pre>
     *
     * @param context 현재 Context 객체
     * @param dpValue 변경할 현재 DP 값
     * @return int px 값
     */
    public static int dpToPx(Context context, float dpValue) {
        // The cast truncates toward zero: 10.5dp at density 1.5 is 15.75, which returns 15.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density);
    }

}
