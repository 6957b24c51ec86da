package f.a.a;

import com.j256.ormlite.android.AndroidConnectionSource;

import f.a.a.a.a_2;

/**
 * Stand-in for the connection source of ORMLite's SQLCipher flavour (ormlite-sqlcipher). Hands on
 * to ORMLite's own AndroidConnectionSource over Android's SQLite, so nothing is encrypted.
 */
public class b_2 extends AndroidConnectionSource {

    public b_2(a_2 helper) {
        super(helper);
    }
}
