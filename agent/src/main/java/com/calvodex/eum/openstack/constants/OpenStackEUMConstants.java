/*
 * Holds shared string constants for an OpenStack monitor: configuration property keys, the
 * block-storage service type names for each Cinder API generation, and relative REST paths that
 * are appended to service endpoints.
 */
package com.calvodex.eum.openstack.constants;

public class OpenStackEUMConstants {
	
	public static final String BASE_AUTH_URL_PROP = "baseAuthURL";
	public static final String AUTH_URL_PROP = "authURL";	
	public static final String RESOURCEID_PROP = "resourceid";


	public static final String CINDER_SERVICE_V1 = "volume";
    public static final String CINDER_SERVICE_V2 = "volumev2";
    public static final String CINDER_SERVICE_V3 = "volumev3";
    public static final String CINDER_SERVICE_BLOCK_STORAGE = "block-storage";

    
/********************************* Relative URLs ************************************/	
	
	//API

	public static final String TOKEN_API_TILL_V3 = "/tokens";
	/**
	 * These older token paths pair POST /tokens with GET /tenants; TOKEN_API and
	 * TOKEN_VALIDITY_API below are the Keystone v3 forms.
	 */
	public static final String TOKEN_VALIDITY_API_TILL_V3= "/tenants";
	public static final String TOKEN_API = "/auth/tokens";
	public static final String TOKEN_VALIDITY_API = "/services";
	/**
	 * all_tenants=1 asks Nova for servers across every project, not only the token's own project.
	 */
	public static final String LIST_SERVERS_API = "/servers/detail?all_tenants=1";
	/**
	 * The trailing slash lets an image ID be appended directly.
	 */
	public static final String GET_IMAGE_API = "/images/";
	
	//Hypervisor
	public static final String LIST_HYPERVISORS_API = "/os-hypervisors"; 
	
	//Compute service
	public static final String LIST_COMPUTE_SERVICES_API = "/os-services"; 
	
	//Networking Agents
	public static final String LIST_NETWORK_AGENTS_API = "/v2.0/agents";
		
	//Get images
	public static final String LIST_IMAGES_API = "/v2/images"; 
	
	public static final String LIST_CINDER_SERVICES_V3 = "/v3/";
	public static final String LIST_CINDER_SERVICES_API = "/os-services";
	
}
