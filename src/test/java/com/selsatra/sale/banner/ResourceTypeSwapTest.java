/*
 * Checks that resource ids still work after the build swaps the attr and anim resource types. Ids
 * held in AttrIds and literal ids in the code must name the banner animations. CountdownSwitcher
 * must install those animations on a TextSwitcher. Theme attributes of AppCompat and Material
 * Components must still resolve and style their widgets. Each test reads resources straight from
 * the Robolectric application or from an activity built with a theme.
 */
package com.selsatra.sale.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The build swaps the types attr and anim after aapt (build-tools/swap_res_types.py): anims at 0x01, attrs still work. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTypeSwapTest {

    @Test
    public void animIdsWrittenInTheCodeAreTheBannerAnims() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // The constant is named for an attr, but it must resolve to an anim entry.
        assertEquals("anim", res.getResourceTypeName(AttrIds.attrStart));
        assertEquals("sale_banner_in", res.getResourceEntryName(AttrIds.attrStart));
        assertEquals("sale_banner_out", res.getResourceEntryName(AttrIds.attrEnd));
        // Loading the literal ids checks that they reach real translate animations, not just some
        // resource.
        assertTrue(AnimationUtils.loadAnimation(context, 0x7F01001D) instanceof TranslateAnimation);
        assertTrue(AnimationUtils.loadAnimation(context, 0x7F010021) instanceof TranslateAnimation);
    }

    @Test
    public void countdownSwitcherGetsTheBannerAnims() {
        TextSwitcher switcher = new TextSwitcher(RuntimeEnvironment.getApplication());
        // The 250L passed here is what the duration assertion below reads back from the in
        // animation.
        new CountdownSwitcher(switcher, 1000L, null, 250L, null);
        assertTrue(switcher.getInAnimation() instanceof TranslateAnimation);
        assertTrue(switcher.getOutAnimation() instanceof TranslateAnimation);
        assertEquals(250L, switcher.getInAnimation().getDuration());
        // After construction the switcher has the two child views it alternates between.
        assertEquals(2, switcher.getChildCount());
    }

    @Test
    public void appCompatAndMaterialThemeAttributesStillResolve() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Sets the theme before setup, so it is in place when the activity is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        AppCompatActivity activity = controller.setup().get();
        TypedValue value = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true));
        // colorPrimary under this theme must equal the AppCompat dark primary color. A swapped
        // attr id would resolve to a different value or fail to resolve.
        assertEquals(ContextCompat.getColor(activity, androidx.appcompat.R.color.primary_material_dark), value.data);
        // The DarkActionBar theme supplies an action bar only if its attributes were read
        // correctly.
        assertNotNull(activity.getSupportActionBar());

        Context material = new ContextThemeWrapper(activity,
                com.google.android.material.R.style.Theme_MaterialComponents_Light);
        assertTrue(material.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true));
        int colorPrimary = value.data;
        // Inflating a Material layout makes the view code read its styled attributes. The button
        // icon, icon gravity and enabled-state background tint (which must equal the theme's
        // colorPrimary) all depend on those ids.
        View bar = LayoutInflater.from(material)
                .inflate(com.google.android.material.R.layout.mtrl_calendar_month_navigation, null);
        MaterialButton next = bar.findViewById(com.google.android.material.R.id.month_navigation_next);
        assertNotNull(next.getIcon());
        MaterialButton toggle = bar.findViewById(com.google.android.material.R.id.month_navigation_fragment_toggle);
        assertEquals(MaterialButton.ICON_GRAVITY_TEXT_END, toggle.getIconGravity());
        assertEquals(colorPrimary, new MaterialButton(material).getBackgroundTintList()
                .getColorForState(new int[] {android.R.attr.state_enabled}, 0));
    }
}
