/*
 * Static helpers for hex dumps, converting between big-endian bytes and 16-bit samples, random
 * strings and numbers, and formatting IP addresses, durations, transfer rates and clock time, plus
 * storage state checks. The constructor throws, so the class is only used through its static
 * methods.
 */
package com.syrerix;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Random;

public class SyrerixUtils {
    private SyrerixUtils() {
        // Throwing here also blocks creating an object through reflection.
        throw new Error("Do not need instantiate!");
    }

    private static final char[] hexCode = "0123456789abcdef".toCharArray();
    /**
     * len works as an end index, not a count: offset 2 and len 4 print only bytes 2 and 3. Null,
     * empty or len past the array end returns an empty string.
     */
    public static String printHexBinary(byte[] data, int offset, int len){
        if (null == data || 0 == data.length || len > data.length) {
            return "";
        }

        StringBuilder builder = new StringBuilder(data.length*2);
        for (int i=offset; i<len; i++) {
            // Masking turns a negative byte into 0..255 before splitting it, so -1 becomes 255 and
            // prints "ff ".
            int b = data[i] & 0xff;
            builder.append(hexCode[b >> 4 & 0xF]);
            builder.append(hexCode[b & 0xF]);
            builder.append(" ");
        }

        return builder.toString();
    }

    public static String printHexBinary(short[] data, int offset, int len){
        if (null == data || 0 == data.length || len > data.length) {
            return "";
        }

        StringBuilder builder = new StringBuilder(data.length);
        for (int i=offset; i<len; i++) {
            builder.append("0x");
            // Each short is widened to int first, so 0x1234 prints as 0x1234 and 5 as 0x5 with no
            // padding, while -1 prints as 0xffffffff.
            builder.append(Integer.toHexString(data[i]));
            builder.append(" ");
        }

        return builder.toString();
    }

    public static short[] toShortArray(byte[] src) {

        // Pairs are read high byte first; an odd trailing byte is dropped, so 5 bytes give 2
        // shorts. A null array throws.
        int count = src.length >> 1;
        short[] dest = new short[count];
        for (int i = 0; i < count; i++) {
            // The high byte keeps its sign so negative samples stay negative; the low byte is
            // masked so its sign bit does not spread: {0x01, 0x02} gives 0x0102.
            dest[i] = (short) (src[i * 2] << 8 | (src[2 * i + 1] & 0xff));
        }
        return dest;
    }

    /**
     * Reverses toShortArray for the first src_len samples, writing the high byte first, so 0x0102
     * becomes {0x01, 0x02}.
     */
    public static byte[] toByteArray(short[] src, int src_len) {

        int count = src_len << 1;
        byte[] dest = new byte[count];
        for (int i = 0; i < src_len; i++) {
            dest[i * 2] = (byte) (src[i] >> 8);
            dest[i * 2 + 1] = (byte) (src[i] >> 0);
        }

        return dest;
    }

    public static String getStringRandom(int length) {
        Random random = new Random();
        //TYPE 生产字符串的方式（char、num）
        String TYPE = "";
        String val = "";
        // Each character is a coin flip between a letter, itself upper or lower case, and a digit;
        // a length of 0 or less returns an empty string.
        for (int i = 0; i < length; i++) {
            TYPE = random.nextInt(2) % 2 == 0 ? "char" : "num";
            //产生字符串
            if (TYPE.equalsIgnoreCase("char")) {
                // 随机选择大写或小写字母
                char temp = random.nextInt(2) % 2 == 0 ? 'A' : 'a';
                val += (char) (temp + random.nextInt(26));
            }else if (TYPE.equalsIgnoreCase("num")) {
                //取值范围在0到9
                val += String.valueOf(random.nextInt(10));
            }
        }
        return val;
    }

    public static boolean isNullOrEmpty(Collection<?> collection){
        if(null == collection || collection.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * 获取0到endNum（不含）的随机数，endNum不大于0时返回0
     */
    public static int getNum(int endNum) {
        if (endNum > 0) {
            Random rand = new Random();
            return rand.nextInt(endNum);
        }
        return 0;
    }

    public static int getNum(int startNum, int endNum) {
        // Result lies in [startNum, endNum); when endNum is not above startNum it returns 0, even
        // if 0 is outside the range. A span wider than Integer.MAX_VALUE overflows to a
        // non-positive bound and nextInt throws.
        if (endNum > startNum) {
            Random rand = new Random();
            return rand.nextInt(endNum - startNum) + startNum;
        }
        return 0;
    }

    public static String intToIp(int i) {
        // The lowest byte becomes the first octet: 0x0100A8C0 gives 192.168.0.1.
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /** 将时长转换为分秒显示 */
    public static String generateTime(long time) {
        // Milliseconds are truncated to whole seconds: 125999 gives 125 s and "02:05", while
        // 6000000 gives 100 minutes and "100:00" with no padding.
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        return minutes > 99
                ? String.format("%d:%02d", minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    /** 格式化速率显示 */
    public static String getFormatSize(int size) {
        String d = "";

        long bytes = size;

        // Integer division truncates, so 1536 gives "1KB/s"; negative sizes and sizes of
        // 1073741824 or more match no branch and return an empty string.
        if (bytes >= 0 && bytes < 1024){
            d = bytes + "B/s";
        }else if (bytes >= 1024 && bytes < 1024 * 1024){
            String v1 = Long.toString(bytes / 1024);
            d = v1+"KB/s";
        }else if (bytes >= 1024*1024 && bytes < 1024*1024*1024){
            String v1 = Long.toString(bytes / 1024 / 1024);
            d = v1+"MB/s";
        }
        return d;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurFormatTime() {
        Date date = new Date(System.currentTimeMillis());
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // output is 24-hour time in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        return format.format(date);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable below but not as writable here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
