/*
 * Exposes xcgs as JAX-RS endpoints: listing with offset and limit, reading one by name, and
 * applying an update request either to the collection or to a named xcg. Every handler first
 * creates the WebContextHolder context and then authenticates with validateAndInit. It releases
 * the context in a finally block, so the context is cleared even when validation or the resource
 * throws. The work itself is done by an XcgListResource built from the authenticated user's data.
 */
package com.obtaren.msms.rest.base.resources.xcgs;

import com.obtaren.msms.rest.base.QueryParams;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.UpdateRequest;
import com.obtaren.msms.rest.base.WebAPIBase;
import com.obtaren.msms.rest.base.WebContextHolder;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.log4j.Logger;

@Path("/xiv/{version:v2}/xcgs/")
@Produces({"application/xml; qs=0.9", "application/json"})
public class XcgWebAPI extends WebAPIBase {

    private static final Logger log = Logger.getLogger(XcgWebAPI.class);
    private final static String XCG_NAME_PARAM = "xcg_name";
    // Message for a request whose body sets xcg_name while the name is also given in the path.
    private static final String CONNOT_BE_IN_BODY = "The parameter cannot be defined in the request body: " + XCG_NAME_PARAM;

    @GET
    public ResponseJSON getXcgs(@HeaderParam("Authorization") String auth) {
        try {
            WebContextHolder.create(context);
            validateAndInit(auth, log);

            XcgListResource resource = new XcgListResource(getUserAuthData());
            QueryParams queryParams = getQueryParams();
            return resource.getList(queryParams.getOffset(), queryParams.getLimit());
        } finally {
            WebContextHolder.release();
        }
    }

    // The name follows a colon after xcgs/ and must contain at least one letter or digit, with the
    // other listed characters or percent-encoded bytes allowed around it.
    @GET
    @Path(":{xcg_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
    public ResponseJSON getXcg(@HeaderParam("Authorization") String auth, @PathParam(XCG_NAME_PARAM) String name) {
        try {
            WebContextHolder.create(context);
            validateAndInit(auth, log);

            XcgListResource resource = new XcgListResource(getUserAuthData(), name);
            return resource.getSingleElement();
        } finally {
            WebContextHolder.release();
        }
    }

    @POST
    public ResponseJSON updateMirror(@HeaderParam("Authorization") String auth, List<UpdateRequest> requests) {

        try {
            WebContextHolder.create(context);
            validateAndInit(auth, log);
            validateUpdateRequests(requests, false);
            XcgListResource resource = new XcgListResource(getUserAuthData());

            // Only the first request of the validated list is processed.
            return resource.processUpdateRequest(requests.get(0));
        } finally {
            WebContextHolder.release();
        }
    }

    @POST
    @Path(":{xcg_name:([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*?[a-zA-Z0-9]+([a-zA-Z0-9()+,\\-.:=@;$_!*']|%[0-9a-fA-F]{2})*}")
    public ResponseJSON updateMirror(@HeaderParam("Authorization") String auth, @PathParam(XCG_NAME_PARAM) String xcgName, List<UpdateRequest> requests) {

        try {
            WebContextHolder.create(context);
            validateAndInit(auth, log);
            validateUpdateRequests(requests, false);
            UpdateRequest request = requests.get(0);
            // The path name is inserted into the request's parameters; a non-null result is taken
            // as the body having already defined xcg_name, which is rejected.
            if (request.addParameter(XCG_NAME_PARAM, xcgName) != null) {
                throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(CONNOT_BE_IN_BODY));
            }

            XcgListResource resource = new XcgListResource(getUserAuthData());
            return resource.processUpdateRequest(requests.get(0));
        } finally {
            WebContextHolder.release();
        }
    }
}
