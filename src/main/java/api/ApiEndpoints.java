/*
 * Builds, once at class load, the full request URLs that the API layer sends to. A base URL comes
 * from CipherUtil applied to the session's key material. Each path segment is assembled one
 * character at a time through EncodingUtils.charFromCode. Each public path joins the base, its
 * segments and the separator. ServerConnection compares its requestUrl against apiContentGetPath
 * and assetsAppVersionPath to choose how a response body is read, so the string a caller passes
 * for those two calls must equal the constant exactly.
 */
package api;

import app.Session;
import app.storage.CipherUtil;
import app.storage.EncodingUtils;

/**
 * Holds only static final strings and no instance state. The first read of any field runs every
 * initializer below in order, and nothing is recomputed afterwards, so later changes to the
 * session's key material never reach these paths.
 */
public class ApiEndpoints {

    /**
     * Initialized first, so Session.getInstance() and its key material must be usable the moment
     * any field of this class is first read. An exception thrown here surfaces as
     * ExceptionInInitializerError, and every path becomes unavailable for the life of the class
     * loader. The public paths append their first segment directly after this value with no
     * separator, so its text must already end where a segment can follow.
     */
    private static final String baseUrl = CipherUtil.applyCipher(Session.getInstance().getKeyMaterial(), "a");

    /**
     * Joins one segment to the next inside a path. It is never placed between baseUrl and the
     * first segment.
     */
    private static final String pathSeparator = EncodingUtils.charFromCode(47); // /
    /**
     * Each segment is the concatenation of single-character strings returned by
     * EncodingUtils.charFromCode, evaluated once. Every segment must stay declared above the
     * public paths that use it. Static fields initialize in textual order, so a path moved above
     * one of its segments would concatenate the text "null" in its place. This segment starts
     * every path except rootUserRegisterPath and assetsAppVersionPath.
     */
    private static final String apiSegment = EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(105);
    /**
     * Used only by assetsAppVersionPath, where it sits between the assets segment and the version
     * segment.
     */
    private static final String appSegment = EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(112);
    /**
     * Takes the place of apiSegment as the first segment after baseUrl, and only in
     * assetsAppVersionPath.
     */
    private static final String assetsSegment = EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(115);
    /**
     * Last segment of assetsAppVersionPath and used nowhere else.
     */
    private static final String versionSegment = EncodingUtils.charFromCode(118) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(110);
    /**
     * Ends the notifications, services, item and content get paths. In apiUserGetUserPath it is
     * also joined to userSegment by a literal "-" inside a single segment.
     */
    private static final String getSegment = EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(116);
    /**
     * Used only by apiItemAllPath.
     */
    private static final String allSegment = EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(108) + EncodingUtils.charFromCode(108);
    /**
     * Shared by the two OAuth paths, which differ only in the segment after it.
     */
    private static final String oauthSegment = EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(104);
    /**
     * Two runs of characters are joined by a literal "_" into one segment, so no separator appears
     * inside it. Used only by oauthAccessTokenPath.
     */
    private static final String accessTokenSegment = EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(115) + "_" + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(107) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(110);
    /**
     * Used only by oauthUserCredentialsPath, after oauthSegment.
     */
    private static final String userCredentialsSegment = EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(95) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(100) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(108) + EncodingUtils.charFromCode(115);
    /**
     * Appears in both register paths, in the public keys, storage stats, update, password, email
     * paths, and twice in apiUserGetUserPath.
     */
    private static final String userSegment = EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(114);
    /**
     * Used only by apiItemMovePath.
     */
    private static final String moveSegment = EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(118) + EncodingUtils.charFromCode(101);
    /**
     * Second segment of most paths below, from list and create through copy, move, the timestamp
     * paths, the search paths and the shared paths.
     */
    private static final String itemSegment = EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(109);
    /**
     * Ends the item list, fragment list and timestamp list paths.
     */
    private static final String listSegment = EncodingUtils.charFromCode(108) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(116);
    /**
     * Used only by apiItemPathPath, whose doubled word comes from joining item and this segment.
     */
    private static final String pathSegment = EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(104);
    /**
     * Shared by apiContentGetPath and apiContentStorePath. The get path is the one
     * ServerConnection reads as binary.
     */
    private static final String contentSegment = EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(116);
    /**
     * Ends both apiItemCreatePath and the three-level apiItemTimestampCreatePath.
     */
    private static final String createSegment = EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101);
    /**
     * Ends both rootUserRegisterPath and apiUserRegisterPath, which differ only in whether
     * apiSegment comes first.
     */
    private static final String registerSegment = EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(114);
    /**
     * A literal "-" joins the two words into one segment. Used only by apiUserPublicKeysPath.
     */
    private static final String publicKeysSegment = EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(98) + EncodingUtils.charFromCode(108) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(99) + "-" + EncodingUtils.charFromCode(107) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(121) + EncodingUtils.charFromCode(115);
    /**
     * Forms apiSettingsPath on its own, and is the parent of the balance path in
     * apiUserGeecoinsBalancePath.
     */
    private static final String settingsSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(115);
    /**
     * Middle segment of apiUserGeecoinsBalancePath only.
     */
    private static final String geecoinsSegment = EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(115);
    /**
     * Last segment of apiUserGeecoinsBalancePath only.
     */
    private static final String balanceSegment = EncodingUtils.charFromCode(98) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(108) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(101);
    /**
     * A hyphenated single segment used only by apiUserStorageStatsPath.
     */
    private static final String storageStatsSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(101) + "-" + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(115);
    /**
     * Ends both apiUserUpdatePath and apiItemUpdatePath. The password update path does not reuse
     * it and spells out its own segment.
     */
    private static final String updateSegment = EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(100) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101);
    /**
     * Built as its own hyphenated segment, not as updateSegment plus a suffix, so changing
     * updateSegment leaves the password path unchanged.
     */
    private static final String updatePasswordSegment = EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(100) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101) + "-" + EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(119) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(100);
    /**
     * A hyphenated single segment used only by apiUserChangeEmailPath.
     */
    private static final String changeEmailSegment = EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(104) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(101) + "-" + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(108);
    /**
     * Shared by the notifications get path and the mark-as-read path.
     */
    private static final String notificationsSegment = EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(102) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(115);
    /**
     * Used only by apiServicesGetPath.
     */
    private static final String servicesSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(104) + EncodingUtils.charFromCode(118) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(115);
    /**
     * Two literal "_" characters join three word runs into one segment. Used only by
     * apiNotificationsMarkAsReadPath.
     */
    private static final String markAsReadSegment = EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(107) + "_" + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(115) + "_" + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(100);
    /**
     * A hyphenated segment used only by apiItemRevokeAccessPath, which ItemRequests.revokeAccess
     * posts to.
     */
    private static final String revokeAccessSegment = EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(118) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(107) + EncodingUtils.charFromCode(101) + "-" + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(115);
    /**
     * Used only by apiItemDescendantsPath.
     */
    private static final String descendantsSegment = EncodingUtils.charFromCode(100) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(100) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(115);
    /**
     * Used only by apiItemSharePath.
     */
    private static final String shareSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(104) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101);
    /**
     * Used only by apiItemDeletePath.
     */
    private static final String deleteSegment = EncodingUtils.charFromCode(100) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(108) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101);
    /**
     * Used only by apiFragmentListPath, where it replaces itemSegment as the second segment.
     */
    private static final String fragmentSegment = EncodingUtils.charFromCode(102) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(116);
    /**
     * Used only by apiContentStorePath.
     */
    private static final String storeSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101);
    /**
     * Used only by apiItemCopyPath.
     */
    private static final String copySegment = EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(121);
    /**
     * Middle level of the two timestamp paths, which differ only in their create or list ending.
     */
    private static final String timestampSegment = EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(112);
    /**
     * Two literal "-" characters join three runs into one segment. Used by apiItemSharedForMePath,
     * which ItemRequests.fetchSharedForMe calls with GET.
     */
    private static final String sharedForMeSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(104) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(100) + "-" + EncodingUtils.charFromCode(102) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(114) + "-" + EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(101);
    /**
     * Built the same way as sharedForMeSegment, differing only in its middle run. Used by
     * apiItemSharedByMePath through ItemRequests.fetchSharedByMe.
     */
    private static final String sharedByMeSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(104) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(100) + "-" + EncodingUtils.charFromCode(98) + EncodingUtils.charFromCode(121) + "-" + EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(101);
    /**
     * Despite the shared prefix in its name, it sits under searchSegment in
     * apiItemSearchUpdatedAtPath rather than beside the shared paths.
     */
    private static final String sharedUpdatedAtSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(104) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(100) + "-" + EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(112) + EncodingUtils.charFromCode(100) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(100) + "-" + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(116);
    /**
     * Last segment of apiCloudMessagingAssignPath only.
     */
    private static final String assignSegment = EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(110);
    /**
     * A hyphenated segment that forms the second level of apiCloudMessagingAssignPath.
     */
    private static final String cloudMessagingSegment = EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(108) + EncodingUtils.charFromCode(111) + EncodingUtils.charFromCode(117) + EncodingUtils.charFromCode(100) + "-" + EncodingUtils.charFromCode(109) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(103) + EncodingUtils.charFromCode(105) + EncodingUtils.charFromCode(110) + EncodingUtils.charFromCode(103);
    /**
     * A hyphenated segment, the last level of apiItemSearchSaveHashPath.
     */
    private static final String saveHashSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(118) + EncodingUtils.charFromCode(101) + "-" + EncodingUtils.charFromCode(104) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(104);
    /**
     * Middle level shared by the two search paths under itemSegment.
     */
    private static final String searchSegment = EncodingUtils.charFromCode(115) + EncodingUtils.charFromCode(101) + EncodingUtils.charFromCode(97) + EncodingUtils.charFromCode(114) + EncodingUtils.charFromCode(99) + EncodingUtils.charFromCode(104);

    /**
     * Puts userSegment directly after baseUrl. It is one of two paths, along with
     * assetsAppVersionPath, that skip apiSegment.
     */
    public static final String rootUserRegisterPath = baseUrl + userSegment + pathSeparator + registerSegment;
    /**
     * Shape is baseUrl, api, separator, oauth, separator, then the token segment: three levels
     * under the base.
     */
    public static final String oauthAccessTokenPath = baseUrl + apiSegment + pathSeparator + oauthSegment + pathSeparator + accessTokenSegment;
    public static final String oauthUserCredentialsPath = baseUrl + apiSegment + pathSeparator + oauthSegment + pathSeparator + userCredentialsSegment;
    public static final String apiUserRegisterPath = baseUrl + apiSegment + pathSeparator + userSegment + pathSeparator + registerSegment;
    public static final String apiUserPublicKeysPath = baseUrl + apiSegment + pathSeparator + userSegment + pathSeparator + publicKeysSegment;
    /**
     * Nests three segments after apiSegment under settingsSegment rather than userSegment.
     */
    public static final String apiUserGeecoinsBalancePath = baseUrl + apiSegment + pathSeparator + settingsSegment + pathSeparator + geecoinsSegment + pathSeparator + balanceSegment;
    public static final String apiUserStorageStatsPath = baseUrl + apiSegment + pathSeparator + userSegment + pathSeparator + storageStatsSegment;
    public static final String apiUserUpdatePath = baseUrl + apiSegment + pathSeparator + userSegment + pathSeparator + updateSegment;
    public static final String apiUserUpdatePasswordPath = baseUrl + apiSegment + pathSeparator + userSegment + pathSeparator + updatePasswordSegment;
    public static final String apiUserChangeEmailPath = baseUrl + apiSegment + pathSeparator + userSegment + pathSeparator + changeEmailSegment;
    /**
     * Same shape as apiServicesGetPath, with a different parent segment before getSegment.
     */
    public static final String apiNotificationsGetPath = baseUrl + apiSegment + pathSeparator + notificationsSegment + pathSeparator + getSegment;
    public static final String apiServicesGetPath = baseUrl + apiSegment + pathSeparator + servicesSegment + pathSeparator + getSegment;
    public static final String apiNotificationsMarkAsReadPath = baseUrl + apiSegment + pathSeparator + notificationsSegment + pathSeparator + markAsReadSegment;
    /**
     * Target of ItemRequests.revokeAccess, which sends it as a POST with a JSON body.
     */
    public static final String apiItemRevokeAccessPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + revokeAccessSegment;
    public static final String apiItemListPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + listSegment;
    /**
     * Item parent with pathSegment as the last level, hence the doubled word in the constant name.
     */
    public static final String apiItemPathPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + pathSegment;
    public static final String apiItemCreatePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + createSegment;
    public static final String apiItemGetPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + getSegment;
    public static final String apiItemUpdatePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + updateSegment;
    public static final String apiItemDescendantsPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + descendantsSegment;
    public static final String apiItemSharePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + shareSegment;
    public static final String apiItemDeletePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + deleteSegment;
    public static final String apiFragmentListPath = baseUrl + apiSegment + pathSeparator + fragmentSegment + pathSeparator + listSegment;
    /**
     * ServerConnection.readBody and parseResponse test requestUrl against this exact string. A
     * response from this path is read as raw bytes, carried as Base64 text and returned as a byte
     * array. Any other URL, even one that differs only slightly, is read as text.
     */
    public static final String apiContentGetPath = baseUrl + apiSegment + pathSeparator + contentSegment + pathSeparator + getSegment;
    /**
     * Shares contentSegment with apiContentGetPath. Because it does not equal that string, its
     * responses go through the normal text and JSON parsing.
     */
    public static final String apiContentStorePath = baseUrl + apiSegment + pathSeparator + contentSegment + pathSeparator + storeSegment;
    public static final String apiItemCopyPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + copySegment;
    /**
     * The only path that ends at a single segment after apiSegment.
     */
    public static final String apiSettingsPath = baseUrl + apiSegment + pathSeparator + settingsSegment;
    /**
     * The last segment is getSegment, a literal "-", then userSegment again. Both copies change
     * together if userSegment changes.
     */
    public static final String apiUserGetUserPath = baseUrl + apiSegment + pathSeparator + userSegment + pathSeparator + getSegment + "-" + userSegment;
    public static final String apiItemAllPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + allSegment;
    /**
     * Two levels under itemSegment: search, then the save-hash segment.
     */
    public static final String apiItemSearchSaveHashPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + searchSegment + pathSeparator + saveHashSegment;
    /**
     * Same search parent as the line above, ending in the hyphenated updated-at segment.
     */
    public static final String apiItemSearchUpdatedAtPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + searchSegment + pathSeparator + sharedUpdatedAtSegment;
    public static final String apiItemMovePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + moveSegment;
    /**
     * Starts with assetsSegment instead of apiSegment. ServerConnection.readBody matches this
     * exact string and returns the body whole in the default charset, keeping line breaks.
     * parseResponse then keeps it as plain text unless it starts with '[' or '{'.
     */
    public static final String assetsAppVersionPath = baseUrl + assetsSegment + pathSeparator + appSegment + pathSeparator + versionSegment;
    /**
     * Three levels under itemSegment, and only the last differs from apiItemTimestampListPath.
     */
    public static final String apiItemTimestampCreatePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + timestampSegment + pathSeparator + createSegment;
    public static final String apiItemTimestampListPath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + timestampSegment + pathSeparator + listSegment;
    /**
     * Sent as GET by ItemRequests.fetchSharedForMe, with an optional item id query appended by
     * ServerConnection.
     */
    public static final String apiItemSharedForMePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + sharedForMeSegment;
    public static final String apiItemSharedByMePath = baseUrl + apiSegment + pathSeparator + itemSegment + pathSeparator + sharedByMeSegment;
    /**
     * Uses cloudMessagingSegment as its parent and assignSegment as its last level.
     */
    public static final String apiCloudMessagingAssignPath = baseUrl + apiSegment + pathSeparator + cloudMessagingSegment + pathSeparator + assignSegment;
}
