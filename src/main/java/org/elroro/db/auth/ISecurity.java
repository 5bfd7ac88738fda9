/*
 * Contract for checking a login request and returning it with the outcome filled in.
 */
package org.elroro.db.auth;

import org.elroro.web.SecurityRequest;

public interface ISecurity {

    SecurityRequest checkAuthorization(SecurityRequest srq);
    
}
