/*
 * Lists the kinds of signal a scan can report and maps each one to a display color, a label, a
 * priority and two flags. isDetect marks the kinds counted as detections, isService marks BLOCK,
 * ALL and UNKNOWN, and NONE is neither. getCode and getByCode convert to and from the ordinal, so
 * the declaration order is the numeric encoding.
 */
package ru.ixsatia.uavconfdetpojo;

import java.util.HashSet;
import java.util.Set;

public enum SigType {
    NONE, WIFI, DIG, FPV, BLOCK, ALL,WIFINS,UNKNOWN;
     /**
      * Colors are packed 0xAARRGGBB ints with full alpha; NONE and ALL both use this one.
      */
     private final static int defaultColor = 0xff93cddd;
    /**
     * Switching on a null sigType throws NullPointerException; the same holds for the static
     * getViewName.
     */
    public static int getColor(SigType sigType) {
        switch(sigType) {
            case NONE:
                return defaultColor;
            case WIFI:
                return 0xff00b050;
            case DIG:
                return 0xffffc000;
            case FPV:
                return 0xffff0000;
            case BLOCK:
                return 0xffcccccc;
            case ALL:
                return defaultColor;
            case WIFINS:
                return 0xffff00ff;
            case UNKNOWN:
                return 0xFF000000;
            default:
                throw new IncompatibleClassChangeError();
        }
    }
    
    public int getColor() {
        return getColor(this);
    }
    
    public static String getViewName(SigType sigType) {
        switch(sigType) {
            case NONE:
                return "Не детектировать";
            case WIFI:
                return "Wi-Fi STD";
            case DIG:
                return "Цифра";
            case FPV:
                return "FPV";
            case BLOCK:
                return "Блок";
            case ALL:
                return "Любой";
            case WIFINS:
                return "Wi-Fi MOD";
            case UNKNOWN:
                return "Неизвестный";
            default:
                throw new IncompatibleClassChangeError();
        }
    }
    
    public String getViewName() {
        return getViewName(this);
    }
    
    public boolean isService() {
        switch (this) {
            case NONE:
            case WIFI:
            case DIG:
            case FPV:
                return false;
            case BLOCK:
            case ALL:
            case UNKNOWN:
                return true;
            case WIFINS:
                return false;
            default:
                throw new IncompatibleClassChangeError();
        }
    }
    
    public boolean isDetect() {
        switch (this) {
            case NONE:
            case UNKNOWN:
                return false;
            case WIFI:
            case DIG:
            case FPV:
            case WIFINS:
                return true;
            case BLOCK:
            case ALL:
                return false;
            default:
                throw new IncompatibleClassChangeError();
        }
    }
    
    /**
     * Ranks FPV highest at 5, then DIG 4, WIFINS 3, WIFI 2 and BLOCK 1, with NONE, ALL and UNKNOWN
     * all at 0.
     */
    public int getPriority() {
        switch (this) {
            case NONE:
            case ALL:
            case UNKNOWN:
                return 0;
            case BLOCK:
                return 1;
            case WIFI:
                return 2;
            case WIFINS:
                return 3;
            case DIG:
                return 4;
            case FPV:
                return 5;
            default:
                throw new IncompatibleClassChangeError();
        }
    }
    
    /**
     * Builds a new set on each call. For these constants it holds WIFI, DIG, FPV and WIFINS.
     */
    public static Set<SigType> detectTypes() {
        Set<SigType> set = new HashSet<>();
        for (SigType st : values()) {
            if (st.isDetect()) {
                set.add(st);
            }
        }
        return set;
    }
    
    /**
     * Inserting or reordering constants changes every code after that point; as declared, NONE is
     * 0 and UNKNOWN is 7.
     */
    public int getCode() {
        return ordinal();
    }
    
    /**
     * Out-of-range codes map to UNKNOWN, so -1 and 8 both give UNKNOWN, the same as its own code
     * 7.
     */
    public static SigType getByCode(int code) {
        SigType[] sigTypes = SigType.values();
        if(code < 0 || code >= sigTypes.length) {
            return UNKNOWN;
        } else {
            return sigTypes[code];
        }
    }
}
