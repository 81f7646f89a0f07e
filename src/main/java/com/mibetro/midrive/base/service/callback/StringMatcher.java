package com.mibetro.midrive.base.service.callback;

/**
 * string matcher
 */
public interface StringMatcher {
    /**
     * check string
     *
     * @param value 字符串
     * @return true 匹配 false 不匹配
     */
    boolean accept(String value);

}
