// Stand-in for the Solvelix Connect server: refuses every call without a logged-in session, except login
// and the methods marked @DontCheckAuthorized.
package com.solvelix.connect.server.host;

import com.solvelix.connect.server.api.DontCheckAuthorized;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class SessionFilter implements ContainerRequestFilter {

    static final String USER_ID = "userId";

    @Context
    private ResourceInfo resourceInfo;
    @Context
    private HttpServletRequest request;

    @Override
    public void filter(ContainerRequestContext context) {
        Method method = resourceInfo.getResourceMethod();
        if (method == null || "login".equals(method.getName()) && resourceInfo.getResourceClass() == UserServlet.class) {
            return;
        }
        try {
            method = resourceInfo.getResourceClass().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            // keep the interface method
        }
        HttpSession session = request.getSession(false);
        if (!method.isAnnotationPresent(DontCheckAuthorized.class) && (session == null || session.getAttribute(USER_ID) == null)) {
            context.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("Not logged in.").build());
        }
    }
}
