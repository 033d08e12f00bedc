/*
 * Static helpers: one lists the bean properties of an object to leave out when copying, the other
 * tests a string for null or empty.
 */
package com.midanor.flowbase.util;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class Util {

    /**
     * 复制属性时要忽略的属性: 值为 null 的, 以及 getter 抛出异常的
     */
    public static String[] getNullPropertyNames(Object source) {
        BeanWrapper beanWrapper = new BeanWrapperImpl(source);
        List<String> names = new ArrayList<>();
        // Descriptors include read-only ones such as class, whose value is never null, so that one
        // is never listed.
        for (PropertyDescriptor propertyDescriptor : beanWrapper.getPropertyDescriptors()) {
            String name = propertyDescriptor.getName();
            try {
                if (beanWrapper.getPropertyValue(name) == null) {
                    names.add(name);
                }
            } catch (Exception e) {
                // A property with no getter at all also lands here, since reading it throws.
                names.add(name);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public static boolean stringIsEmputy(String str) {
        // A string of only spaces counts as non-empty.
        return str == null || str.isEmpty();
    }
}
