/*
 * Authorizes a login request against a database by running three subclass-supplied queries in a
 * fixed order on one connection: the user must exist, the password query must return a row
 * carrying the user id, and the group query must list at least one of the security context's
 * required groups. Each failed step records a reason code on the request and returns early. The
 * request is both input and output, so callers read authorized, userid, userGroups and the reason
 * from it.
 */
package org.elroro.db.auth;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import org.elroro.db.DbUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.SecurityRequest;
import org.elroro.web.impl.DefaultApplicationContext;
import org.elroro.web.impl.DefaultResourceContext;
import org.elroro.web.impl.DefaultSecurityContext;

/**
 * Authorize request from specified db datasource Based on groups required for given role
 */
public abstract class DbSecurity implements ISecurity {

    private DefaultApplicationContext ctx;
    private DefaultResourceContext rc;
    private DefaultSecurityContext secCtx;

    public DbSecurity(DefaultApplicationContext ctx, DefaultResourceContext rc) {

        this.ctx = ctx;
        this.rc = rc;
        // The cast requires the resource context to return a DefaultSecurityContext, which
        // supplies both the auth data source and the required group names used in
        // checkAuthorization.
        this.secCtx = (DefaultSecurityContext) rc.getSecurityContext();
    }

    /**
     * Subclasses supply the queries. Each one runs on the connection opened by
     * checkAuthorization, and these column names are read from the auth and group results.
     */
    protected abstract String getUserIdColumn();
    protected abstract String getGroupNameColumn();
    /**
     * checkAuthorization treats a null result from any of these queries the same as an empty one.
     */
    protected abstract ResultSet executeUserQuery(SecurityRequest srq, Connection con);
    protected abstract ResultSet executeAuthQuery(SecurityRequest srq, Connection con);
    protected abstract ResultSet executeGroupQuery(SecurityRequest srq, Connection con);

    protected DefaultApplicationContext getCtx() {
        return ctx;
    }

    protected DefaultResourceContext getRc() {
        return rc;
    }

    protected DefaultSecurityContext getSecCtx() {
        return secCtx;
    }

    public SecurityRequest checkAuthorization(SecurityRequest srq) {


        // Reset first so a reused request never keeps an earlier grant; every early return below
        // leaves it false.
        srq.authorized = false;

        Log.debug(
            "DbSecurity.checkAuthorization () : pgid ["
                + srq.pgid
                + "] username ["
                + srq.user
                + "] submit ["
                + srq.submit
                + "]");
        /*------------------------------------------
          Check user name and password
          ------------------------------------------ */

        if (StringUtil.isEmpty(srq.user)) {
            // When both fields are empty, the missing user is the reason reported.
            srq.setReasonForCode(SecurityRequest.REASON_NO_EMAIL);
            return srq;
        } else if (StringUtil.isEmpty(srq.pass)) {
            srq.setReasonForCode(SecurityRequest.REASON_NO_PASSWORD);
            return srq;
        }

        /*------------------------------------------
          Connect to database
          ------------------------------------------ */

        Connection con = DbUtil.getConnectionFromDatasource(secCtx.getAuthDataSource());
        // Nothing has been opened yet, so this return happens outside the try.
        if (con == null) {
            Log.error("Unable to retrieve database connection");
            srq.setReasonForCode(SecurityRequest.REASON_SYSTEM_ERROR);
            return srq;
        }

        ResultSet rs = null;
        try {

           /*------------------------------------------
             Check if the user exists
             ------------------------------------------*/

            rs = executeUserQuery(srq, con);
            if (rs == null || !rs.next()) {
                Log.console("DbSecurity.checkAuthorization() : user ["
                    + srq.user
                    + "] not found in database or not active");
                srq.setReasonForCode(SecurityRequest.REASON_EMAIL_NOT_FOUND);
                // Returning inside the try still runs the finally block, which closes this result
                // set and the connection.
                return srq;
            }
            DbUtil.close(rs);

           /*------------------------------------------
             Check password
             ------------------------------------------*/

            rs = executeAuthQuery(srq, con);
            if (rs == null || !rs.next()) {
                Log.console("DbSecurity.checkAuthorization() : invalid password");
                srq.setReasonForCode(SecurityRequest.REASON_INVALID_PASSWORD);
                return srq;
            } else {
                // The user id is read from the first row only, by the subclass's column name.
                srq.userid = rs.getString(getUserIdColumn());
            }
            DbUtil.close(rs);

           /*------------------------------------------
             Check group memberships
             ------------------------------------------*/

            String[] required = secCtx.getAuthGroups();

            Vector<String> groups = new Vector<String>();
            rs = executeGroupQuery(srq, con);
            // Every row is collected, duplicates included, and a null result leaves the list
            // empty.
            while (rs != null && rs.next()) {
                groups.add(rs.getString(getGroupNameColumn()));
            }

            // One match is enough: with required groups {admin, editor} and user groups {editor},
            // authorized becomes true. An empty required list never authorizes.
            for (String next : required) {
                if (groups.contains(next)) {
                    srq.authorized = true;
                }
            }

            if (!srq.authorized) {
                Log.console("DbSecurity.checkAuthorization() : unauthorized");
                srq.setReasonForCode(SecurityRequest.REASON_GROUP_NOT_AUTHORIZED);
                return srq;
            } else {
                // Only granted requests get userGroups, and it holds all of the user's groups, not
                // just the matching ones.
                srq.userGroups = groups.toArray(new String[0]);
            }


        } catch (Exception exp) {
            Log.exception("checkAuthorization", exp);
            // Any exception from the queries or column reads is recorded as a system error that
            // carries the exception text.
            srq.setReasonForCode(SecurityRequest.REASON_SYSTEM_ERROR, exp.toString());
        } finally {
            DbUtil.close(rs);
            DbUtil.close(con);
        }

        return srq;
    }

}
