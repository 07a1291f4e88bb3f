/*
 * Wraps one JSON HTTP call to the server in a reusable object. The constructor and the param
 * methods build URL from baseUrl, an optional fixed API prefix, the path and, for GET or when
 * postParamsToUri is set, the params as a query string. exec resets the result fields, applies
 * paging and starts an SSRequestTask on the AsyncTask pool. The task sends the request through a
 * fresh Apache HttpClient and writes ok, resultCode, the error texts and the response back into
 * this object under its lock. It then calls the background listener on the worker thread and, in
 * onPostExecute, the main listener, before the response fields are cleared.
 */
package com.weldevex.shoppingscout;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.weldevex.shoppingscout.model.entity.User;
import com.weldevex.shoppingscout.utils.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Instances are reused across runs: each exec clears the previous result, so the fields only mean
 * something once a finish listener has fired.
 */
public class SSRequest
{
    //Constants
    private static final int REQUEST_TIMEOUT_CONNECTION = 20000;
    /**
     * Both timeouts are in milliseconds and go to HttpConnectionParams in createHttpClient: 20000
     * ms to connect, and 20000 ms of socket silence while reading.
     */
    private static final int REQUEST_TIMEOUT_RESPONSE = 20000;
    /**
     * Set by setDefaultError whenever a run throws, or when a failing reply carries no message of
     * its own.
     */
    public static final String ERROR_MESSAGE_DEFAULT = "A problem occured when communicating with server. Please check your internet connection and try again.";

    //Enums
    public enum SSRequestMethod
    {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Chooses which query param execWithPageAndBeforeId adds: paging_page with a page counter,
     * paging_before_id with an id from the caller, or neither.
     */
    public enum SSRequestPagingType
    {
        PAGING_PAGE,
        PAGING_BEFORE_ID,
        NONE
    }

    //Interfaces
    public interface SSRequestFinishListener
    {
        /**
         * Receives the request itself, the raw body, and the body converted through
         * objectTypeReference; the object is null unless the reply parsed as a success and a type
         * reference was set.
         */
        void onFinish(SSRequest request, String responseString, Object responseObject);
    }
    /**
     * Shared by every request and task, both for writing POST/PUT bodies and in parseJSON; a
     * configured Jackson ObjectMapper may be used from several threads at once.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Inner rather than static, so it reads and writes the enclosing request's fields; each exec
     * makes a new one.
     */
    public class SSRequestTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... args)
        {
            try
            {
                // cancel may have run between the task being started and this worker thread
                // picking it up.
                if (isCancelled()) return null;

                if (isLogEnabled()) Logger.logD  (method.toString() + ": " + URL);

                // A new client and connection manager is made on every run, each with the fixed
                // timeouts.
                HttpClient httpclient = createHttpClient();
                HttpUriRequest httpRequest = null;
                String postJson = null;

                if ((method == SSRequestMethod.POST) || (method == SSRequestMethod.PUT))
                {
                    HttpEntityEnclosingRequestBase entityRequest = null;
                    if (method == SSRequestMethod.POST)
                    {
                        entityRequest = new HttpPost(URL);
                    }
                    else
                    {
                        entityRequest = new HttpPut(URL);
                    }

                    if (image == null)
                    {
                        entityRequest.setHeader("Accept", "application/json");
                        entityRequest.setHeader("Content-type", "application/json");

                        // Here the params already sit in the URL query, so the body is an empty
                        // map; params itself stays for the next buildURL.
                        Object object = params;
                        if (postParamsToUri) object = new HashMap<String, Object>();
                        // paramObject wins over both params and the empty map, so with
                        // postParamsToUri set the params go in the URL and paramObject goes in the
                        // body.
                        if (paramObject != null) object = paramObject;
                        if (filterProvider != null)
                        {
                            // The filter provider lets Jackson resolve filters named by
                            // @JsonFilter on the object's classes; without one, the plain mapper
                            // writes every property.
                            postJson = mapper.writer(filterProvider).writeValueAsString(object);
                        }
                        else
                        {
                            postJson = mapper.writeValueAsString(object);
                        }

                        if (isLogEnabled()) Logger.logD("POST/PUT params: " + postJson);
                        // Encodes the JSON text as UTF-8 to match the charset set on the client.
                        StringEntity jsonEntity = new StringEntity(postJson, HTTP.UTF_8);
                        entityRequest.setEntity(jsonEntity);
                    }
                    else
                    {
                        // With an image set, the body is a multipart form holding only that image;
                        // params and paramObject are not sent, and no JSON headers are set.
                        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // PNG is lossless, so Bitmap.compress ignores the quality value 90.
                        image.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        byte[] bitmapData = outputStream.toByteArray();
                        multipartBuilder.addBinaryBody("multipartFile", bitmapData, ContentType.create("image/png"), "file.png");
                        entityRequest.setEntity(multipartBuilder.build());
                    }

                    httpRequest = entityRequest;
                }
                else
                {
                    // GET and DELETE carry no body, so their params can only travel in the URL;
                    // buildURL adds them only for GET, or for any method when postParamsToUri is
                    // set.
                    if (method == SSRequestMethod.DELETE)
                    {
                        httpRequest = new HttpDelete(URL);
                    }
                    else // GET (default)
                    {
                        httpRequest = new HttpGet(URL);
                    }
                }
                // Checked on both sides of execute, because cancel(true) can arrive while the
                // blocking call waits for up to the timeouts.
                if (isCancelled()) return null;
                HttpResponse response = httpclient.execute(httpRequest);
                if (isCancelled()) return null;
                StatusLine statusLine = response.getStatusLine();
                // Stamped as soon as any HTTP status comes back, failing ones included.
                lastLoad = new Date();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                HttpEntity entity = response.getEntity();
                entity.writeTo(out);
                out.close();
                // Written under the request's lock, which cancel() takes, so a run cancelled by
                // now leaves the fields of the run that follows it alone.
                synchronized (SSRequest.this)
                {
                    if (isCancelled()) return null;
                    responseString = out.toString();
                    if (isLogEnabled())
                    {
                        Logger.logD ("Response to " + URL);
                        Logger.logD ("\tstatus: " + Integer.toString(statusLine.getStatusCode()));
                        Logger.logD ("   text: " + responseString);
                    }
                    resultCode = statusLine.getStatusCode();
                    // Only 200 and 206 count as success at the HTTP level; 206 also sets moreData,
                    // which hasMoreData reports.
                    if ((resultCode == 200) || (resultCode == 206))
                    {
                        ok = true;
                        if (resultCode == 206) moreData = true;
                    }
                    if (isCancelled()) return null;
                    // With parseResponse on, the body must be a JSON object holding httpStatus.
                    // For example, {"httpStatus":404,"message":"Not found"} turns an HTTP 200 into
                    // resultCode 404 with ok false and that message, while
                    // {"httpStatus":200,"body":[...]} converts body into responseObject.
                    if (ok && parseResponse)
                    {
                        HashMap<String, Object> parsedJSON = parseJSON(responseString);
                        if ((parsedJSON != null) && (parsedJSON.containsKey("httpStatus")))
                        {
                            resultCode = (Integer)parsedJSON.get("httpStatus");
                            errorMessage = (String)parsedJSON.get("message");
                            if (resultCode != 200) ok = false;
                            if (ok && (objectTypeReference != null))
                            {
                                responseObject = mapper.convertValue(parsedJSON.get("body"), objectTypeReference);
                            }
                       }
                        else
                        {
                            // This branch covers a body without httpStatus and any body parseJSON
                            // could not read as a JSON object, for which it returns null.
                            ok = false;
                        }
                    }

                    // Failure details are logged whether or not isLogEnabled is true.
                    if (! ok)
                    {
                        Logger.logD ("Response to " + URL);
                        if ((method == SSRequestMethod.POST) || (method == SSRequestMethod.PUT)) Logger.logD("POST/PUT params: " + postJson);
                        Logger.logD ("\tstatus: " + Integer.toString(statusLine.getStatusCode()));
                        Logger.logD ("   text: " + responseString);
                        // With parseResponse off, errorTitle and errorMessage stay empty on an
                        // HTTP failure; only ok and resultCode report it.
                        if (parseResponse)
                        {
                            // A message sent by the server is kept; only an absent or empty one is
                            // replaced by the default.
                            if ((errorMessage == null) || (errorMessage.length() == 0))
                            {
                                setDefaultError();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // IllegalStateException and the listed network failures are logged as warnings
                // without a stack trace, and anything else as an error with one; both cases end in
                // the default error.
                boolean error = true;
                if (e instanceof IllegalStateException)
                {
                    error = false;
                }
                else if ((e instanceof SocketException) && (e.getMessage() != null) && (e.getMessage().contains("Socket closed")))
                {
                    error = false;
                }
                else if (e instanceof SocketTimeoutException)
                {
                    error = false;
                }
                else if (e instanceof UnknownHostException)
                {
                    error = false;
                }
                else if (e instanceof ConnectTimeoutException)
                {
                    error = false;
                }

                if (error)
                {
                    Logger.logE("Error in request for URL: " + URL, e);
                }
                else
                {
                    Logger.logW("Error in request for URL: " + URL + ", " + e.getMessage());
                }
                synchronized (SSRequest.this)
                {
                    // Same guard as in the success path, here for the failure fields.
                    if (isCancelled()) return null;
                    setDefaultError();
                }
            }
            // Read once into a local so that a close on another thread cannot null it between the
            // check and the call; it runs before onPostExecute, while the response fields are
            // still set.
            SSRequestFinishListener backgroundListener = finishBackgroundListener;
            if ((!isCancelled()) && (backgroundListener != null)) backgroundListener.onFinish(SSRequest.this, responseString, responseObject);
            return null;
        }

        /**
         * Marks the run as failed with a fixed title and the default message; both callers hold
         * the request's lock.
         */
        private void setDefaultError()
        {
            errorTitle = "Request Error";
            errorMessage = SSRequest.ERROR_MESSAGE_DEFAULT;
            ok = false;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // A run started since then owns the fields.
            if (requestTask != this) return;
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
            // main listener does not fire and the response is dropped here.
            responseObject = null;
            responseString = null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Runs on the main thread; clearing executing before the listener lets the listener
            // start another exec.
            executing = false;
            if (finishMainListener != null) finishMainListener.onFinish(SSRequest.this, responseString, responseObject);
            // responseString and responseObject have no getters, so the listeners are the only way
            // to receive them; ok, resultCode and the error texts stay readable afterwards.
            responseObject = null;
            responseString = null;
        }

    }

    /**
     * The task of the latest exec; onCancelled compares itself against it to tell whether its run
     * has been replaced.
     */
    private SSRequestTask requestTask;

    private String path;

    private TypeReference<?> objectTypeReference;

    private boolean ok;
    private String errorTitle;
    private String errorMessage;
    private int resultCode;
    private String responseString;
    private Object responseObject;

    /**
     * Keyed by name, so adding the same name twice replaces the earlier value.
     */
    private HashMap<String, Object> params;
    private String tag;

    private Bitmap image;

    private SSRequestMethod method = SSRequestMethod.GET;
    private SSRequestPagingType pagingType = SSRequestPagingType.NONE;

    /**
     * The fully built request URL, recomputed by buildURL on every param change.
     */
    private String URL;
    private Date lastLoad;

    /**
     * The page used by the latest PAGING_PAGE run; exec(true) asks for lastPage + 1.
     */
    private int lastPage = 1;
    private int lastBeforeId = 0;

    private SSRequestFinishListener finishMainListener;
    private SSRequestFinishListener finishBackgroundListener;

    /**
     * Set by cancel and reset by the next exec, and reported through wasCancelled.
     */
    private boolean cancelled = false;
    private boolean moreData;

    /**
     * When true, POST and PUT send params in the URL and an empty JSON object as the body, unless
     * paramObject is set.
     */
    private boolean postParamsToUri = false;
    private boolean logEnabled = false;
    private boolean addBasePath = true;
    private boolean parseResponse = true;

    /**
     * Blocks overlapping runs in exec; cancel or onPostExecute clears it.
     */
    private boolean executing;

    private Object paramObject = null; // takes precedence over params when sending POST/PUT
    /**
     * Read only in buildURL, so setBaseUrl, like setAddBasePath and setPostParamsToUri, takes
     * effect at the next addParam or removeParam.
     */
    private String baseUrl = ConfigURL.BASE_URL;

    private FilterProvider filterProvider = null;

//  Getters and setters
    public FilterProvider getFilterProvider()
    {
        return filterProvider;
    }

    public void setFilterProvider(FilterProvider filterProvider)
    {
        this.filterProvider = filterProvider;
    }

    public boolean isParseResponse()
    {
        return parseResponse;
    }

    public void setParseResponse(boolean parseResponse)
    {
        this.parseResponse = parseResponse;
    }

    public boolean isAddBasePath()
    {
        return addBasePath;
    }

    public void setAddBasePath(boolean addBasePath)
    {
        this.addBasePath = addBasePath;
    }

    public boolean isLogEnabled()
    {
        // Logging is also switched on while the logged-in user's email equals one fixed address.
        return logEnabled || ((User.getLoggedUser() != null) && "qa-user@mail.example".equals(User.getLoggedUser().getEmail()));
    }

    public void setLogEnabled(boolean logEnabled)
    {
        this.logEnabled = logEnabled;
    }

    public boolean isPostParamsToUri()
    {
        return postParamsToUri;
    }

    public void setPostParamsToUri(boolean postParamsToUri)
    {
        this.postParamsToUri = postParamsToUri;
    }

    public SSRequestFinishListener getFinishBackgroundListener()
    {
        return finishBackgroundListener;
    }

    public void setFinishBackgroundListener(SSRequestFinishListener finishBackgroundListener)
    {
        this.finishBackgroundListener = finishBackgroundListener;
    }

    public SSRequestFinishListener getFinishMainListener()
    {
        return finishMainListener;
    }

    public void setFinishMainListener(SSRequestFinishListener finishMainListener)
    {
        this.finishMainListener = finishMainListener;
    }

    public TypeReference<?> getObjectTypeReference()
    {
        return objectTypeReference;
    }

    public SSRequestPagingType getPagingType()
    {
        return pagingType;
    }

    public void setPagingType(SSRequestPagingType pagingType)
    {
        this.pagingType = pagingType;
    }

    public int getLastPage()
    {
        return lastPage;
    }

    public int getLastBeforeId()
    {
        return lastBeforeId;
    }

    public Object getParamObject()
    {
        return paramObject;
    }

    public void setParamObject(Object paramObject)
    {
        this.paramObject = paramObject;
    }

    //Properties
    public String getTag()
    {
        return tag;
    }

    public String getPath()
    {
        return path;
    }

    public String getURL()
    {
        return URL;
    }

    public boolean isExecuting()
    {
        return executing;
    }

    public Date getLastLoad()
    {
        return lastLoad;
    }

    public boolean isOk()
    {
        return ok;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public String getErrorTitle()
    {
        return errorTitle;
    }

    public boolean hasMoreData()
    {
        return moreData;
    }

    public boolean wasCancelled()
    {
        return cancelled;
    }

    //Setters
    public void setObjectTypeReference (TypeReference<?> objectTypeReference)
    {
        this.objectTypeReference = objectTypeReference;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    //Methods
    public void addParam(String name, Object value)
    {
        // Every change rebuilds URL so it matches params; a null value keeps its key, which
        // buildURL leaves out of the query but a JSON body still writes as null.
        params.put(name, value);
        buildURL();
    }

    public void addParamString(String name, String value)
    {
        addParam(name, value);
    }

    public void removeParam(String name)
    {
        // URL is rebuilt only when the key was actually present.
        if (params.containsKey(name))
        {
            params.remove(name);
            buildURL();
        }
    }

    public void addParamInt(String name, int value)
    {
        addParam(name, value);
    }

    public void setImage(Bitmap image)
    {
        this.image = image;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    //Initialize
    public SSRequest(String path)
    {
        this.path = path;
        objectTypeReference = null;
        params = new HashMap<String, Object>();
        image = null;

        this.URL = null;

        ok = false;
        errorTitle = "";
        errorMessage = "";
        resultCode = 0;
        lastLoad = null;
        responseString = null;
        responseObject = null;

        moreData = false;

        executing = false;

        // method is still GET at this point; the two-argument constructor sets it afterwards, and
        // that is harmless because params is still empty.
        buildURL();

    }

    public SSRequest(String path, SSRequestMethod method)
    {
        this(path);
        this.method = method;
    }

    private void buildURL()
    {
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        // Inserts a fixed API prefix between the base URL and path; appendEncodedPath does not
        // escape its input, so path must already be encoded.
        if (addBasePath) uriBuilder.appendEncodedPath("mywld-api/api");
        uriBuilder.appendEncodedPath(path);

        if ((this.method == SSRequestMethod.GET) || postParamsToUri)
        {
            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                // Null values are skipped, and the rest go through toString, so an int becomes
                // decimal text before appendQueryParameter percent-encodes it.
                if (entry.getValue() != null) uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        // Android's Uri encoder leaves apostrophes as they are, so they are escaped by hand.
        String url = uriBuilder.build().toString().replace("'", "%27");
        if ((URL == null) || (! URL.equals(url)))
        {
            URL = url;
        }
    }

    public void close()
    {
        // Cancels any running task first, then drops both listeners.
        cancel();
        setFinishBackgroundListener(null);
        setFinishMainListener(null);
    }

    public void exec()
    {
        exec(false);
    }

    public void exec(boolean nextPage)
    {
        // exec(false) restarts at page 1, while exec(true) asks for lastPage + 1, so after page 2
        // it sends paging_page=3; under the other paging types the flag has no effect.
        if (nextPage)
        {
            execWithPageAndBeforeId(lastPage + 1, 0);
        }
        else
        {
            execWithPageAndBeforeId(1, 0);
        }
    }

    public void exec(int beforeId)
    {
        // Under PAGING_BEFORE_ID a positive beforeId is sent as paging_before_id, and 0 or less
        // removes it; the page value 1 is then not sent.
        execWithPageAndBeforeId(1, beforeId);
    }

    @SuppressLint("InlinedApi")
    private void execWithPageAndBeforeId(int page, int beforeId)
    {
        // A call made while a run is in progress is ignored without notice.
        if (! executing)
        {
            executing = true;
            ok = false;
            errorTitle = "";
            errorMessage = "";
            resultCode = 0;
            lastLoad = null;
            responseString = null;
            responseObject = null;
            moreData = false;
            cancelled = false;

            if (pagingType == SSRequestPagingType.PAGING_PAGE)
            {
                // addParamInt rebuilds URL, so the page goes into the query string whenever
                // buildURL adds params.
                addParamInt("paging_page", page);
                lastPage = page;
            }
            else if (pagingType == SSRequestPagingType.PAGING_BEFORE_ID)
            {
                if (beforeId > 0)
                {
                    addParamInt("paging_before_id", beforeId);
                }
                else
                {
                    removeParam("paging_before_id");
                }
            }

            synchronized (this)
            {
                // Created and started under the lock that cancel takes, so cancel always sees the
                // task of this run.
                requestTask = new SSRequestTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    // From Honeycomb on, plain execute() runs tasks one after another, so the
                    // thread pool executor lets several requests run at once.
                    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    requestTask.execute();
                }
            }

        }
    }

    public void cancel()
    {
        // Does nothing unless a run is in progress, so cancelled stays false on an idle request.
        if (isExecuting())
        {
            if (isLogEnabled()) Logger.logD  ("Cancelling request " + URL);
            synchronized (this)
            {
                executing = false;
                cancelled = true;
                // cancel(true) interrupts the worker; the task's isCancelled checks, made under
                // this same lock, stop it from writing results.
                if (requestTask != null) requestTask.cancel(true);
            }
        }
    }

    private HttpClient createHttpClient() throws Exception
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sf, 443));

        HttpParams httpparams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpparams, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(httpparams, REQUEST_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpparams, REQUEST_TIMEOUT_RESPONSE);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpparams, schemeRegistry);

        return new DefaultHttpClient(ccm, httpparams);
    }

    public static HashMap<String, Object> parseJSON (String jsonString)
    {
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
        HashMap<String, Object> result = null;
        try
        {
            // The top level must be a JSON object; an array, malformed JSON or null input logs a
            // warning and returns null.
            result = mapper.readValue(jsonString,typeRef);
        }
        catch (Exception e)
        {
            Logger.logW ("Cannot parse JSON " + jsonString + ", " + e.getMessage());
            result = null;
        }
        return result;
    }

    public static ObjectMapper getMapper()
    {
        // Hands out the shared mapper, so any configuration made on it applies to every request.
        return mapper;
    }

    public interface SSFacebookAuthListener
    {
        /**
         * Callback that carries a success flag and a response body.
         */
        void onAuthDone(boolean ok, String body);
    }

}
