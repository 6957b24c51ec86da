/*
 * One entry of an item's received-access list: a user identifier, an id and the identity it was
 * shared from. It is read from server JSON and carried through parcels.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SharedUser implements Parcelable {
    public static final Creator<SharedUser> CREATOR = new Creator<SharedUser>() {
        @Override
        public SharedUser createFromParcel(Parcel in) {
            return new SharedUser(in);
        }

        @Override
        public SharedUser[] newArray(int size) {
            return new SharedUser[size];
        }
    };

    private String userIdent;
    private int id;
    private int sharedFromIdentity;

    public SharedUser() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected SharedUser(Parcel in) {
        userIdent = in.readString();
        id = in.readInt();
        sharedFromIdentity = in.readInt();
    }

    public static SharedUser fromJson(JSONObject shareObject) {
        SharedUser sharedUser = new SharedUser();

        // Fields are read in order, and the first missing or mistyped key stops reading, leaving
        // later fields at null or 0. The error is printed rather than thrown, so callers always
        // get an object.
        try {
            sharedUser.userIdent = shareObject.getString("user_ident");
            sharedUser.id = shareObject.getInt("id");
            sharedUser.sharedFromIdentity = shareObject.getInt("shared_from_identity");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sharedUser;
    }

    public String getUserIdent() {
        return userIdent;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userIdent);
        dest.writeInt(id);
        dest.writeInt(sharedFromIdentity);
    }
}
