/*
 * Checks DataBinderMapperImpl over each layout id in its layoutIds table: a freshly inflated
 * layout yields a binding, the same root carrying another layout's tag is rejected with
 * IllegalArgumentException, and an untagged root throws. An untagged plain View under
 * activity_update gets null instead of an exception.
 */
package com.galbedex.devicehelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's data-binding mapper over the layouts it names. */
@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperTest {
    @Test
    public void everyBoundLayoutCarriesItsTagAndIsBound() {
        // Inflation uses a created MainActivity as context so the layouts resolve against the
        // app's resources.
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        for (int i = 0; i < DataBinderMapperImpl.layoutIds.size(); i++) {
            int layout = DataBinderMapperImpl.layoutIds.keyAt(i);
            View root = LayoutInflater.from(activity).inflate(layout, null);
            assertNotNull(activity.getResources().getResourceEntryName(layout), mapper.getDataBinder(null, root, layout));
            // The tag is what the mapper checks against the layout, so a foreign tag is refused;
            // it is cleared afterwards, and for the untagged case any RuntimeException is
            // accepted.
            root.setTag("layout/other_0");
            assertThrows(IllegalArgumentException.class, () -> mapper.getDataBinder(null, root, layout));
            root.setTag(null);
            assertThrows(RuntimeException.class, () -> mapper.getDataBinder(null, root, layout));
        }
        assertNull(mapper.getDataBinder(null, new View(activity), R.layout.activity_update));
    }
}
