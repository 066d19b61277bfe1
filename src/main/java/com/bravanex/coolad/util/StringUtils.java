package com.bravanex.coolad.util;

/**
 * 字符串工具，方法来自commons-lang3的StringUtils
 */
public final class StringUtils extends org.apache.commons.lang3.StringUtils {
}
