/*
 * Passes five drarinex.test properties to TATestConfig in order: the class, method,
 * class-annotation, method-annotation and expected-field regexes. An absent key passes null.
 */
package com.drarinex.capture.ta.rt;

import java.util.Properties;

@SuppressWarnings("nls")
public class TAPropertiesTestConfig extends TATestConfig {
    public TAPropertiesTestConfig(Properties p) {
        super (
                p.getProperty("drarinex.test.class.regex"),
                p.getProperty("drarinex.test.method.regex"),
                p.getProperty("drarinex.test.class.annotation.regex"),
                p.getProperty("drarinex.test.method.annotation.regex"),
                p.getProperty("drarinex.test.method.annotation.expected.field.regex")
        );
    }
}
