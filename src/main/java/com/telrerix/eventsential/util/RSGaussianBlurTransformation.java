/*
 * Blurs a Picasso image in place with the RenderScript blur intrinsic. transform copies the bitmap
 * into one allocation, blurs it into a second allocation of the same type, copies that back over
 * the bitmap, and then frees every RenderScript object. key includes the radius so that Picasso
 * caches each radius separately.
 */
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
    /**
     * Passed to setRadius, which accepts values above 0 up to 25; any other value throws there,
     * and the catch leaves the bitmap unblurred.
     */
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
        RenderScript rs = null;
        Allocation allocation = null;
        Allocation blurredAllocation = null;
        ScriptIntrinsicBlur blurrScript = null;
        try {
            //Create renderscript
            rs = RenderScript.create(mContext);
            //Create allocation from Bitmap
            allocation =
                    Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            //Create allocation with the same type
            blurredAllocation =
                    Allocation.createTyped(rs, allocation.getType());
            //Create script
            blurrScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            //Set blur radius
            blurrScript.setRadius(mRadius);
            //Start script
            blurrScript.setInput(allocation);
            // The U8_4 element expects four 8-bit channels per pixel, so a bitmap in another
            // config fails during this setup and is caught below.
            blurrScript.forEach(blurredAllocation);

            //Copy script result into bitmap
            blurredAllocation.copyTo(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while performing gaussian blur transformation: " + e.getMessage());
        } finally {
            if (blurrScript != null) {
                blurrScript.destroy();
            }
            if (blurredAllocation != null) {
                blurredAllocation.destroy();
            }
            if (allocation != null) {
                allocation.destroy();
            }
            // Destroyed last because the script and both allocations were created from it.
            if (rs != null) {
                rs.destroy();
            }
        }
        return bitmap;
    }

    @Override
    public String key() {
        // Example: radius 10 gives the canonical class name followed by "-10".
        return RSGaussianBlurTransformation.class.getCanonicalName() + "-" + mRadius;
    }

}
