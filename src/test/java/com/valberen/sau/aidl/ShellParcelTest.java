/*
 * Round-trips one DataresUpdateInfo through a Parcel. Every field gets a distinct value, is
 * written, the position is rewound to zero, and the object is read back through CREATOR, so two
 * fields swapped between the write order and the read order show up as a mismatch.
 */
package com.valberen.sau.aidl;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellParcelTest {

    /** A binder client reads DataresUpdateInfo back through CREATOR in the order it was written. */
    @Test
    public void dataresUpdateInfoCrossesAParcel() {
        DataresUpdateInfo info = new DataresUpdateInfo();
        info.busCode = "res_a";
        info.currentVersion = 3;
        info.versionCode = 5;
        info.currentSize = 100L;
        info.totalSize = 400L;
        info.downloadSpeed = 7L;
        info.downloadStatus = 2;
        info.flag = 8;
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Without rewinding, createFromParcel would start reading at the end of the written data.
        parcel.setDataPosition(0);
        DataresUpdateInfo read = DataresUpdateInfo.CREATOR.createFromParcel(parcel);
        // Recycled once reading is done; the asserts check only the fields already copied into
        // read.
        parcel.recycle();
        assertEquals("res_a", read.busCode);
        assertEquals(3, read.currentVersion);
        assertEquals(5, read.versionCode);
        assertEquals(100L, read.currentSize);
        assertEquals(400L, read.totalSize);
        assertEquals(7L, read.downloadSpeed);
        assertEquals(2, read.downloadStatus);
        assertEquals(8, read.flag);
    }
}
