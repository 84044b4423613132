/*
 * Stands in for the cloud calling SDK (native in the original): user URIs. A URI is
 * "<type>)<id>", the type written by name ("phone" for type 1) or as a number, the same form the
 * app gives Mtc_CliOpen for accounts other than phone ones. Phone ids keep only a leading '+' and
 * the digits.
 */
package com.cyvabex.cloud.lemon;

public class MtcUser {

    public static String Mtc_UserFormUri(int type, String id) {
        return Mtc_UserFormUriX(typeName(type), id);
    }

    public static String Mtc_UserFormUriX(String type, String id) {
        if (id == null) {
            id = "";
        }
        if ("phone".equals(type)) {
            id = (id.startsWith("+") ? "+" : "") + id.replaceAll("[^0-9]", "");
        }
        return type + ")" + id;
    }

    /** The type number, or -1 for no URI. */
    public static int Mtc_UserGetIdType(String uri) {
        int end = uri == null ? -1 : uri.indexOf(')');
        if (end <= 0) {
            return -1;
        }
        String type = uri.substring(0, end);
        if ("phone".equals(type)) {
            return 1;
        }
        try {
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String Mtc_UserGetIdTypeX(String uri) {
        int type = Mtc_UserGetIdType(uri);
        return type < 0 ? "" : typeName(type);
    }

    public static String Mtc_UserGetId(String uri) {
        return Mtc_UserGetIdType(uri) < 0 ? "" : uri.substring(uri.indexOf(')') + 1);
    }

    public static boolean Mtc_UserIsValidUri(String uri) {
        int type = Mtc_UserGetIdType(uri);
        String id = Mtc_UserGetId(uri);
        return type > 0 && !id.isEmpty() && (type != 1 || id.matches("\\+?[0-9]+"));
    }

    static String typeName(int type) {
        return type == 1 ? "phone" : String.valueOf(type);
    }
}
