/*
 * Holds a lazily created shared instance that carries soft-key codes, SMS cost and count values, a
 * hint text and a service number.
 */
package unnamed;

public class smt {
    public static final int KEYCODE_SOFTKEY_LEFT = -6;
    public static final int KEYCODE_SOFTKEY_RIGHT = -7;
    public static smt s_self = null;
    public int m_left_softkey_value = -6;
    public int m_right_softkey_value = -7;
    public int m_sms_cost = 2;
    public int m_sms_count = 2;
    public String m_sms_hint = "";
    public String m_service_tel = "000-12345678-9000";

    public smt() {
    }

    public static smt getInstance() {
        // Created on the first call; later calls return the same object.
        if (s_self == null) {
            s_self = new smt();
        }

        return s_self;
    }
}
