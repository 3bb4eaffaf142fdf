/*
 * Serves POST /kms/getDEK by reading the keytoken, org_id and operation parameters and asking
 * KeyManagementCache.getKMSModuleDEK for the key with the configured KMS module refresh token. The
 * returned JSON, marked status "success", is written as the response body. On an EARException or
 * JSONException the body instead carries status "failed" and err_msg. GET requests, and POSTs to
 * any other URI, get an empty response.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class KMSServlet extends HttpServlet 
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(KMSServlet.class.getName());
    
    public KMSServlet() 
    {
        super();
    }
    
    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        return;
    }
    
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {

        JSONObject responseJson = new JSONObject();
        String uri = request.getRequestURI();
        LOGGER.log(Level.INFO,"Request Details -------- Service Name:, Remote_Address:"+request.getRemoteAddr()+", Remote_Host:"+request.getRemoteHost()+", Remote_Port:"+request.getRemotePort()+", Remote_User:"+request.getRemoteUser()+" --------");
		// getRequestURI includes the context path, so the full URI must equal /kms/getDEK exactly
		// for anything to be written.
		if(uri.equals("/kms/getDEK"))
        {
			LOGGER.log(Level.INFO,"KMS Module::::KEY MANAGEMENT SERVLET CALLED(/kms/getDEK)::::");
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=test.txt;");
			response.setHeader("X-Download-Options", "noopen");
        	String keyToken = request.getParameter("keytoken");
        	String orgId = request.getParameter("org_id");
        	// operation must be an integer; a missing or non-numeric value throws
        	// NumberFormatException before the try block, so no failure JSON is written.
        	int operation = Integer.parseInt(request.getParameter("operation"));
        	try {
				responseJson = KeyManagementCache.getKMSModuleDEK(keyToken, orgId, operation, AgentConfiguration.getKMSModuleRefreshToken());
				// The status is added to the object that the cache returned.
				responseJson.put("status", "success");
			} 
        	catch (EARException | JSONException e) 
        	{
				LOGGER.log(Level.SEVERE, ":::KMS Module:::Exception while fetching key from local KMS Module::::", e);
				try 
				{
					responseJson.put("status", "failed");
					responseJson.put("err_msg", e.getMessage());
				} 
				catch (JSONException e1) 
				{
					LOGGER.log(Level.SEVERE, ":::::::::::JSONException While constructing failure JSON for getDEK from Docs Server:::::::::::::::",e1);
				}
        	}
        	response.getWriter().print(responseJson);
        }
        
    }
}
