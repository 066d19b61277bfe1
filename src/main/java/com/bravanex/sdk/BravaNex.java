/*
 * Starts the SDK and opens its list-ad screen through static calls. init checks that an asset can
 * be opened and read and has ApkHelper load its state. It then requires both URLs that ApkHelper
 * reports to be non-empty before it sets the flags and starts a StartupThread and a ConfigThread.
 * showListAd needs the ready flag from init and launches BravaNexActivity. release resets only
 * initialized, so a later init repeats every check and starts new threads.
 */
package com.bravanex.sdk;

import android.content.Context;
import android.content.Intent;

import com.bravanex.sdk.activity.BravaNexActivity;

import java.io.InputStream;

/**
 * 入口类
 */
public final class BravaNex {

    /**
     * Set by init after all checks pass and read by showListAd; no code in this class sets it back
     * to false.
     */
    private static volatile boolean ready = false;
    /**
     * Guards init; release sets it back to false.
     */
    private static volatile boolean initialized = false;

    /**
     * Package-private and set only by initiativeGuide; no code in this class reads it.
     */
    static volatile boolean guideInitiated = false;

    /**
     * 初始化
     */
    public static void init(Context context) {
        // Only the first call that passes the checks below runs this block to its end; both flags
        // are set after those checks, so a failed call can be retried.
        if (!initialized) {
            try {
                // The asset's contents are discarded and the read count is not checked, so this
                // only proves the asset opens. A missing asset or any other exception becomes the
                // RuntimeException below.
                InputStream in = context.getAssets().open(decode(BravaNex.seed + 2, 9, -29471));
                in.read(new byte[8]);
                in.close();
            } catch (Exception e) {
                throw new RuntimeException(decode(40, 29, 0));
            }
            // ApkHelper must be initialised before getFirstUrl and getSecondUrl are read.
            ApkHelper.init(context);
            if (StringUtil.isEmpty(ApkHelper.getFirstUrl())) {
                throw new RuntimeException(decode(121, BravaNex.seed & 0xbf, -29437));
            }
            if (StringUtil.isEmpty(ApkHelper.getSecondUrl())) {
                throw new RuntimeException(decode(-1, 38, -29437));
            }
            // Both flags are set only after every check has passed, so a call that throws leaves
            // them false.
            initialized = true;
            ready = true;
            // Both threads receive the caller's context and run alongside the caller, so init
            // returns without waiting for them.
            new StartupThread(context).start();
            new ConfigThread(context).start();
        }
    }

    /**
     * Called by BravaNexCustom.init just before it calls init.
     */
    static void initiativeGuide() {
        guideInitiated = true;
    }

    /**
     * 释放资源
     */
    public static void release(Context context) {
        // ready stays true after this, so showListAd does not throw after release.
        initialized = false;
        SdkManager.shutdown();
        ApkHelper.release(context);
    }

    /**
     * 展示列表广告
     */
    public static void showListAd(Context context) {
        // Throws unless an earlier init reached its end.
        if (!ready) {
            throw new RuntimeException(decode(-encodedStrings[2], 28, 9754));
        }

        Intent intent = new Intent();
        intent.putExtra(decode(encodedStrings[0], 0, -29488), decode(115, 0, -29480));
        intent.setClass(context, BravaNexActivity.class);
        context.startActivity(intent);
    }

    /**
     * Each decode call reads a run of entries from this table, starting five places after its
     * offset argument.
     */
    private static final short[] encodedStrings = { 118,-62,-72,-10,-1157,-1102,-1126,-1109,-1106,-1107,-1089,-1132,-1125,-1107,-1109,-1111,-1126,-1113,-1042,-1186,-1101,-1111,-26995,4665,-911,-7509,-11899,3463,31443,-1124,-1112,-1109,-1103,-1117,-1125,-1092,-1125,-1129,-1084,-1117,-1105,-1125,-1112,-1103,-1119,6748,1201,4665,19068,-1177,-1124,-1112,-1109,-1103,-1117,-1125,-1092,-1125,-1048,-1166,-1109,-1131,-1030,-28887,320,-653,-7816,10470,19831,-1130,-1112,-1098,-1127,-1111,-31443,4929,3314,107,-10813,12759,-3078,605,-5883,-2932,26682,-1156,-1112,-1109,-1071,-1149,-1125,-1092,-1125,-1105,-1055,-1171,-1117,-1107,-1123,-1036,-1171,-1124,-1111,-1118,-1097,-1131,-1108,-1037,-1124,-1112,-1109,-1103,-1117,-1125,-1092,-1125,-1048,-1166,-1109,-1131,-1109,-1122,-1113,-1117,-1103,-1101,-1157,-1102,-1126,-1109,-1106,-1107,-1089,-1132,-1125,-1107,-1109,-1111,-1126,-1113,-1042,-1186,-1101,-1111,-26995,4665,-911,-7509,-11899,3463,31443,-1124,-1112,-1109,-1103,-1117,-1125,-1092,-1125,-1129,-1082,-1127,-1112,-1107,-1106,-1132};
    private static int seed = 101;

    /**
     * Builds length + 4 chars. The first char is -29372 - base, and each later char is the
     * previous value minus the next table entry minus 1112. The table is read from offset + 5
     * onward. For example, decode(40, 29, 0) gives 33 chars: the first is -29372 wrapped to a
     * char, and it reads entries 45 to 76. The null branch cannot run, because the table is a
     * final, non-null array.
     */
    private static String decode(int offset, int length, int base) {
        int _pos = offset + 4;
        int _index = 0;
        int _part = -29372 - base;
        short[] _data = BravaNex.encodedStrings;
        int _size = length + 4;
        char[] _resultChars = new char[_size];
        if (_data == null) {
            _part = _part - _pos - 1112;
        }
        while (true) {
            _resultChars[_index] = (char) _part;
            if (++_index == _size) {
                return new String(_resultChars);
            }
            _pos++;
            _part = _part - _data[_pos] - 1112;
        }
    }
}
