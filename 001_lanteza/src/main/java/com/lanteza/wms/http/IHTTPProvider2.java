/*
 * Adds init, a test of whether a request string is handled, and settable request filters and
 * authentication method to IHTTPProvider.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String requestStr);
	public void setRequestFilters(String requestFilters);
	public String getRequestFilters();
	public void setAuthenticationMethod(String authenticationMethod);
	public String getAuthenticationMethod();
}
