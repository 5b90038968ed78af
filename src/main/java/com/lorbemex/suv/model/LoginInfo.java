/*
 * Plain holder for a host, user name, secret and alias.
 */
package com.lorbemex.suv.model;

public final class LoginInfo{
    public String host;
    public String userName;
    public String secret;
    public String alias;

    public LoginInfo() {
	    
    }
}
