/*
 * Injectable wrapper that returns the User principal of the current Shiro subject.
 */
package com.talberel.base.util;

import com.talberel.base.entity.User;
import org.springframework.stereotype.Component;

@Component
public class UserSessionUtils {

    public User getCurrUser() {
        return ShiroUtils.getCurrentUser();
    }
}
