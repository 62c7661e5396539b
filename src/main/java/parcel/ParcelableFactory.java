/*
 * One Creator class for two parcel types, chosen by the kind given at construction: kind 1 builds
 * the haptic config and every other kind builds the resource update info. createFromParcel and
 * newArray switch on the same kind, so one factory always produces a single type.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanratro.haptic.sync.HapticSyncConfig;
import com.valberen.sau.aidl.DataresUpdateInfo;

/**
 * Parcelable.Creator shared by several parcel types; kind picks the type. Each kind reads the
 * fields in the order the type's writeToParcel writes them.
 */
public final class ParcelableFactory implements Parcelable.Creator {
    public final int kind;

    public ParcelableFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 1: {
                HapticSyncConfig config = new HapticSyncConfig();
                // The read order label, loop, interval must match the write order; any mismatch
                // shifts every later field.
                config.label = parcel.readString();
                config.loop = parcel.readInt();
                config.interval = parcel.readInt();
                return config;
            }
            // Every kind other than 1, including 0 and negatives, lands here.
            default: {
                DataresUpdateInfo info = new DataresUpdateInfo();
                info.busCode = parcel.readString();
                info.currentVersion = parcel.readInt();
                info.versionCode = parcel.readInt();
                // The two sizes and the speed are read as longs; the read order must match the
                // writer's exactly, or the remaining fields come out misaligned.
                info.currentSize = parcel.readLong();
                info.totalSize = parcel.readLong();
                info.downloadSpeed = parcel.readLong();
                info.downloadStatus = parcel.readInt();
                info.flag = parcel.readInt();
                return info;
            }
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (this.kind) {
            case 1:
                return new HapticSyncConfig[size];
            default:
                return new DataresUpdateInfo[size];
        }
    }
}
