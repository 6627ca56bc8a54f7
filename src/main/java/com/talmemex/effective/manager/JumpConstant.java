/*
 * Maps the type codes that jump URIs carry to activity class names and hands the table to
 * JumpController through init. Until init runs, no type resolves, and jumps fall back to
 * MainActivity.
 */
package com.talmemex.effective.manager;

import java.util.HashMap;

public class JumpConstant {

    public static final String MainActivity = com.talmemex.effective.index.ui.MainActivity.class.getName();

    public static final String LoginActivity = com.talmemex.effective.user.ui.LoginActivity.class.getName();

    public static final String BindPhoneActivity = com.talmemex.effective.user.ui.BindPhoneActivity.class.getName();

    private static HashMap<String, String> type2Class = new HashMap<>();

    static {
        type2Class.put("1", MainActivity);
        type2Class.put("29", LoginActivity);

    }

    public static void init(){
        JumpController.init(type2Class);
    }
}
