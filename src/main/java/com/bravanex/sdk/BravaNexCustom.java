/*
 * Provides the host-facing calls for a guide view and list-ad views, built on BravaNex. init marks
 * the guide as initiated and runs BravaNex.init, and if that throws it clears its own ready flag.
 * Every other call except the shortcut setter and getter throws until init has succeeded.
 * createGuideView and finishGuideView must be called in pairs. The first sets guideShowing and
 * throws if it is already set. The second clears it and, when the view's check box is ticked and a
 * task exists, starts DownloadService. Resource names, service names and messages are produced by
 * the local decode.
 */
package com.bravanex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bravanex.sdk.service.DownloadService;

/**
 * 入口类
 */
public final class BravaNexCustom {

    /**
     * Set before BravaNex.init runs and cleared again if that call throws.
     */
    private static volatile boolean ready = false;
    /**
     * Permits one open guide view at a time; createGuideView sets it and finishGuideView clears
     * it.
     */
    private static volatile boolean guideShowing = false;
    /**
     * Defaults to true; this class only stores and returns it.
     */
    private static volatile boolean installShortcutEnabled = true;

    /**
     * 初始化
     */
    public static void init(Context context) {
        // guideInitiated is set before BravaNex.init runs; if BravaNex.init already ran, that
        // inner call does nothing.
        if (!ready) {
            ready = true;
            BravaNex.initiativeGuide();
            try {
                BravaNex.init(context);
            } catch (RuntimeException e) {
                // Clearing the flag before rethrowing lets a later init call retry.
                ready = false;
                throw e;
            }
        }
    }

    /**
     * 是否展示Guide。此方法根据getTaskInfo与getTaskInfo().image进行判断。
     *
     * @throws RuntimeException 没有调用init(Context)方法前
     */
    public static boolean isGuideShow() {
        if (!ready) {
            throw new RuntimeException(decode(31, 26311, encodedStrings[0]));
        }
        // Returns false when a guide view is already open, when ApkHelper reports not installed,
        // or when there is no task or the task has no image. The checks stop at the first one that
        // fails.
        return !guideShowing && ApkHelper.isInstalled() && ApkHelper.getTaskInfo() != null && ApkHelper.getTaskInfo().image != null;
    }

    /**
     * 设置是否创建快捷方式。默认情况下允许创建快捷方式。
     */
    public static void setCreateInstallShortcut(boolean enable) {
        installShortcutEnabled = enable;
    }

    /**
     * 获取是否开启创建快捷方式
     */
    public static boolean createInstallShortcut() {
        return installShortcutEnabled;
    }

    /**
     * 获取指引界面
     *
     * @param context 上下文
     * @return 指引界面
     * @throws RuntimeException       没有调用init(Context)方法前， 当同一个时间点展示指引界面，而上次指引界面没有关闭
     */
    public static View createGuideView(Context context) {
        if (!ready) {
            throw new RuntimeException(decode(31, 26311, encodedStrings[0]));
        }

        // A second create call without a finishGuideView in between throws here.
        if (guideShowing) {
            throw new RuntimeException(decode(seed & 0x173, 24418, 0));
        }

        // The flag is set before inflation. If a lookup or inflate below throws, the flag stays
        // set and later creates throw until finishGuideView is called.
        guideShowing = true;

        Resources res = context.getResources();
        // getIdentifier returns 0 when the name is not found, and inflate then fails.
        int layoutId = res.getIdentifier(decode(seed & 0x17, 0, 33), decode(26, seed & 0x39, (seed & 0x39) | 38), context.getPackageName());
        int imageId = res.getIdentifier(decode(156, 0, 32), decode(0, 6, seed >>> 2), context.getPackageName());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(decode(seed & 0x3be, seed & 0x39, 38));
        View view = inflater.inflate(layoutId, null);
        // The guide image is loaded by a GuideImageLoader that is started here rather than run
        // inline.
        setGuideImg(context, (ImageView) view.findViewById(imageId));
        return view;
    }

    /**
     * 获取指引界面
     *
     * @param context 上下文
     * @param height  CheckBox的高度，单位dp
     * @return 指引界面
     * @throws RuntimeException       没有调用init(Context)方法前， 当同一个时间点展示指引界面，而上次指引界面没有关闭
     */
    public static View createGuideView(Context context, int height) {
        if (!ready) {
            throw new RuntimeException(decode(31, 26311, encodedStrings[0]));
        }

        if (guideShowing) {
            throw new RuntimeException(decode(seed & 0x173, 24418, 0));
        }

        guideShowing = true;

        Resources res = context.getResources();
        int layoutId = res.getIdentifier(decode(seed & 0x17, 0, 33), decode(26, seed & 0x39, (seed & 0x39) | 38), context.getPackageName());
        int imageId = res.getIdentifier(decode(156, 0, 32), decode(0, 6, seed >>> 2), context.getPackageName());
        int checkId = res.getIdentifier(decode(119, 0, 29), decode(0, 6, seed >>> 2), context.getPackageName());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(decode(seed & 0x3be, seed & 0x39, 38));

        View view = inflater.inflate(layoutId, null);

        ImageView image = (ImageView) view.findViewById(imageId);
        CheckBox check = (CheckBox) view.findViewById(checkId);

        // Converts dp to px with rounding. For example, a height of 24 at density 2.0 gives 48.5,
        // which becomes 48.
        int checkHeight = (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
        Drawable drawable = DrawableLoader.load(context);

        int drawableHeight = drawable.getIntrinsicHeight();
        int leftPadding = check.getPaddingLeft();

        // The scale starts at 1.0 and is overwritten below once the target height is known.
        ScaledDrawable checkDrawable = new ScaledDrawable(drawable, 1.0f);
        check.setButtonDrawable(checkDrawable);

        // Float division: a 32 px drawable and a 48 px target give 1.5. An intrinsic height of 0
        // gives Infinity, and -1 gives a negative scale.
        float scale = (float) checkHeight / drawableHeight;
        checkDrawable.scaleX = scale;
        checkDrawable.scaleY = scale;

        // Scales the left padding by the same factor (10 becomes 15 at 1.5) and sets the other
        // three paddings to 0.
        check.setPadding((int) (leftPadding * scale), 0, 0, 0);
        check.setHeight(checkHeight);

        setGuideImg(context, image);

        return view;
    }

    /**
     * 处理指引界面回掉 当在关闭指引界面之后，该方法必须调用
     *
     * @param view 指引界面
     * @throws RuntimeException 没有调用init(Context)方法前
     */
    public static void finishGuideView(View view) {
        if (!ready) {
            throw new RuntimeException(decode(31, 26311, encodedStrings[0]));
        }

        // Cleared before the null check, so passing null still frees the guide slot.
        guideShowing = false;

        if (view == null) {
            return;
        }

        Context context = view.getContext();
        Resources res = context.getResources();
        int checkId = res.getIdentifier(decode(119, 0, 29), decode(0, 6, seed >>> 2), context.getPackageName());
        CheckBox check = (CheckBox) view.findViewById(checkId);
        TaskInfo task = ApkHelper.getTaskInfo();
        if (check.isChecked() && task != null) {
            Intent intent = new Intent(context, DownloadService.class);
            // The action is ACTION_PREFIX followed by the task data's toString form.
            intent.setAction(Actions.ACTION_PREFIX + task.data.toString());
            context.startService(intent);
        }
    }

    /**
     * 获取列表广告窗口
     *
     * @param context 上下文
     * @return 列表广告窗口
     * @throws RuntimeException  没有调用init(Context)方法前
     */
    public static View createListAdView(Context context) {
        if (!ready) {
            throw new RuntimeException(decode(31, 26311, encodedStrings[0]));
        }
        // seed is always 207, so seed & 1 is 1 and the key is decode(1, 9, 46), a 7-char string.
        return new ListAdView(context, decode(seed & 1, 8 | (seed & 1), 46));
    }

    /**
     * 获取列表广告窗口
     *
     * @param context       上下文
     * @return 列表广告窗口
     * @throws RuntimeException  没有调用init(Context)方法前
     */
    public static View createListAdView(Context context, int specifiedSize, int maxDepth) {
        if (!ready) {
            throw new RuntimeException(decode(31, 26311, encodedStrings[0]));
        }
        return new ListAdView(context, decode(seed & 1, 8 | (seed & 1), 46), specifiedSize, maxDepth);
    }

    /**
     * 处理列表广告回调
     * 当在关闭列表广告窗口之后，该方法必须调用
     *
     * @param view 列表广告窗口
     * @throws RuntimeException 没有调用init(Context)方法前
     */
    public static void finishListAdView(View view) {
        if (!ready) {
            throw new RuntimeException(decode(31, 26311, encodedStrings[0]));
        }
        if (view == null) {
            return;
        }
        // Views that are not ListAdView are ignored. release is static, so it acts on ListAdView's
        // shared state rather than on the view passed in, and any exception it throws is
        // swallowed.
        if (!(view instanceof ListAdView)) {
            return;
        }
        try {
            ListAdView.release();
        } catch (Exception ignored) {

        }
    }

    private static void setGuideImg(Context context, ImageView image) {
        // Each call starts a new loader for the given ImageView.
        new GuideImageLoader(context, image).start();
    }

    private static final short[] encodedStrings = { 16,-105,-72,52,-1233,-1231,-1218,-1227,-1299,-1176,-1225,-1216,-1228,-1231,-1237,-1223,-1215,-1248,-1215,-1243,-1220,-1214,-1240,-1233,-1227,-1234,-1205,-1241,-1232,-1210,-1239,-1204,-1238,-1222,-1229,-2447,8473,-15099,738,-2945,3543,592,-29022,-1184,-1228,-1231,-1269,-1191,-1215,-1248,-1215,-1271,-1178,-1230,-1227,-1233,-1230,-1291,-1169,-1223,-1233,-1217,-1304,-1169,-1216,-1229,-1222,-1243,-1209,-1232,-1303,13290,-19455,3155,8473,29483,-1184,-1228,-1231,-1269,-1191,-1215,-1248,-1215,-1271,-1178,-1230,-1227,-1233,-1230,-1291,-1172,-1225,-1223,-1233,-1218,-1239,-1261,-1182,-1240,-1233,-1227,-1243,-1209,-1232,-1210,-1307,-1182,-1209,-1232,-1210,-1306,-29483,-12632,-27043,-1214,-1240,-1233,-1227,-1243,-1209,-1232,-1210,-1216,-1228,-1231,-1237,-1223,-1215,-1248,-1215,-1243,-1220,-1214,-1240,-1233,-1227,-1234,-1224,-1223,-1231,-1230,-1220,-1237,-1215,-1219,-1239,-1204,-1238,-1222,-1229,-1249,-1218,-1223,-1236,-1222,-1239,-1209,-1243,-1215,-1216,-1228,-1231,-1237,-1223,-1215,-1248,-1215,-1243,-1220,-1214,-1240,-1233,-1227,-1234,-1218,-1224,-1240,-1222,-1230};

    /**
     * Builds 53 - lengthKey chars. The first char is base + 99, and each later char adds the next
     * table entry plus 1228, with the table read from offset + 4. For example, decode(31, 26311,
     * 16), where 16 is encodedStrings[0], gives 37 chars: the first is 26410, and it reads entries
     * 35 to 70. The null branch cannot run.
     */
    private static String decode(int offset, int base, int lengthKey) {
        int _index = 0;
        int _pos = offset + 4;
        short[] _data = BravaNexCustom.encodedStrings;
        int _size = 53 - lengthKey;
        int _part = base + 99;
        char[] _resultChars = new char[_size];
        int _last = _size - 1;
        if (_data == null) {
            _part = _pos + _part + 1228;
            _pos++;
        }
        while (true) {
            _resultChars[_index] = (char) _part;
            if (_index == _last) {
                return new String(_resultChars);
            }
            _index++;
            _part = _data[_pos] + _part + 1228;
            _pos++;
        }
    }

    /**
     * Never reassigned, so every mask of seed in this class gives a fixed number.
     */
    private static int seed = 207;
}
