/*
 * Models a user both as an ORMLite table row and as a Jackson-mapped server object, and keeps the
 * signed-in user in one static field. setLoggedUser replaces the single stored user row after
 * wiping addresses and synchronized data, while getLoggedUser lazily reloads the field from the
 * first stored row. Instance methods push profile edits to the server and show the profile
 * picture. Static request methods create a default shopping list or fetch a visitor account,
 * reporting the outcome through an SSFinishListener from the request's main finish callback.
 */
package com.weldevex.shoppingscout.model.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.weldevex.shoppingscout.Config;
import com.weldevex.shoppingscout.MainApplication;
import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSDatabaseHelper;
import com.weldevex.shoppingscout.SSFinishListener;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.SSRequest;
import com.weldevex.shoppingscout.SSSynchronizer;
import com.weldevex.shoppingscout.utils.Logger;
import com.weldevex.shoppingscout.utils.MyAlertDialog;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User entity class.
 * Also holds static global variable of logged user object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class User
{
    // only one instance exists (can be null if none exists)
    private static User loggedUser = null;

    /**
     * Primary key whose value is set from outside rather than generated by the database, so create
     * stores whatever id the object already carries.
     */
    @DatabaseField(id = true)
    private long       id;
    @DatabaseField
    private String     firstName;
    @DatabaseField
    private String     lastName;
    @DatabaseField
    private String     email;
    @DatabaseField
    private String     sessionKey;
    @DatabaseField
    private String     password;
    @DatabaseField
    private String     imageUrl;
    @DatabaseField
    private boolean    publicProfileYn;
    /**
     * Starts false; in this class only signInVisitor sets it to true.
     */
    @DatabaseField
    private boolean    isVisitor  = false;
    /**
     * foreignAutoCreate makes creating a user also insert its address, and foreignAutoRefresh
     * fills the address fields when a user is loaded.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true, foreignAutoCreate = true)
    private Address    address;
    /**
     * Neither a database column nor serialized, so the bitmap lives only in memory on this
     * instance.
     */
    @JsonIgnore
    private Bitmap     image;
    
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getFirstName()
    {
        // Never returns null: a missing first name reads as "", which lets callers concatenate
        // names directly.
        return firstName == null ? "" : firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName == null ? "" : lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getSessionKey()
    {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public boolean isVisitor()
    {
        return isVisitor;
    }

    public void setVisitor(boolean isVisitor)
    {
        this.isVisitor = isVisitor;
    }

    /**
     * Unlike the name getters, this returns null when no address is set.
     */
    public Address getAddress()
    {
        return address;
    }

    public Bitmap getImage()
    {
        return image;
    }

    public void setImage(Bitmap image)
    {
        this.image = image;
    }

    public void setAddress(Address address)
    {
        // Also points the address back at this user, keeping both sides of the foreign link
        // consistent before saving.
        this.address = address;
        if (address != null)
        {
            address.setUser(this);
        }
    }

    // get address as string for display
    public String getAddressString()
    {
        return address == null ? "" : address.getAddressString();
    }

    public boolean isPublicProfileYn()
    {
        return publicProfileYn;
    }

    public void setPublicProfileYn(boolean publicProfileYn)
    {
        this.publicProfileYn = publicProfileYn;
    }

    public void displayImage(ImageView iv)
    {
        // An empty URL counts as no picture, the same as null.
        if (imageUrl != null && imageUrl.length() > 0)
        {
            if (image != null)
            {
                // A bitmap already held is shown at once, and the loader call below still runs for
                // the same URL.
                iv.setImageBitmap(image);
            }
            SSImageLoader.displayImage(imageUrl, iv);
        }
        else
        {
            // With no URL, the placeholder drawable is shown and any held bitmap is ignored.
            iv.setImageResource(R.drawable.profile_no_photo);
        }
    }

    // update profile on server
    public void updateOnServer(String password, final SSFinishListener listener)
    {
        // Without an address the map stays empty, but it is still sent as the address parameter.
        Map<String, Object> addr = new HashMap<String, Object>();
        if (getAddress() != null)
        {
            addr.put("address1", getAddress().getAddress1());
            addr.put("city", getAddress().getCity());
            addr.put("postalCode", getAddress().getPostalCode());
            addr.put("state", getAddress().getState());
        }

        // The path uses the logged user's id, not this object's id; a logged id of 7 gives
        // "v2/users/7".
        SSRequest r = new SSRequest(String.format("v2/users/%d", getLoggedUser().getId()), SSRequest.SSRequestMethod.PUT);
        r.addParam("id", id);
        r.addParam("firstName", firstName);
        r.addParam("lastName", lastName);
        r.addParam("email", email);
        r.addParam("address", addr);
        r.addParam("publicProfileYn", publicProfileYn);

        // A null image URL is sent as an empty string, so the parameter is always present.
        if (imageUrl == null)
        {
            r.addParamString("imageUrl", "");
        }
        else
        {
            r.addParamString("imageUrl", imageUrl);
        }

        // Password parameters are added only for a non-empty password; oldPassword is always sent
        // as "".
        if (password != null && password.length() > 0)
        {
            r.addParamString("oldPassword", "");
            r.addParamString("password", password);
        }

        r.setFinishMainListener(new SSRequest.SSRequestFinishListener()
        {
            @Override
            public void onFinish(SSRequest aRequest, String message, Object object)
            {
                if (listener != null)
                {
                    // The listener receives the request's ok flag and its error message.
                    listener.onFinish(aRequest.isOk(), aRequest.getErrorMessage());
                }
            }
        });
        r.exec();
    }

    // -- static methods

    // set given user as logged
    // save user to database and clear all cached data (as this data is
    // related to another user)
    public static void setLoggedUser(SSDatabaseHelper helper, User user)
    {
        // The static field is assigned before any database work, so it changes even if a later
        // step throws.
        loggedUser = user;
        try
        {
            Dao<User, Long> dao = helper.getUserDao();
            // delete all from users
            dao.deleteBuilder().delete();
            // delete all from addresses
            Dao<Address, Long> daoA = helper.getAddressDao();
            daoA.deleteBuilder().delete();

            // clear database
            SSSynchronizer.deleteAll(helper);

            // add new user to database
            if (user != null)
            {
                // Inserting the user also inserts its address, through foreignAutoCreate.
                dao.create(user);
                Logger.logD("Logged as " + loggedUser.getEmail() + ", id = " + Long.toString(loggedUser.getId()));
            }
            else
            {
                Logger.logD("Logged out");
            }
        }
        catch (Exception e)
        {
            // Database failures are only logged, and the caller gets no signal.
            Logger.logE("Error saving user to db", e);
        }
    }

    // load logged user instance from database
    public static boolean loadLoggedUserFromDb(SSDatabaseHelper helper)
    {
        // take first user found (only one should exists)
        List<User> users = null;
        try
        {
            Dao<User, Long> dao = helper.getUserDao();
            // If the query throws, users stays null and the method returns false below.
            users = dao.queryForAll();
        }
        catch (SQLException e)
        {
            Logger.logE("Cannot load user from db!", e);
        }

        // With no stored user, loggedUser keeps its previous value.
        if (users == null || users.size() == 0)
        {
            return false;
        }

        // Only the first row is used; setLoggedUser normally leaves just one.
        loggedUser = users.get(0);
        Logger.logD("Logged as " + loggedUser.getEmail() + ", id = " + Long.toString(loggedUser.getId()));
        return true;
    }

    /**
     * Returns the cached user, loading it on first use through a helper borrowed from
     * OpenHelperManager. Can still return null when no row is stored.
     */
    public static User getLoggedUser()
    {
        // check if user is already loaded from database
        if(loggedUser == null)
        {
            // load user from database
            SSDatabaseHelper helper = OpenHelperManager.getHelper(MainApplication.getInstance(), SSDatabaseHelper.class);
            try
            {
                loadLoggedUserFromDb(helper);
            }
            finally
            {
                // Releasing in finally balances getHelper even when loading throws.
                OpenHelperManager.releaseHelper();
            }
        }
        return loggedUser;
    }
    
    public static boolean isVisitorLogged()
    {
        // Reads the field as it stands, without loading from the database, so an unset field
        // counts as a visitor.
        return loggedUser == null || loggedUser.isVisitor;
    }
    
    // check if user is visitor
    // if he is visitor, then show warning dialog
    // return false for visitor, true otherwise
    public static boolean checkVisitor(Context context)
    {
        // Returning false here lets callers abort right after the warning is shown.
        if (isVisitorLogged())
        {
            MyAlertDialog.showMessage(context, MyAlertDialog.MyAlertDialogType.WARNING, "Warning", "You can't do this operation as visitor!");
            return false;
        }
        else
        {
            return true;
        }
    }
    
    // add default shopping list for logged user
    public static void addDefaultList(final Context context, final SSDatabaseHelper helper, final SSFinishListener listener)
    {
        SSRequest r = new SSRequest("v2/shoppingLists", SSRequest.SSRequestMethod.POST);
        // Requires a logged user, since getLoggedUser returning null would throw here.
        r.addParam("userId", User.getLoggedUser().getId());
        r.addParam("status", "ACTIVE");
        r.addParam("name", "My Shopping List");
        r.setFinishMainListener(new SSRequest.SSRequestFinishListener()
        {
            @Override
            public void onFinish(SSRequest aRequest, String message, Object object)
            {
                boolean ok = false;
                String errorMessage = null;
                if (aRequest.isOk())
                {
                    Map m;
                    // The response body is parsed into a map, and the new list's id is read from
                    // its "body" entry.
                    m = SSRequest.parseJSON(message);
                    try
                    {
                        // The cast expects a JSON integer; for example, body 42 gives list id 42.
                        // Another type or a missing entry throws and is reported through the catch
                        // below.
                        long id = ((Integer) m.get("body")).intValue();

                        ShoppingList list = new ShoppingList();
                        list.setId(id);
                        list.setStatus("ACTIVE");
                        list.setName("My Shopping List");
                        list.setUserId(User.getLoggedUser().getId());
                        // The local row mirrors the values sent to the server, stamped with the
                        // current time.
                        list.setLastModification(new Date());
                        helper.getShoppingListDao().create(list);

                        // The new id, for example 42, is stored as "listIdAfterLogin" for later
                        // use after sign-in.
                        Config.savePreference(context, "listIdAfterLogin", id);
                        ok = true;
                    }
                    catch (Exception ee)
                    {
                        Logger.logE("Error during adding list", ee);
                        // Local failures replace the server's message with a fixed error text.
                        errorMessage = "Error during adding list!";
                    }
                }
                else
                {
                    errorMessage = aRequest.getErrorMessage();
                }

                if (listener != null)
                {
                    listener.onFinish(ok, errorMessage);
                }
            }
        });
        r.exec();
    }

    // sign in as visitor
    public static void signInVisitor(final Context context, final SSDatabaseHelper helper, final SSFinishListener listener)
    {
        SSRequest r = new SSRequest("users/getVisitor", SSRequest.SSRequestMethod.GET);
        // The anonymous subclass keeps the generic type, so SSRequest can deserialize the reply
        // into a User passed as object.
        r.setObjectTypeReference(new TypeReference<User>()
        {
        });

        r.setFinishMainListener(new SSRequest.SSRequestFinishListener()
        {
            @Override
            public void onFinish(SSRequest aRequest, String message, Object object)
            {
                if (aRequest.isOk())
                {
                    User user = (User) object;
                    // The visitor flag is set before saving, so the stored row and later
                    // isVisitorLogged checks see it.
                    user.setVisitor(true);
                    // Replacing the logged user also clears the stored data of any previous user.
                    User.setLoggedUser(helper, user);

                    if (listener != null)
                    {
                        // On success the listener receives an empty message rather than null.
                        listener.onFinish(true, "");
                    }
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onFinish(false, aRequest.getErrorMessage());
                    }
                }
            }
        });
        r.exec();
    }
}
