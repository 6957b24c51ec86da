/*
 * An ArrayList of Access that can also be parceled, built from a server JSON array by
 * fromJsonArray.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessList extends ArrayList<Access> implements Parcelable {

    public static final Creator<AccessList> CREATOR = new Creator<AccessList>() {
        public AccessList createFromParcel(Parcel in) {
            return new AccessList(in);
        }

        public AccessList[] newArray(int size) {
            return new AccessList[size];
        }
    };

    public AccessList() {
    }

    protected AccessList(Parcel in) {
        // Fills this list with Access objects rebuilt through Access.CREATOR, matching
        // writeTypedList below.
        in.readTypedList(this, Access.CREATOR);
    }

    public static AccessList fromJsonArray(JSONArray jsonArray) {
        AccessList accesses = new AccessList();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is read as a string and parsed into a JSONObject; a JSONException
                // stops the loop, and the entries parsed so far are returned.
                accesses.add(Access.fromJson(new JSONObject(jsonArray.getString(i))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return accesses;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
    }
}
