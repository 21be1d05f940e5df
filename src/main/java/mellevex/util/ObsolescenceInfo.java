package mellevex.util;

/**
 * Whether this device's copy of a study is obsolete (superseded on another device).
 */
public class ObsolescenceInfo {

    /** True when the study's StoreState has Obsolete=yes. */
    public static boolean isStudyObsolete(String study) {
        try {
            StoreState st = new StoreState(study);
            st.load();
            return "yes".equals(st.getAttribute("Obsolete"));
        } catch (Throwable e) {
            Helper.DEBUG("ObsolescenceInfo", Helper.throwable2String(e));
        }
        return false;
    }
}
