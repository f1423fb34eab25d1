package com.telrerix.eventsential.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.squareup.picasso.Transformation;

public class RSGaussianBlurTransformation implements Transformation {

    private static final String TAG = "GausBlurTrans";
    private Context mContext;
    private int mRadius;

    public RSGaussianBlurTransformation(Context context, int radius) {
        mContext = context;
        mRadius = radius;
    }

    @TargetApi(17)
    @Override
    public Bitmap transform(Bitmap bitmap) {
        // The blur intrinsic is only available on API 17 and above.
        if (Build.VERSION.SDK_INT < 17) {
            return bitmap;
        }
        try {
            //Create renderscript
            RenderScript rs = RenderScript.create(mContext);
            //Create allocation from Bitmap
            Allocation allocation =
                    Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            //Create allocation with the same type
            Allocation blurredAllocation =
                    Allocation.createTyped(rs, allocation.getType());
            //Create script
            ScriptIntrinsicBlur blurrScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            //Set blur radius
            blurrScript.setRadius(mRadius);
            //Start script
            blurrScript.setInput(allocation);
            blurrScript.forEach(blurredAllocation);

            //Copy script result into bitmap
            blurredAllocation.copyTo(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while performing gaussian blur transformation: " + e.getMessage());
        }
        return bitmap;
    }

    @Override
    public String key() {
        return RSGaussianBlurTransformation.class.getCanonicalName() + "-" + mRadius;
    }

}
