package com._1c.g5.i18n;

import com.google.common.base.Preconditions;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates the implementations of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {
    private LocalizableFactory() {
    }

    /**
     * Creates a proxy whose methods format their {@link DefaultString} with the call's arguments.
     */
    public static <T> T create(Class<T> messagesClass) {
        Preconditions.checkNotNull(messagesClass, "messagesClass must not be null");

        Object proxy = Proxy.newProxyInstance(messagesClass.getClassLoader(), new Class<?>[] {messagesClass},
                (instance, method, args) -> {
                    DefaultString defaultString = method.getAnnotation(DefaultString.class);
                    Preconditions.checkState(defaultString != null, "%s has no default string", method);
                    return MessageFormat.format(defaultString.value(), args == null ? new Object[0] : args);
                });
        return messagesClass.cast(proxy);
    }
}
