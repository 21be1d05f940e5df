package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * Skin (stylesheet set) selection.
 */
public class StyleToolbox {

    /**
     * The skin named by "Skin" in $USERS_DATA/&lt;user&gt;/style.cfg, else in $CONF/style.cfg; null
     * (the default skin) when neither names one.
     */
    public static String getSkinName(IMSession is) {
        String user = is == null ? null : is.getProfileUser();
        String skin = null;
        if (user != null)
            skin = IMEnv.getConfigProperty(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/style.cfg", "Skin", null);
        // A blank per-user value counts as unset and falls through to the global file.
        if (skin == null || skin.trim().isEmpty())
            skin = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/style.cfg", "Skin", null);
        // A name containing "/" or ".." is treated as no skin, so it stays a single path segment.
        if (skin == null || skin.trim().isEmpty() || skin.contains("/") || skin.contains("..")) return null;
        return skin.trim();
    }
}
