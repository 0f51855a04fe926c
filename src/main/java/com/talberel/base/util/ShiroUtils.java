package com.talberel.base.util;

import com.talberel.base.entity.User;
import org.apache.shiro.SecurityUtils;

public class ShiroUtils {

    /**
     * The User principal of the current Shiro subject.
     */
    public static User getCurrentUser() {
        return (User) SecurityUtils.getSubject().getPrincipal();
    }
}
