/*
 * Holds a signed-in account's profile and wraps the account endpoints (login, logout, password
 * change, password reset, and listing, adding or deleting saved addresses) as asynchronous Volley
 * requests. Each call builds its URL from the application's hostname and key, followed by either
 * the API token (login, forgot password) or the current session token taken from
 * ApplicationInstance.user. It then shows the hosting activity's progress indicator and queues a
 * request with caching turned off. The reply handler hides the indicator, parses the JSON body,
 * and gives the caller's listener either a parsed result or a ServerResponse describing the
 * failure. Login stores the raw reply through UserDA; logout removes the stored login and clears
 * ApplicationInstance.user.
 */
package com.garronia.model;

import android.content.Context;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.da.UserDA;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder with public fields, filled by convertToObject from a server JSON object and
 * used by the static request helpers below.
 */
public class User {

	public int id;
    public String name;
    public String lastname;
    public String email;
    public String password;
    /**
     * Stays null when the JSON has no image key or holds an explicit null there.
     */
    public CustomImage image;
    public String telephone;
    /**
     * Never null after convertToObject: a missing or null dob becomes an empty string.
     */
    public String dob;
    public int sex;
    public String created;
    public String last_login;
    public int status;
    /**
     * Token placed as the last URL path segment by logout, changePassword and the three address
     * calls; it holds the fixed text "token" when the JSON carried no session object.
     */
    public String session;

    /**
     * Returns null only for a null input; otherwise a User is always built, with optInt giving 0
     * and optString giving an empty string for any missing key, so a partial object never throws
     * here.
     */
    public static User convertToObject(JSONObject jsonObject){
        User object = null;

        if(jsonObject != null){
            object = new User();
            object.id = jsonObject.optInt("id");
            object.name = jsonObject.optString("name");
            object.lastname = jsonObject.optString("lastname");
            object.email = jsonObject.optString("email");
            // isNull is true both for a missing key and for an explicit JSON null, so image is
            // parsed only when a real value is present.
            if(!jsonObject.isNull("image")){
                object.image = CustomImage.convertToObject(jsonObject.optJSONObject("image"));
            }
            object.telephone = jsonObject.optString("telephone");
            // The isNull check matters because optString on a JSON null yields the text "null"
            // instead of the empty fallback.
            if(!jsonObject.isNull("dob")) {
                object.dob = jsonObject.optString("dob");
            }
            else{
                object.dob = "";
            }
            object.sex = jsonObject.optInt("sex");
            object.created = jsonObject.optString("created");
            object.last_login = jsonObject.optString("last_login");
            object.status = jsonObject.optInt("status");
            // The token sits one level down, under session.session_token, rather than on the user
            // object itself.
            if(!jsonObject.isNull("session")) {
                JSONObject session = jsonObject.optJSONObject("session");
                object.session = session.optString("session_token");
            }
            else{
                object.session = "token";
            }
        }

        return object;
    }

	/**
	 * Ends the current session on the server and, on any successful HTTP reply, clears the stored
	 * login for this shop and the in-memory user, then calls the listener with null; the reply
	 * body is not read. ApplicationInstance.user must be non-null when this is called, since its
	 * session is read to build the URL.
	 */
	public static void logout(final Context context, final OnLogoutListener listener){
        MyApplication application = (MyApplication)context.getApplicationContext();
        // Example: hostname h, key k and session s give the URL h/logout/k/s.
        String url = String.format("%s/logout/%s/%s", application.API_HOSTNAME, application.API_KEY, ApplicationInstance.user.session);
        // Only these two base activity types expose showProgress; any other Context, such as the
        // application itself, runs the request with no indicator.
        if(context instanceof AbstractFragmentActivity){
            AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
            activity.showProgress(true);
        }
        else if(context instanceof AbstractActivity){
            AbstractActivity activity = (AbstractActivity)context;
            activity.showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The indicator is turned off first in both the success and the error handler, so
                // it does not stay visible once the request ends either way.
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                MyApplication application = (MyApplication)context.getApplicationContext();
                // Local sign-out happens only here, on a successful reply; after a network error
                // the stored login and ApplicationInstance.user are left as they were.
                UserDA.removeUserLogin(context,application.SHOP_ID);
                ApplicationInstance.user = null;

                if(listener != null){
                    // A null ServerResponse is how OnLogoutListener signals success.
                    listener.onEventListener(null);
                }
            }
        },new Response.ErrorListener() {
        	
            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                // The failure passed on is built from the Volley error, with the context available
                // to ServerResponse for resolving its message.
                ServerResponse response = new ServerResponse(context,error);

                if(listener != null){
                    listener.onEventListener(response);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                MyApplication application = (MyApplication)context.getApplicationContext();
                params.put("device_token",application.GCM_REGISTRATION_ID == null ? "" : application.GCM_REGISTRATION_ID);
                params.put("type","android");
                return params;
            }
        };

        // With caching off, every call reaches the server instead of being answered from a stored
        // reply.
        sr.setShouldCache(false);
        // Queued on the app-wide queue; this method returns before any reply arrives, and results
        // reach the caller only through the listener.
        MyApplication.getInstance().addToRequestQueue(sr);
	}

	/**
	 * Sends the old, new and confirmation passwords as form fields under the current session. The
	 * listener receives the user parsed from the reply's data on success, or a ServerResponse on
	 * failure. Unlike login, nothing is written through UserDA and ApplicationInstance.user is not
	 * replaced.
	 */
	public static void changePassword(final Context context,String oldPassword,String newPassword,String confPassword,final OnChangePasswordListener listener){

        MyApplication application = (MyApplication)context.getApplicationContext();
        String url = String.format("%s/changePassword/%s/%s", application.API_HOSTNAME, application.API_KEY, ApplicationInstance.user.session);
        if(context instanceof AbstractFragmentActivity){
            AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
            activity.showProgress(true);
        }
        else if(context instanceof AbstractActivity){
            AbstractActivity activity = (AbstractActivity)context;
            activity.showProgress(true);
        }

        // Copied into final locals so the anonymous request subclass can read them later, when
        // Volley calls getParams.
        final String finalOldPassword = oldPassword;
        final String finalNewPassword = newPassword;
        final String finalConfPassword = confPassword;
        StringRequest sr = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                try{
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt returns 0 for a missing or non-numeric status as well, so a body
                    // without a usable status is treated as a failure and handed whole to
                    // ServerResponse.
                    if(jsonObject.optInt("status") == 0){
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if(listener != null){
                            listener.onEventListener(null,serverResponse);
                        }
                    }
                    else{
                        // Any nonzero status counts as success. If data is absent, convertToObject
                        // returns null and the listener receives null for both arguments.
                        User user = User.convertToObject(jsonObject.optJSONObject("data"));
                        if(listener != null){
                            listener.onEventListener(user,null);
                        }
                    }
                }
                catch(JSONException ex){
                    // Reached when the body is not a JSON object; the caller gets the generic
                    // parse-error text from resources, not the raw body.
                    ex.printStackTrace();
                    ServerResponse errorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null){
                        listener.onEventListener(null,errorResponse);
                    }
                }
            }
        },new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                ServerResponse response = new ServerResponse(context, error);

                if (listener != null) {
                    listener.onEventListener(null, response);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("old_password",finalOldPassword);
                params.put("new_password",finalNewPassword);
                params.put("conf_password",finalConfPassword);
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
	}
	
	/**
	 * Signs in with an email and password against the API token, since no session exists yet. On
	 * success, the full reply text is saved through UserDA under the shop ID, and the user parsed
	 * from data is passed to the listener. ApplicationInstance.user is not set here, so the caller
	 * or the code that reads the stored login must do that.
	 */
	public static void login(final Context context,String email,String password,final OnLoginListener listener){

        MyApplication application = (MyApplication)context.getApplicationContext();
        // Example: hostname h, key k and token t give the URL h/login/k/t.
        String url = String.format("%s/login/%s/%s", application.API_HOSTNAME, application.API_KEY, application.API_TOKEN);
        if(context instanceof AbstractFragmentActivity){
            AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
            activity.showProgress(true);
        }
        else if(context instanceof AbstractActivity){
            AbstractActivity activity = (AbstractActivity)context;
            activity.showProgress(true);
        }

        final String finalPassword = password;
        final String finalEmail = email;
        StringRequest sr = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                try{

                    JSONObject jsonObject = new JSONObject(response);
                    // Same status rule as changePassword: 0 or missing means failure, and the
                    // whole body becomes the ServerResponse.
                    if(jsonObject.optInt("status") == 0){
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if(listener != null){
                            listener.onEventListener(null,serverResponse);
                        }
                    }
                    else{
                        MyApplication application = (MyApplication)context.getApplicationContext();
                        // The complete reply, including status and data, is stored before data is
                        // parsed. It is stored even when data later yields a null user.
                        UserDA.setUserLogin(context,response,application.SHOP_ID);
                        User user = User.convertToObject(jsonObject.optJSONObject("data"));
                        if(listener != null){
                            listener.onEventListener(user,null);
                        }
                    }
                }
                catch(JSONException ex){
                    ex.printStackTrace();
                    ServerResponse errorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null){
                        listener.onEventListener(null,errorResponse);
                    }
                }
            }
        },new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                ServerResponse response = new ServerResponse(context, error);

                if (listener != null) {
                    listener.onEventListener(null, response);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                MyApplication application = (MyApplication)context.getApplicationContext();
                params.put("email",finalEmail);
                // The password is replaced by its md5 digest from StringHelper before it is put
                // into the form body.
                params.put("password", StringHelper.md5(finalPassword));
                // Along with the device token and the type android, this matches the fields logout
                // sends, so the server receives the same device identity on sign-in and sign-out.
                params.put("device_token",application.GCM_REGISTRATION_ID == null ? "" : application.GCM_REGISTRATION_ID);
                params.put("type","android");
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
	}
	
	/**
	 * Asks the server to start a password reset for the given email, using the API token because
	 * no session is needed. The listener gets null on success or a ServerResponse on failure,
	 * matching the single argument of OnForgotPasswordListener.
	 */
	public static void forgotPassword(final Context context, String email, final OnForgotPasswordListener listener){

        MyApplication application = (MyApplication)context.getApplicationContext();
        String url = String.format("%s/forgotPassword/%s/%s", application.API_HOSTNAME, application.API_KEY, application.API_TOKEN);
        if(context instanceof AbstractFragmentActivity){
            AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
            activity.showProgress(true);
        }
        else if(context instanceof AbstractActivity){
            AbstractActivity activity = (AbstractActivity)context;
            activity.showProgress(true);
        }

        final String finalEmail = email;
        StringRequest sr = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                try{
                    JSONObject jsonObject = new JSONObject(response);
                    // As in the other calls, a status of 0 or a missing status is the failure
                    // case.
                    if(jsonObject.optInt("status") == 0){
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if(listener != null){
                            listener.onEventListener(serverResponse);
                        }
                    }
                    else {
                        // A success reply carries no payload the caller needs, so null alone
                        // signals it.
                        if(listener != null){
                            listener.onEventListener(null);
                        }
                    }
                }
                catch(JSONException ex){
                    ex.printStackTrace();
                    ServerResponse errorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null){
                        listener.onEventListener(errorResponse);
                    }
                }
            }
        },new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity){
                    AbstractFragmentActivity activity = (AbstractFragmentActivity)context;
                    activity.showProgress(false);
                }
                else if(context instanceof AbstractActivity){
                    AbstractActivity activity = (AbstractActivity)context;
                    activity.showProgress(false);
                }

                // Network and HTTP errors end here, with the same single-argument callback shape
                // as the parsed failure above.
                ServerResponse response = new ServerResponse(context, error);

                if (listener != null) {
                    listener.onEventListener(response);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("email",finalEmail);
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
	}

    /**
     * In every path of login, at most one argument is non-null; a success reply without data gives
     * null for both.
     */
    public interface OnLoginListener{
        public void onEventListener(User object,ServerResponse response);
    }

    /**
     * A null argument means the reset request succeeded.
     */
    public interface OnForgotPasswordListener{
        public void onEventListener(ServerResponse response);
    }

    /**
     * Same contract as OnLoginListener: the user on success, a ServerResponse on failure, and both
     * null for a success reply that has no data.
     */
    public interface OnChangePasswordListener{
        public void onEventListener(User object,ServerResponse response);
    }

    /**
     * A null argument means the logout request succeeded and local state was cleared.
     */
    public interface OnLogoutListener{
        public void onEventListener(ServerResponse response);
    }

    /**
     * Shared by getAddress, deleteAddress and addAddress. On success, each of them passes the full
     * address list from the reply, never a single changed entry.
     */
    public interface OnGetAddressListener{
        public void onEventListener(List<UserAddress> addresses,ServerResponse response);
    }


    /**
     * Fetches the signed-in user's saved addresses. With no signed-in user, it answers at once, on
     * the calling thread, with a session-timeout ServerResponse and sends no request.
     */
    public static void getAddress(final Context context, final OnGetAddressListener listener){
        if(ApplicationInstance.user == null) {
            ServerResponse response = new ServerResponse("Session timeout! Please re-login again");
            listener.onEventListener(null,response);
        }
        else {
            MyApplication application = (MyApplication) context.getApplicationContext();
            // All three address calls use API_HOSTNAME_SHOPPING rather than API_HOSTNAME, with the
            // session as the last path segment.
            String url = String.format("%s/getUserAddress/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, ApplicationInstance.user.session);

            if (context instanceof AbstractFragmentActivity) {
                AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                activity.showProgress(true);
            } else if (context instanceof AbstractActivity) {
                AbstractActivity activity = (AbstractActivity) context;
                activity.showProgress(true);
            }

            // A GET with no getParams override, so the session in the URL is the only input the
            // server receives.
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    if (context instanceof AbstractFragmentActivity) {
                        AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                        activity.showProgress(false);
                    } else if (context instanceof AbstractActivity) {
                        AbstractActivity activity = (AbstractActivity) context;
                        activity.showProgress(false);
                    }

                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.optInt("status") == 0){
                            ServerResponse serverResponse = new ServerResponse(jsonObject);
                            if(listener != null){
                                listener.onEventListener(null,serverResponse);
                            }
                        }
                        else{
                            // convertToArray turns a missing data array into an empty list, so the
                            // success path always delivers a non-null list.
                            List<UserAddress> addresses = UserAddress.convertToArray(jsonObject.optJSONArray("data"));
                            if(listener != null){
                                listener.onEventListener(addresses,null);
                            }
                        }
                    }
                    catch(JSONException ex){
                        ex.printStackTrace();
                        ServerResponse errorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                        if(listener != null){
                            listener.onEventListener(null,errorResponse);
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (context instanceof AbstractFragmentActivity) {
                        AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                        activity.showProgress(false);
                    } else if (context instanceof AbstractActivity) {
                        AbstractActivity activity = (AbstractActivity) context;
                        activity.showProgress(false);
                    }

                    ServerResponse response = new ServerResponse(context, error);

                    if (listener != null) {
                        listener.onEventListener(null, response);
                    }
                }
            });

            sr.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(sr);
        }
    }


    /**
     * Deletes the saved address with the given ID under the current session. On success, the
     * listener gets the list the server returns in data, empty if none. The same session-timeout
     * short circuit as getAddress applies when no user is signed in.
     */
    public static void deleteAddress(final Context context,final int userAddressID, final OnGetAddressListener listener){
        if(ApplicationInstance.user == null) {
            ServerResponse response = new ServerResponse("Session timeout! Please re-login again");
            listener.onEventListener(null,response);
        }
        else {
            MyApplication application = (MyApplication) context.getApplicationContext();
            String url = String.format("%s/deleteUserAddress/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, ApplicationInstance.user.session);
            if (context instanceof AbstractFragmentActivity) {
                AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                activity.showProgress(true);
            } else if (context instanceof AbstractActivity) {
                AbstractActivity activity = (AbstractActivity) context;
                activity.showProgress(true);
            }

            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    if (context instanceof AbstractFragmentActivity) {
                        AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                        activity.showProgress(false);
                    } else if (context instanceof AbstractActivity) {
                        AbstractActivity activity = (AbstractActivity) context;
                        activity.showProgress(false);
                    }

                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        // A status of 0 or a missing status means the delete failed, and the whole
                        // body is passed on as the ServerResponse.
                        if(jsonObject.optInt("status") == 0){
                            ServerResponse serverResponse = new ServerResponse(jsonObject);
                            if(listener != null){
                                listener.onEventListener(null,serverResponse);
                            }
                        }
                        else{
                            List<UserAddress> addresses = UserAddress.convertToArray(jsonObject.optJSONArray("data"));
                            if(listener != null){
                                listener.onEventListener(addresses,null);
                            }
                        }
                    }
                    catch(JSONException ex){
                        ex.printStackTrace();
                        ServerResponse errorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                        if(listener != null){
                            listener.onEventListener(null,errorResponse);
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (context instanceof AbstractFragmentActivity) {
                        AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                        activity.showProgress(false);
                    } else if (context instanceof AbstractActivity) {
                        AbstractActivity activity = (AbstractActivity) context;
                        activity.showProgress(false);
                    }

                    ServerResponse response = new ServerResponse(context, error);

                    if (listener != null) {
                        listener.onEventListener(null, response);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The ID is sent as its decimal text, for example 42 becomes "42", under the
                    // user_address key.
                    params.put("user_address", String.valueOf(userAddressID));
                    return params;
                }
            };

            sr.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(sr);
        }
    }

    /**
     * Adds a saved address built from the name, email, telephone and address arguments. It reports
     * the resulting list, or a failure, exactly as deleteAddress does, and short-circuits the same
     * way when no user is signed in.
     */
    public static void addAddress(final Context context,final String name, final String email, final String telephone, final String address, final OnGetAddressListener listener){
        if(ApplicationInstance.user == null) {
            ServerResponse response = new ServerResponse("Session timeout! Please re-login again");
            listener.onEventListener(null,response);
        }
        else {
            MyApplication application = (MyApplication) context.getApplicationContext();
            String url = String.format("%s/addUserAddress/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, ApplicationInstance.user.session);

            if (context instanceof AbstractFragmentActivity) {
                AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                activity.showProgress(true);
            } else if (context instanceof AbstractActivity) {
                AbstractActivity activity = (AbstractActivity) context;
                activity.showProgress(true);
            }

            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    if (context instanceof AbstractFragmentActivity) {
                        AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                        activity.showProgress(false);
                    } else if (context instanceof AbstractActivity) {
                        AbstractActivity activity = (AbstractActivity) context;
                        activity.showProgress(false);
                    }

                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        // Same status rule as the other address calls: 0 or missing is a failure,
                        // anything else carries the updated list in data.
                        if(jsonObject.optInt("status") == 0){
                            ServerResponse serverResponse = new ServerResponse(jsonObject);
                            if(listener != null){
                                listener.onEventListener(null,serverResponse);
                            }
                        }
                        else{
                            List<UserAddress> addresses = UserAddress.convertToArray(jsonObject.optJSONArray("data"));
                            if(listener != null){
                                listener.onEventListener(addresses,null);
                            }
                        }
                    }
                    catch(JSONException ex){
                        ex.printStackTrace();
                        ServerResponse errorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                        if(listener != null){
                            listener.onEventListener(null,errorResponse);
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (context instanceof AbstractFragmentActivity) {
                        AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                        activity.showProgress(false);
                    } else if (context instanceof AbstractActivity) {
                        AbstractActivity activity = (AbstractActivity) context;
                        activity.showProgress(false);
                    }

                    ServerResponse response = new ServerResponse(context, error);

                    if (listener != null) {
                        listener.onEventListener(null, response);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The four arguments are captured as final parameters and read here, when
                    // Volley builds the form body; they are sent as given.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("name",name);
                    params.put("email",email);
                    params.put("telephone",telephone);
                    params.put("address",address);
                    return params;
                }
            };

            sr.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(sr);
        }
    }

}
