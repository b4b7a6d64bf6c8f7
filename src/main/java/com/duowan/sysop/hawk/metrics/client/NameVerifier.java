package com.duowan.sysop.hawk.metrics.client;

public class NameVerifier {

    /**
     * Returns null when valid, otherwise a message; only [0-9a-zA-Z_] passes, not starting with a
     * digit or with or ending in "__".
     */
    static String checkChars(String name) {
        if (name == null || name.length() == 0)
            return "name is empty string";

        char [] chars = name.toCharArray();
        for (int i=0; i<chars.length; i++) {
            char c = chars[i];
            if ((c >= 'a' && c <= 'z') ||
                (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') ||
                (c == '_'))
                continue;
            else
                return "'"+c+"' is invalid char, avalid charset is [0-9a-zA-Z_]";
        }

        //judge first char is digital（possible number）
        if (chars[0] >= '0' && chars[0] <= '9')
            return "start with digital, or start with \"__\" or end with \"__\" is not allowed";

        //judge __ in the first and the end
        if (chars.length > 1 && chars[0] == '_' && chars[1] == '_')
            return "start with digital, or start with \"__\" or end with \"__\" is not allowed";
        if (chars.length > 1 && chars[chars.length-1] == '_' && chars[chars.length-2] == '_')
            return "start with digital, or start with \"__\" or end with \"__\" is not allowed";

        return null;
    }
    /**对于service name，长度要求大于等于3，小于32，字符必须是[0-9a-zA-Z_]
     *
     * judge name correct or not
     *
     * @param  name       Service name
     * @return error      return null if name correct, error string if not
     */
    public static String verifySrvName(String name) {
        if (name==null || name.length()<3 || name.length()>=32)
            return "name must at least 3 char, and not more than 32 char";
        return checkChars(name);
    }

    /**对于dimension，长度要求大于等于2，小于32，字符必须是[0-9a-zA-Z_]
     *
     * judge name correct or not
     *
     * @param  name       dimension name
     * @return error      return null if name correct, error string if not
     */
    public static String verifyDimName(String name) {
        if (name==null || name.length()<2 || name.length()>=32)
            return "name must at least 2 char, and not more than 32 char";
        return checkChars(name);
    }


    /**对于repository，长度要求大于等于3，小于32，字符必须是[0-9a-zA-Z_]
     *
     * judge name correct or not
     *
     * @param  name      repository name
     * @return error      return null if name correct, error string if not
     */
    public static String verifyRepName(String name) {
        if (name==null || name.length()<3 || name.length()>=32)
            return "name must at least 3 char, and not more than 32 char";
        // Length is checked here as well as inside verifyDimName; the 3-char minimum applies
        // first.
        return verifyDimName(name);
    }

    /**对于member，长度要求不能为空，小于64，字符范围[0x20-0x7E]， 不能是[,./()]
     *
     * judge name correct or not
     *
     * @param  name       member name
     * @return error      return null if name correct, error string if not
     */
    public static String verifyMemName(String name) {
        if (name==null || name.length()==0 || name.length()>=64)
            return "level member must not empty, and not more than 64 char";


        char [] chars = name.toCharArray();
        for (int i=0; i<chars.length; i++) {
            char c = chars[i];
            // Only printable ASCII passes; tabs and non-ASCII characters are rejected.
            if (c < 0x20 || c > 0x7E) {
                return "'"+c+"' is invalid char, avalid charset in [0x20 - 0x7E] exclude [,./()]";
            }

            if (c == ',' ||
                c == '.' ||
                c =='/'  ||
                c =='('  ||
                c == ')' ||
                c == '#' ||
                c == '$' ||
                c == '^' ||
                c == ';' ||
                c == '|' ||

                c == '=' ||
                c == '{' ||
                c == '}' ||
                c == '['  ||
                c == ']'  ||
                c == '"') {
                return "'"+c+"' is invalid char, avalid charset in [0x20 - 0x7E] exclude [,./()]";
            }
        }

        //judge __ in the first and the end
        if (name.length() >= 2 && chars[0] == '_' && chars[1] == '_')
            return "start with ' ', or start with \"__\" or end with \"__\" is not allowed";
        if (name.length() >= 2 && chars[name.length() - 1] == '_' && chars[name.length() - 2] == '_')
            return "start with ' ', or start with \"__\" or end with \"__\" is not allowed";

        //judge first char not be space, end char not be space
        if (chars[0] == ' ' || chars[name.length()-1] ==' ')
            return "start with ' ', or start with \"__\" or end with \"__\" is not allowed";


        return null;
    }

    /**对于version，长度要求不能为空，小于16， 字符必须是[0-9a-zA-Z_.], 不能是 [._]开头，结尾
     *
     * judge name correct or not
     *
     * @param  ver       version
     * @return error      return null if version correct, error string if not
     */
    public static String verifyVersion(String ver) {
        // A null version throws NullPointerException rather than returning a message.
        if (ver.length()==0 || ver.length()>=16)
            return "version string should not be empty, and not more than 16 char";


        char [] chars = ver.toCharArray();
        for (int i=0; i<chars.length; i++) {
            char c = chars[i];
            if ((c >= 'a' && c <= 'z') ||
                (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') ||
                (c == '_')||
                (c == '.'))
                continue;
            else
                return "'"+c+"' is invalid char, avalid charset in [0-9a-zA-Z_.]";
        }

        //judge first char is . or _
        if (chars[0]=='.' || chars[0]=='_')
            return "start with '.' or ' ' is not allowed";

        //judge last char not . or _
        if (chars[ver.length()-1]=='.' || chars[ver.length()-1]=='_')
            return "end with '.' or ' ' is not allowed";

        return null;
    }


}
