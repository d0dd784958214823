/*
 * Declares the event handlers for looking up a member or login, logging in and out, and checking
 * authentication.
 */
package com.evdarix.plugin.stand;

import com.evdarix.plugin.core.Event;

public interface AuthFeature {

    String onGetMember(Event event);

    String onGetLogin(Event event);

    boolean onLogin(Event event);

    boolean onLogout(Event event);

    boolean onIsAuthenticated(Event event);

}
