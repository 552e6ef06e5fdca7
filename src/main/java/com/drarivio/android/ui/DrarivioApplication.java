package com.drarivio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.MobileAds;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.entities.GroupsCustomProfileEntry;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.sdk.entities.DrarivioMap;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.SettingsService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Application entry point that picks the API environment, starts settings loading, and gives one
 * listener the settings result, even if it registers after the load has finished.
 */
public class DrarivioApplication extends MultiDexApplication
{
    private CallbackManager mCallbackManager = null;
    
    private boolean mSettingsLoaded = false;
    private Throwable mSettingsError = null;
    private Callback<Void> mSettingsListener;
    
    private SharedPreferences mSharedPrefs;
    
    private static final String TAG = DrarivioApplication.class.getCanonicalName();
    private static final String QA_ENVIRONMENT_KEY = "QA_ENVIRONMENT";
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // Setup analytics
        Fabric.with(this, new Crashlytics.Builder()
            .core(new CrashlyticsCore.Builder().disabled(false).build())
            .build());
        
        // Load company specific settings
        mSharedPrefs = getSharedPreferences("DRARIVIO_UI", Context.MODE_PRIVATE);

        // Initialize image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        
        // Handle QA environment
        //--------------------------------------------------------------------------------------------------------------
        if (!mSharedPrefs.contains(QA_ENVIRONMENT_KEY))
        {
            // Seeds the preference from the resource only on first launch. After that the stored
            // value wins, and changing the resource no longer affects existing installs.
            mSharedPrefs.edit().putBoolean(QA_ENVIRONMENT_KEY, getResources().getBoolean(R.bool.drarivio_testing_environment)).apply();
        }
        
        String apiKey = null;
        // The default here is only a fallback, since the key is always present after the step
        // above.
        if (mSharedPrefs.getBoolean(QA_ENVIRONMENT_KEY, getResources().getBoolean(R.bool.drarivio_testing_environment)))
        {
            apiKey = getResources().getString(R.string.drarivio_testing_api_key);
            Drarivio.setTesting(true);
        }
        else
        {
            apiKey = getResources().getString(R.string.drarivio_api_key);
        }
        
        // An empty resource string counts as missing, so startup fails here for either
        // environment.
        if (apiKey == null || apiKey.length() == 0) 
        {
            throw new IllegalStateException("You must provide a value for drarivio_api_key in strings.xml");
        }
        
        // Initialize the Drarivio API connection
        Drarivio.setApiKey(apiKey, this);
        Drarivio.setLogging(true);
        
        // Some services require that we provide social tokens for certain requests
        AuthenticationService.setSocialTokenHandler(new AuthenticationService.SocialTokenHandler()
        {
            @Override
            public String getToken(Drarivio.SocialType socialType)
            {
                // Only Facebook tokens are supplied. Other social types, or no Facebook session,
                // give null.
                if (socialType == Drarivio.SocialType.FACEBOOK)
                {
                    if (AccessToken.getCurrentAccessToken() != null) 
                    {
                        return AccessToken.getCurrentAccessToken().getToken();
                    }
                }
                return null;
            }
        });
        
        // Report the application start metric
        MetricsService.send(MetricsService.Type.APPLICATION_START, null, this, null);
        
        // Load the application settings from the Drarivio server
        // --------------------------------------------------------------------------------------------------------------
        
        // Initiate the settings loading
        loadSettings();


        // Need to turn on web debugging explicitly for API 19 and above
        if (((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) 
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Each call clears the previous result. A listener set after this call is only told once the
     * new load finishes, never about an older result.
     */
    public void loadSettings()
    {
        mSettingsLoaded = false;
        mSettingsError = null;
        
        SettingsService.loadSettings(new Callback<Void>()
        {
            @Override
            public void onSuccess(Void result)
            {
                // The flag is set and third-party SDKs are initialized before the listener is
                // told. A listener can then rely on Facebook and AdMob setup having run.
                mSettingsLoaded = true;
                
                // Now that we have settings, initialize the third party APIs that depend on them
                initFacebook();
                initAdMob();
                
                if (mSettingsListener != null)
                {
                    mSettingsListener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                mSettingsError = t;
                if (mSettingsListener != null)
                {
                    mSettingsListener.onFailure(t);
                }
            }
        });
    }
    
    /**
     * Only one listener is kept, and a new one replaces the old. If a result already exists it is
     * delivered at once, with a stored error taking precedence over success. Passing null just
     * clears the listener.
     */
    public void setSettingsListener(Callback<Void> listener) 
    {
        mSettingsListener = listener;
        if (listener != null) 
        {
            if (mSettingsError != null) 
            {
                listener.onFailure(mSettingsError);
            }
            else if (mSettingsLoaded) 
            {
                listener.onSuccess(null);
            }
        }
    }
    
    /**
     * Without a facebookAppId setting, mCallbackManager stays null, so getCallbackManager may
     * return null.
     */
    private void initFacebook() 
    {
        // Check to see if we have Facebook in this application
        if (Drarivio.getSettings().hasKey("facebookAppId")) 
        {
            FacebookSdk.sdkInitialize(getApplicationContext());
            FacebookSdk.setApplicationId(Drarivio.getSettings().getString("facebookAppId", null));
            
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * AdMob is initialized only when the app id resource is non-blank and the adPercentages
     * setting gives an adMob value above zero. A missing or zero entry skips it.
     */
    private void initAdMob() 
    {
        String adMobAppId = getString(R.string.admob_app_id).trim();
        if (adMobAppId.isEmpty()) 
        {
            return;
        }
        
        // See if we've specified that this app should show a certain percentage of ads
        DrarivioMap adPercentages = new DrarivioMap(Drarivio.getSettings().getString("adPercentages", "Drarivio,100"));
        int adPercentage = adPercentages.getInt("adMob", 0);
        if (adPercentage <= 0) 
        {
            return;
        }
        
        // We're ready to show ads, so initialize the AdMob App ID linkage
        MobileAds.initialize(this, adMobAppId);
    }
    
    /**
     * The environment and API key are chosen only in onCreate, so this takes effect on the next
     * process start.
     */
    public void setUseQaEnvironment(boolean value)
    {
        mSharedPrefs.edit().putBoolean(QA_ENVIRONMENT_KEY, value).apply();
    }
    
    public String modifyUrl(String url) 
    {
        // Sub-classes can manipulate URLs to translate them into new URLs
        return url;
    }
    
    /**
     * Fields come back in the order of the registrationAttributes setting. Names with no matching
     * field are logged and skipped, and a name listed twice is added twice. Names are not trimmed,
     * so a space after a comma prevents a match.
     */
    public List<UserProfileField> getProfileFields()
    {
        List<UserProfileField> profileFields = new ArrayList<>();
        List<UserProfileField> availableProfileFields = getAvailableProfileFields();
        String registrationAttributes = Drarivio.getSettings().getString("registrationAttributes", "username,password,firstName,lastName,email,phone,age,gender,postalCode,optinEmail,optinPhone,optinPush");
        
        // If a password field is requested, add the confirm password field right after it
        int passwordIndex = registrationAttributes.indexOf("password");
        // Inserts confirmPassword after the first "password" match. For example,
        // "username,password,email" becomes "username,password,confirmPassword,email".
        if (passwordIndex >= 0)
        {
            registrationAttributes =  registrationAttributes.substring(0, passwordIndex + "password".length()) + ",confirmPassword" + registrationAttributes.substring(passwordIndex + "password".length());
        }
        
        for (String registrationField : registrationAttributes.split(","))
        {
            boolean foundRegistrationField = false;
            
            // Find the matching registration field
            for (UserProfileField field : availableProfileFields)
            {
                if (registrationField.equals(field.name))
                {
                    profileFields.add(field);
                    foundRegistrationField = true;
                    break;
                }
            }
            
            // Logging so it's easier to figure out why a field was
            // missing
            if (!foundRegistrationField)
            {
                Log.e(TAG, "Unable to find user profile field for requested registration attriube: " + registrationField);
            }
        }
        
        // We need to make sure the email field is not used if the app
        // is configured to use the email as the username
        if (Drarivio.getSettings().getBoolean("useEmailAsUsername", false))
        {
            // With email as username, the separate email field is dropped and the username slot
            // gets an Email-type field named "email". If username was not requested, no email
            // field remains.
            profileFields.remove(UserProfileField.email);
            int usernameIndex = profileFields.indexOf(UserProfileField.username);
            if (usernameIndex >= 0)
            {
                profileFields.set(usernameIndex, new UserProfileField("email", UserProfileField.FieldType.Email, R.string.user_profile_email, UserProfileField.emailChecker));
            }
        }
        return profileFields;
    }
    
    /**
     * Collects every static field of UserProfileField by reflection. Subclasses can override this
     * to change which fields getProfileFields can match.
     */
    protected List<UserProfileField> getAvailableProfileFields()
    {
        List<UserProfileField> fields = new ArrayList<>();
        
        // Find all static profile fields in the UserProfileField
        for (Field field : UserProfileField.class.getDeclaredFields())
        {
            // Is this a static field of the right type?
            if (Modifier.isStatic(field.getModifiers()) && 
                field.getType().isAssignableFrom(UserProfileField.class)) 
            {
                try
                {
                    UserProfileField profileField = (UserProfileField) field.get(null);
                    fields.add(profileField);
                }
                catch (IllegalAccessException e)
                {
                    // We can't access this, so lets skip it
                }
            }
        }
        return fields;
    }
    
    public List<ProfileBaseFragment.CustomProfileEntry> getCustomProfileFields()
    {
        List<ProfileBaseFragment.CustomProfileEntry> customFields = new ArrayList<>();
        customFields.add(new GroupsCustomProfileEntry());
        return customFields;
    }

    public CallbackManager getCallbackManager()
    {
        return mCallbackManager;
    }
    
    /**
     * Any failure, such as an unknown class name in main_activity_class_fqn, is logged and yields
     * null rather than an exception. CLEAR_TOP reuses a running instance of the main activity.
     */
    public static Intent getMainActivityIntent(Context context) 
    {
        try 
        {
            String mainActivityClassFqn = context.getString(R.string.main_activity_class_fqn);
            Class<?> mainActivityClazz = Class.forName(mainActivityClassFqn);
            Intent returnValue = new Intent(context, mainActivityClazz);
            returnValue.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return returnValue;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unable to load main class", e);
            return null;
        }
    }
    
    public KioskActionHandler getKioskActionHandler() 
    {
        return new KioskActionHandler();
    }

    public Class<?> getLocationDetailsClass()
    {
        return LocationDetails.class;
    }
    
    public Intent onLoggedIn(boolean isFirstLogin, Bundle extrasToPassToMain)
    {
        // Start the geofence service
        Intent geofenceIntent = new Intent(this, GeoFence.class);
        startService(geofenceIntent);

        // Start the location monitor service
        Intent locationIntent = new Intent(this, LocationMonitor.class);
        startService(locationIntent);
        
        // Re-enable push messaging
        if (DrarivioMessagingService.isEnabled(this) && !isFirstLogin) 
        {
            // This will ensure we re-register the device
            DrarivioMessagingService.setEnabled(this, true);
        }
        
        Intent mainActivityIntent = getMainActivityIntent(this);
        if (extrasToPassToMain != null)
        {
            // Removed so the caller's title does not replace the main activity's own title.
            extrasToPassToMain.remove("EXTRA_ACTIVITY_TITLE");  // ensure it doesn't override main title
            mainActivityIntent.putExtras(extrasToPassToMain);
        }
        
        // Tag crash reports with the current user
        Crashlytics.setUserName(Drarivio.getUsername());
        
        return mainActivityIntent;
    }
    
    public void logout()
    {
        // Clear Drarivio data
        Drarivio.clearUser();
        
        // If they configured Facebook, we will log them out here so it
        // releases any personal facebook data
        if (Drarivio.getSettings().hasKey("facebookAppId"))
        {
            try 
            {
                LoginManager.getInstance().logOut();
            } 
            catch (Exception e)
            {
                // Ignore failures from the Facebook logout
            }
        }
        
        // If we're not still allowing push notifications or geofencing when logged out, lets stop those
        // services
        if (!Drarivio.getSettings().getBoolean("notificationsWhileLoggedOutEnabled", false))
        {
            stopService(new Intent(this, GeoFence.class));
            stopService(new Intent(this, LocationMonitor.class));
            DeviceService.unregisterDevice(this);
        }
        
        // Restart at the splash screen and close the current process
        Intent intent = new Intent(this, SplashScreen.class);
        // The splash screen starts in a fresh task with the old back stack cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Exiting the process drops all in-memory state of the old session, including the static
        // SDK state. The splash screen then starts in a new process.
        System.exit(0);
    }
}
