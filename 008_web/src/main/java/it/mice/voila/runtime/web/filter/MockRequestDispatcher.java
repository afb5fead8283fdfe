package it.mice.voila.runtime.web.filter;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Implementation simply delegates to the real dispatcher but passes in the
 * request wrapped by the given mock request, so that the forward() and include()
 * methods use it instead of the one that was passed as a parameter.
 */
public class MockRequestDispatcher implements RequestDispatcher {

    /**
     * The dispatcher is resolved once, here, from the request wrapped by mockRequest, so the url
     * is interpreted against that request and not the wrapper.
     */
    public MockRequestDispatcher(HttpServletRequestWrapper mockRequest, String url)
    {
        wrappedRequestDispatcher = mockRequest.getRequest().getRequestDispatcher(url);
        this.mockRequest = mockRequest;
    }

    /**
     * The request argument is always ignored; the request wrapped by mockRequest is passed on
     * instead, and include does the same.
     */
    public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        wrappedRequestDispatcher.forward(mockRequest.getRequest(), response);
    }

    public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        wrappedRequestDispatcher.include(mockRequest.getRequest(), response);
    }

    private RequestDispatcher wrappedRequestDispatcher;
    private HttpServletRequestWrapper mockRequest;
}
