/*
 * Holds the access record for one item: the password that keys the item's encrypted metadata, an
 * id, the item id and an access type. From a server record, the password is recovered by RSA
 * decryption with the signed-in account's private key. A locally created access gets a new
 * password from CryptoUtils instead. Parcelling writes and reads the four fields in the same
 * order.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import app.Session;
import crypto.CryptoUtils;
import crypto.KeyBundle;
import crypto.RsaUtils;

import org.json.JSONObject;

public class ShareAccess implements Parcelable {
    public static final Creator<ShareAccess> CREATOR = new Creator<ShareAccess>() {
        @Override
        public ShareAccess createFromParcel(Parcel in) {
            return new ShareAccess(in);
        }

        @Override
        public ShareAccess[] newArray(int size) {
            return new ShareAccess[size];
        }
    };

    private int id;
    private String password;
    private int itemId;
    private int type;

    protected ShareAccess(Parcel in) {
        id = in.readInt();
        password = in.readString();
        itemId = in.readInt();
        type = in.readInt();
    }

    /**
     * The password arrives base64-encoded and RSA-encrypted with the account's private key. If
     * decryption fails or a field is missing, the password is null, so nothing is decrypted or
     * encrypted with a made-up key.
     */
    public static ShareAccess fromJson(JSONObject itemAccess) {
        ShareAccess shareAccess = new ShareAccess();
        // Read before the try block, so a failure to get the account's key bundle is not caught
        // here.
        KeyBundle keyBundle = Session.getInstance().getAccount().getKeyBundle();

        try {
            String itemPassword = itemAccess.getString("password");
            byte[] dataBytes = CryptoUtils.base64ToBytes(itemPassword);
            String itemDecrypted = RsaUtils.decryptRsa(keyBundle.getPrivateKey(), dataBytes);

            // These are assigned only after decryption succeeds; if it fails, id, item id and type
            // keep 0.
            shareAccess.id = itemAccess.getInt("id");
            shareAccess.password = itemDecrypted;
            shareAccess.itemId = itemAccess.getInt("item_id");
            shareAccess.type = itemAccess.getInt("type");

        } catch (Exception e) {
            e.printStackTrace();
            shareAccess.password = null;
        }

        return shareAccess;
    }

    public ShareAccess() {
        // The FileItem constructors that take arguments rely on this to give each new item its own
        // key.
        this.password = CryptoUtils.randomAlphanumeric(50);
    }

    public String getPassword() {
        return password;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(password);
        dest.writeInt(itemId);
        dest.writeInt(type);
    }
}
