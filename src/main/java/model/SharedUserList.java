/*
 * A parcelable list of SharedUser entries built from a server JSON array. FileItem keeps one as
 * its received accesses, where a non-null list, even an empty one, marks the item as received.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedUserList extends ArrayList<SharedUser> implements Parcelable {
    public static final Creator<SharedUserList> CREATOR = new Creator<SharedUserList>() {
        @Override
        public SharedUserList createFromParcel(Parcel in) {
            return new SharedUserList(in);
        }

        @Override
        public SharedUserList[] newArray(int size) {
            return new SharedUserList[size];
        }
    };

    protected SharedUserList(Parcel in) {
        // Fills this list in place from the typed list that writeToParcel wrote.
        in.readTypedList(this, SharedUser.CREATOR);
    }

    public SharedUserList() {
    }

    public static SharedUserList fromJson(JSONArray sharedUsers) {
        SharedUserList list = new SharedUserList();

        try {
            // Each element is read as text and parsed as an object. A JSONException ends the loop
            // and returns the entries parsed so far.
            for (int i = 0; i < sharedUsers.length(); i++) {
                String shareString = sharedUsers.getString(i);
                JSONObject shareObject = new JSONObject(shareString);
                SharedUser user = SharedUser.fromJson(shareObject);
                list.add(user);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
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
