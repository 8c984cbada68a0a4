/*
 * Contract for objects that return a package name and three further strings.
 */
package com.uservoice.uservoicesdk;

public interface Henrittable {

    String getPackage();

    String kg();

    String ki();

    String kw();
    
}
