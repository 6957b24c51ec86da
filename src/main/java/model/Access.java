/*
 * Holds one access record of an item, filled from server JSON and passed between Android
 * components as a Parcelable. fromJson reads each field with a fallback value. writeToParcel and
 * the Parcel constructor copy the same thirteen fields in the same order, and that matching order
 * is what lets a parceled Access come back intact.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Access implements Parcelable {

    /**
     * Android uses this to rebuild Access objects and arrays from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Creator<Access> CREATOR = new Creator<Access>() {
        public Access createFromParcel(Parcel in) {
            return new Access(in);
        }

        public Access[] newArray(int size) {
            return new Access[size];
        }

    };
    private int id;
    private int accessibleId;
    private String accessibleType;
    private int itemId;
    private int sharedFromUserId;
    private int type;
    private String password;
    private String createdAt;
    private String updatedAt;
    private int accessibleIdentity;
    private int sharedFromIdentity;
    private String userIdent;
    private String rsaPublic;

    /**
     * Used by fromJson; every int starts at 0 and every string at null.
     */
    public Access() {
    }

    /**
     * Must read in exactly the order and types that writeToParcel writes; moving or adding a field
     * in only one of the two shifts every later value.
     */
    protected Access(Parcel in) {
        id = in.readInt();
        accessibleId = in.readInt();
        accessibleType = in.readString();
        itemId = in.readInt();
        sharedFromUserId = in.readInt();
        type = in.readInt();
        password = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        accessibleIdentity = in.readInt();
        sharedFromIdentity = in.readInt();
        userIdent = in.readString();
        rsaPublic = in.readString();
    }

    /**
     * optInt and optString return 0 or "" for missing or mismatched keys, so absent fields do not
     * throw.
     */
    public static Access fromJson(JSONObject jsonObject) {
        Access access = new Access();

        try {
            access.setId(jsonObject.optInt("id"));
            access.setAccessibleId(jsonObject.optInt("accessible_id"));
            access.setAccessibleType(jsonObject.optString("accessible_type"));
            access.setItemId(jsonObject.optInt("item_id"));
            access.setSharedFromUserId(jsonObject.optInt("shared_from_user_id"));
            access.setType(jsonObject.optInt("type"));
            access.setPassword(jsonObject.optString("password"));
            access.setCreatedAt(jsonObject.optString("created_at"));
            access.setUpdatedAt(jsonObject.optString("updated_at"));
            access.setAccessibleIdentity(jsonObject.optInt("accessible_identity"));
            access.setSharedFromIdentity(jsonObject.optInt("shared_from_identity"));
            access.setUserIdent(jsonObject.optString("user_ident"));
            // rsa_public sits inside the nested user object. If user is missing, optJSONObject
            // returns null and this call throws; the catch leaves rsaPublic null, while the fields
            // set earlier keep their values.
            access.setRsaPublic(jsonObject.optJSONObject("user").optString("rsa_public"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return access;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccessibleId() {
        return accessibleId;
    }

    public void setAccessibleId(int accessibleId) {
        this.accessibleId = accessibleId;
    }

    public void setAccessibleType(String accessibleType) {
        this.accessibleType = accessibleType;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getSharedFromUserId() {
        return sharedFromUserId;
    }

    public void setSharedFromUserId(int sharedFromUserId) {
        this.sharedFromUserId = sharedFromUserId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getAccessibleIdentity() {
        return accessibleIdentity;
    }

    public void setAccessibleIdentity(int accessibleIdentity) {
        this.accessibleIdentity = accessibleIdentity;
    }

    public int getSharedFromIdentity() {
        return sharedFromIdentity;
    }

    public void setSharedFromIdentity(int sharedFromIdentity) {
        this.sharedFromIdentity = sharedFromIdentity;
    }

    public String getUserIdent() {
        return userIdent;
    }

    public void setUserIdent(String userIdent) {
        this.userIdent = userIdent;
    }

    public String getRsaPublic() {
        return rsaPublic;
    }

    public void setRsaPublic(String rsaPublic) {
        this.rsaPublic = rsaPublic;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract that the Parcel constructor reads back.
        dest.writeInt(id);
        dest.writeInt(accessibleId);
        dest.writeString(accessibleType);
        dest.writeInt(itemId);
        dest.writeInt(sharedFromUserId);
        dest.writeInt(type);
        dest.writeString(password);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeInt(accessibleIdentity);
        dest.writeInt(sharedFromIdentity);
        dest.writeString(userIdent);
        dest.writeString(rsaPublic);
    }
}
