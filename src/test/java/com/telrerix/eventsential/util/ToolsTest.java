/*
 * Checks the ColorStateList that Tools builds from a branding colour: enabled and pressed gives
 * Tools.getDarkenedColor of that colour, enabled alone gives the colour itself, and a state set
 * with neither gives Color.LTGRAY.
 */
package com.telrerix.eventsential.util;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void aPressedButtonTakesTheDarkenedBrandingColor() {
        int branding = Color.rgb(0, 102, 204);
        ColorStateList tint = Tools.getPressableColorStateList(branding);

        assertEquals(Tools.getDarkenedColor(branding),
                tint.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, 0));
        assertEquals(branding, tint.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
        assertEquals(Color.LTGRAY, tint.getColorForState(new int[0], 0));
    }
}
