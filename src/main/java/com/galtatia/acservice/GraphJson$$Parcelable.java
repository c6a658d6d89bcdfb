/*
 * Lets an Android Parcel carry a GraphJson by reading and writing its two private string fields
 * through Parceler's InjectionUtil. An IdentityCollection shared across one write or read pass
 * maps each instance to an int key. An instance seen again is written as its key alone and is read
 * back as the same object. Fields must be read in the order they are written: mJsonData, then
 * mDate.
 */
package com.galtatia.acservice;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class GraphJson$$Parcelable
    implements Parcelable, ParcelWrapper<GraphJson>
{

    private GraphJson graphJson$$0;
    public final static GraphJson$$Parcelable.Creator<GraphJson$$Parcelable> CREATOR = new Creator<GraphJson$$Parcelable>() {


        public GraphJson$$Parcelable createFromParcel(Parcel parcel) {
            // Each call starts a fresh IdentityCollection, so shared identity holds only within
            // one parcel read.
            return new GraphJson$$Parcelable(GraphJson$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public GraphJson$$Parcelable[] newArray(int size) {
            return new GraphJson$$Parcelable[size] ;
        }

    }
    ;

    public GraphJson$$Parcelable(GraphJson graphJson) {
        graphJson$$0 = graphJson;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(graphJson$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(GraphJson graphJson, Parcel parcel, int flags, IdentityCollection identity) {
        // A result of -1 means this instance has not been written in this pass, so it gets a new
        // key and its fields follow.
        int key = identity.getKey(graphJson);
        if (key != -1) {
            parcel .writeInt(key);
        } else {
            key = identity.put(graphJson);
            parcel .writeInt(key);
            parcel .writeString(InjectionUtil.getField(String.class, GraphJson.class, graphJson, "mJsonData"));
            parcel .writeString(InjectionUtil.getField(String.class, GraphJson.class, graphJson, "mDate"));
        }
    }

    public GraphJson getParcel() {
        return graphJson$$0;
    }

    public static GraphJson read(Parcel parcel, IdentityCollection identity) {
        int key = parcel .readInt();
        GraphJson graphJson;
        // A known key means the instance was already rebuilt in this pass, so the cached object is
        // returned and nothing more is read.
        if (identity.containsKey(key)) {
            // A reserved key belongs to an instance still being built, so meeting it again is a
            // loop and reading stops.
            if (identity.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            graphJson = ((GraphJson) identity.get(key));
        } else {
            int reservation = identity.reserve();
            GraphJson newGraphJson = new GraphJson();
            identity.put(reservation, newGraphJson);
            InjectionUtil.setField(GraphJson.class, newGraphJson, "mJsonData", parcel .readString());
            InjectionUtil.setField(GraphJson.class, newGraphJson, "mDate", parcel .readString());
            // Stored under the key read from the parcel, so later references to it resolve to this
            // object.
            identity.put(key, newGraphJson);
            graphJson = newGraphJson;
        }
        return graphJson;
    }

}
