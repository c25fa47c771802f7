// Stand-in for the Solvelix Connect host: the base of every plugin servlet, made per request.
package com.solvelix.connect.server.api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

public abstract class SolvelixServlet {

    protected final HttpServletRequest request;
    protected final SecurityContext sc;
    protected final String extensionName;

    public SolvelixServlet(HttpServletRequest request, SecurityContext sc, String extensionName) {
        this.request = request;
        this.sc = sc;
        this.extensionName = extensionName;
    }

    /** A servlet that names no extension; the flag changes nothing in this stand-in. */
    public SolvelixServlet(HttpServletRequest request, SecurityContext sc, boolean initLogin) {
        this(request, sc, (String) null);
    }
}
