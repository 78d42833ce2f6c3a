/*
 * Gate for one request: handleApplicationACLs gets the request, the response and the current user,
 * and returns a boolean that tells whether handling goes on.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.model.IUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether a request to an application's servlets may go on; it answers the request
 * itself (redirect or error) when it may not.
 */
public interface IApplicationACLChecker {

    /** Which users a form admits beside the signed-in ones. */
    enum GuestType {
        noGuestAllowed, guestOnlyAllowed, guestAndAuthAllowed
    }

    /**
     * The IOException comes from writing to pResponse.
     */
    boolean handleApplicationACLs(HttpServletRequest pRequest, HttpServletResponse pResponse, IUser pCurrentUser)
            throws IOException;
}
