/*
 * Wraps the Facebook SDK session in an enum singleton that is also its own session status
 * callback. activateApp must run first: it creates and sets the active session and collects the
 * permissions that logIn later requests. Both logIn and the SDK's call callback end in
 * nativeOnLogIn once the session reaches an opened state. Picture posting gathers string settings
 * through setPostPictureParam. postPicture then copies the image bytes and, on the main thread,
 * sends one request batch that stages the image, creates an Open Graph object pointing at it and
 * publishes an action on that object.
 */
package shared.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import shared.Debug;
import shared.activity.ActivityManager;
import shared.activity.ActivityResultHandler;

public enum FbManager implements Session.StatusCallback
{
    /**
     * The only constant, so every caller shares one session, one permission list and one set of
     * picture parameters, whether reached through Instance or GetInstance.
     */
    Instance;

    public static FbManager GetInstance() { return Instance; }

    /**
     * Filled by activateApp and handed to openForPublish in logIn. Entries are only appended, and
     * only on the call that first creates the active session.
     */
    private List<String> _permission = new ArrayList<String>();

    // Map to persist all the parameters of the app and the current posted picture
    private Bundle _postPictureParams = new Bundle();


    /**
     * Does nothing once any active session exists, so a second call keeps the first app id and
     * adds no permissions. On the first call it also reports app activation to AppEventsLogger
     * before building the session.
     */
    public void activateApp(String appId, String[] permissions)
    {
        if (Session.getActiveSession() == null)
        {
            Activity activity = ActivityManager.Instance.getMainActivity();
            AppEventsLogger.activateApp(activity, appId);

            Session session = new Session.Builder(activity).setApplicationId(appId).build();
            Session.setActiveSession(session);

            // add all permissions needed for your app
            for (String perm : permissions)
            {
                _permission.add(perm);
            }
        }
    }

    /**
     * Precondition: activateApp has already set an active session, because getState is called on
     * it without a null check.
     */
    public void logIn()
    {
        Activity activity = ActivityManager.Instance.getMainActivity();
        Session session = Session.getActiveSession();

        switch (session.getState())
        {
            case OPENED:
            case OPENED_TOKEN_UPDATED:
                // already logged in
                onLogIn();
                break;
            case CREATED_TOKEN_LOADED:
            {
                // a cached token exists, open the session from it
                Session.openActiveSession(activity, false, this);
                break;
            }
            default:
            {
                if (session.isClosed())
                {
                    // a closed session can't be opened again, so log in with a new one for the same app
                    session = new Session.Builder(activity).setApplicationId(session.getApplicationId()).build();
                    Session.setActiveSession(session);
                }
                // the login UI's result must reach the session, which then calls back
                ActivityManager.Instance.getMainActivity().addOnActivityResult(new ActivityResultHandler()
                {
                    // Stays registered until the session reports that it handled a result, so
                    // results of unrelated requests pass through and leave the handler in place.
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data)
                    {
                        if (Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data)) {
                            ActivityManager.Instance.getMainActivity().removeActivityResultHandler(this);
                        }
                    }
                });
                // open the session requesting the publish permissions
                session.openForPublish(new Session.OpenRequest(activity).setPermissions(_permission).setCallback(this));
                break;
            }
        }
    }

    /**
     * The cleared session stays the active one. A later logIn sees it as closed and builds a fresh
     * session with the same app id.
     */
    public void logOut()
    {
        // clear all session data, so on next log in you will get a new UID
        Session session = Session.getActiveSession();
        session.closeAndClearTokenInformation();
    }

    /**
     * Called by the SDK for sessions opened in logIn. Only the two opened states lead to onLogIn;
     * other states and the exception argument are not acted on here.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        switch (state)
        {
            case OPENED:
            case OPENED_TOKEN_UPDATED:
                onLogIn();
                break;
        }
    }

    private void onLogIn()
    {
       this.nativeOnLogIn();
    }

    /**
     * A later call with the same name replaces the earlier value.
     */
    public void setPostPictureParam(String paramName, String paramValue)
    {
        _postPictureParams.putString(paramName, paramValue);
    }

    /**
     * The argument must be a java.nio.ByteBuffer whose position is zero. The array is sized by
     * limit, so with any other position fewer bytes remain and get throws
     * BufferUnderflowException.
     */
    public void postPicture(Object byteBuffer)
    {
        final ByteBuffer buffer = (ByteBuffer) byteBuffer;
        final byte[] pictureData = new byte[buffer.limit()];
        buffer.get(pictureData);

        // The bytes are copied on the calling thread, so the posted runnable holds its own array
        // rather than the buffer.
        ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
        {
            private byte[] _pictureData;

            // Lets the anonymous runnable take the array as a field; it returns this so the call
            // can be chained onto the constructor expression.
            public Runnable init(byte[] pictureData)
            {
                _pictureData = pictureData;
                return this;
            }
            @Override
            public void run()
            {
                try {
                    PostComicStoryToFacebook(_pictureData);
                } catch (JSONException e) {
                    Debug.Log("FACEBOOK DEBUG: Posting to Facebook failed.");
                }
            }
        }.init(pictureData), true);
    }

    /**
     * Builds three requests into one batch. Later entries refer to earlier results through batch
     * entry names in expressions such as "{result=imageUpload:$.uri}", which the server resolves.
     * The batch runs asynchronously, and each outcome is only logged by the three callbacks.
     */
    public void PostComicStoryToFacebook(byte[] imageData) throws JSONException
    {
        RequestBatch requestBatch = new RequestBatch();

        //INDIVIDUAL REQUEST TO CREATE AN IMAGE FOR STAGING ON THE GRAPH////////
        Bundle imageParams = new Bundle();
        // The bytes must hold an encoded image that BitmapFactory can decode, such as PNG or JPEG.
        Bitmap thePic = BitmapFactory.decodeByteArray(imageData,0,imageData.length);
        imageParams.putParcelable("file", thePic);

        Request.Callback imageCallback = new Request.Callback()
        {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Debug.Log("FACEBOOK DEBUG: ERROR IMAGE STAGING");
                } else {
                    Debug.Log("FACEBOOK DEBUG: SUCCESS IMAGE STAGING");
                }
            }
        };

        Request request = new Request(Session.getActiveSession(),"me/staging_resources", imageParams, HttpMethod.POST, imageCallback);
        // This name is what the object's image url refers to further down.
        request.setBatchEntryName("imageUpload");
        requestBatch.add(request);

        //INDIVIDUAL REQUEST TO CREATE AN OPEN GRAPH OBJECT////////
        String appNamespace = _postPictureParams.getString("namespace_type");

        Debug.Log("FACEBOOK DEBUG: APP NAMESPACE:" + appNamespace);

        OpenGraphObject frameGraphObject = OpenGraphObject.Factory.createForPost(appNamespace);
        frameGraphObject.setTitle(" ");

        GraphObject imageGraphObject = GraphObject.Factory.create();
        // A batch reference, not a literal URL: the server substitutes the uri returned by the
        // imageUpload entry.
        imageGraphObject.setProperty("url", "{result=imageUpload:$.uri}");
        imageGraphObject.setProperty("explicitly_shared", "true");
        imageGraphObject.setProperty("user_generated", "true");

        GraphObjectList<GraphObject> frameImage = GraphObject.Factory.createList(GraphObject.class);
        frameImage.add(imageGraphObject);
        frameGraphObject.setImage(frameImage);

        Bundle objectParams = new Bundle();
        objectParams.putString("object",frameGraphObject.toString());

        Request.Callback objectCallback = new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Debug.Log("FACEBOOK DEBUG: ERROR OBJECT REQUEST CALLBACK");
                    Debug.Log("FACEBOOK DEBUG: " + error.getErrorMessage());

                } else {
                    Debug.Log("FACEBOOK DEBUG: SUCCESS OBJECT REQUEST CALLBACK");
                }
            }
        };

        request = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(),frameGraphObject, objectCallback);
        // Referenced by the action property below, which receives this object's id.
        request.setBatchEntryName("objectCreate");
        requestBatch.add(request);

        //INDIVIDUAL REQUEST TO PUBLISH AN OPEN GRAPH ACTION ON THE PREVIOUSLY CREATED OBJECT FROM ABOVE
        Request.Callback publishCallback = new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Debug.Log("FACEBOOK DEBUG: ERROR PUBLISH REQUEST CALLBACK");
                    Debug.Log("FACEBOOK DEBUG: " + error.getErrorMessage());

                } else {
                    Debug.Log("FACEBOOK DEBUG: SUCCESS PUBLISH REQUEST CALLBACK");
                }
            }
        };


        Bundle postParams = new Bundle();

        postParams.putString(_postPictureParams.getString("object"), "http://samples.ogp.me/717575934999847");
        postParams.putString("fb:explicitly_shared", "true");

        // The action type comes from "namespace_action". The property named by the "object"
        // parameter is set to the id produced by objectCreate, which links the action to the new
        // object.
        OpenGraphAction action = OpenGraphAction.Factory.createForPost(_postPictureParams.getString("namespace_action"));
        action.setProperty(_postPictureParams.getString("object"), "{result=objectCreate:$.id}");
        action.setExplicitlyShared(true);

        // Has no batch entry name, because no later request refers to it.
        Request request_action = Request.newPostOpenGraphActionRequest(Session.getActiveSession(), action, publishCallback);
        requestBatch.add(request_action);
        requestBatch.executeAsync();
    }

    // Implemented in native code
    private native void nativeOnLogIn();
}
