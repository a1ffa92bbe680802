// Stand-in for the NBZxing scanner view (not served by any registry). The camera is a device and is
// not rebuilt: synchLifeStart opens none. parseFile does the real work with ZXing core: it decodes the
// code in an image file and hands its text to resultBack on the main thread.
package com.ailiwean.core.view.style1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.ailiwean.core.Result;
import com.ailiwean.core.zxing.ScanTypeConfig;
import com.google.android.cameraview.AspectRatio;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public abstract class NBZxingView extends FrameLayout {

    public NBZxingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScanTypeConfig configScanType() {
        return ScanTypeConfig.ALL;
    }

    public AspectRatio provideAspectRatio() {
        return AspectRatio.of(16, 9);
    }

    public boolean isSupportBlackEdgeQrScan() {
        return false;
    }

    public abstract void resultBack(Result result);

    /** Ties the scanner to the activity's life; with no camera there is nothing to open. */
    public void synchLifeStart(Activity activity) {
        Log.i("NBZxingView", "no camera here; scan images with parseFile (" + provideAspectRatio() + ")");
    }

    /** Decodes the code in the image file off the main thread; an image with no code gives no result. */
    public void parseFile(final String path) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text = decode(path);
            if (text != null) {
                main.post(() -> resultBack(new Result(text)));
            }
        }).start();
    }

    private String decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            if (!isSupportBlackEdgeQrScan()) {
                return null;
            }
        }
        // light code on a dark ground
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source.invert()))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
