/*
 * Builds and starts HeraldSunActivity under Robolectric, then prints the URL its WebView last
 * loaded. It asserts nothing, so it passes whichever page loads.
 */
package com.prinelor.heraldsun;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The activity's host here: starts HeraldSunActivity and prints the page its WebView loaded.
@RunWith(RobolectricTestRunner.class)
public class StartHeraldSun {
    @Test
    public void start() {
        HeraldSunActivity activity = Robolectric.buildActivity(HeraldSunActivity.class).setup().get();
        System.out.println(shadowOf(activity._web).getLastLoadedUrl());
    }
}
