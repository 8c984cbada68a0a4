/*
 * Base for configuration objects that supply width, height and primary color; ko returns null
 * unless overridden.
 */
package com.uservoice.uservoicesdk;

public abstract class ConfigInterface {

    public String ko() {
        return null;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getPrimaryColor();
}
