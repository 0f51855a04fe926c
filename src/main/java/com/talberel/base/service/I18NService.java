/*
 * Resolves a message key in the locale Spring binds to the current thread, so that responses
 * follow the caller's language.
 */
package com.talberel.base.service;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

import javax.annotation.Resource;

@Service
public class I18NService {
    @Resource
    private MessageSource messageSource;

    public String getMessage(String key) {
        return messageSource.getMessage(key, null, LocaleContextHolder.getLocale());
    }
}
