/*
 * Gathers shared Android helpers for the app: building and starting intents for the user, journey
 * and places screens, sharing text, map directions, and Custom Tabs browsing, plus network,
 * location and permission checks. Incoming links go through getDispatchedIntent, which picks a
 * screen by the first URL path segment or falls back to a Custom Tabs intent whose two menu items
 * call back into ChromeCustomTabsHandlerActivity. The location flow combines a permission check, a
 * stored preference flag and a provider check before it reports readiness. alertCreateDialog posts
 * a new journey through Request and then either broadcasts ACTION_NEWER_DATA and opens the journey
 * or passes the result to a caller's delegate. The only state shared between calls is the cached
 * client id and that preference flag.
 */
package com.lantalix.util

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import com.lantalix.R
import com.lantalix.journey.JourneyActivity
import com.lantalix.model.GeoPoint
import com.lantalix.model.Journey
import com.lantalix.model.User
import com.lantalix.places.PlacesActivity
import com.lantalix.ui.ChromeCustomTabsHandlerActivity
import com.lantalix.ui.UserActivity
import com.lantalix.graph.Request
import com.lantalix.graph.Response
import com.lantalix.model.LantalixDataResult

import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so the cached CLIENT_ID and the mutable transition names below are shared by every
 * caller in the process.
 */
object ContextUtils {
    /**
     * Extra and bundle key names defined by the Custom Tabs protocol; createChromeCustomTabsIntent
     * and createChromeCustomTabsMenuItem put values under them for the browser to read.
     */
    const val KEY_CUSTOM_TABS_MENU_TITLE = "android.support.customtabs.customaction.MENU_ITEM_TITLE"
    const val KEY_CUSTOM_TABS_PENDING_INTENT = "android.support.customtabs.customaction.PENDING_INTENT"
    const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
    const val EXTRA_CUSTOM_TABS_MENU_ITEMS = "android.support.customtabs.extra.MENU_ITEMS"

    /**
     * Broadcast action names; of these, only ACTION_NEWER_DATA is sent in this object, by
     * alertCreateDialog after a journey is created.
     */
    public const val ACTION_SYNC_JOURNEYS : String = "com.lantalix.action.SYNC_JOURNEYS"
    public const val ACTION_UPDATE_DATA: String = "com.lantalix.action.ACTION_UPDATE_DATA"
    public const val ACTION_REMOVE_DATA: String = "com.lantalix.action.ACTION_REMOVE_DATA"
    public const val ACTION_NEWER_DATA: String = "com.lantalix.action.ACTION_NEWER_DATA"
    /**
     * Values compared with the first URL path segment in getDispatchedIntent, so a path like
     * /journey/abc opens JourneyActivity and /u/42 opens UserActivity.
     */
    public const val WEB_PATH_JOURNEY = "journey"
    public const val WEB_PATH_USER = "u"
    public const val WEB_PATH_PLACE = "place"
    public const val EXTRA_TARGET_ID = "remove_id"


    /**
     * Re-evaluated on every read; true from API 21 upward.
     */
    public val isLollipop : Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /**
     * startUserActivity only animates when a view's transitionName equals
     * TRANSITION_NAME_PROFILE_PICTURE, so reassigning these vars changes which views qualify and
     * which extra name is set.
     */
    public var EXTRA_TRANSITION = "extra_transition"
    public var TRANSITION_NAME_PROFILE_PICTURE = "profile_picture"

    /**
     * Builds a fresh chooser on each read: below KitKat it uses GET_CONTENT limited to local
     * files, and from KitKat it uses OPEN_DOCUMENT restricted to openable items; both allow
     * picking several images.
     */
    public val photoPickerIntent: Intent
        get() {
            val intent = Intent()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.action = Intent.ACTION_GET_CONTENT
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            } else {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.type = "image/*"
            return Intent.createChooser(intent, "Select Picture")
        }

    /**
     * Fills a Point with the default display's width and height in pixels through Display.getSize,
     * which may exclude system decorations such as the navigation bar.
     */
    fun getDisplaySize(context: Context): Point {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)

        return size
    }

    /**
     * Lazily filled cache of the device's ANDROID_ID, read by getClientId.
     */
    private var CLIENT_ID : String? = null

    /**
     * Reads ANDROID_ID from secure settings only when the cache is null or empty, then returns the
     * cached value on later calls.
     */
    public fun getClientId(context: Context) : String {
        if (TextUtils.isEmpty(CLIENT_ID)) {
            CLIENT_ID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        return CLIENT_ID!!
    }

    /**
     * Joins manufacturer and product with one space, so "Acme" and "phone1" give "Acme phone1".
     */
    public fun getClientName() : String {
        return "${Build.MANUFACTURER} ${Build.PRODUCT}"
    }

    /**
     * Passes the user under "extra_user" and uses a shared-element animation only when the API
     * level is at least 21, the view is non-null and its transitionName equals
     * TRANSITION_NAME_PROFILE_PICTURE; otherwise it does a plain start.
     */
    public fun startUserActivity(context: Context, profilePictureView: View?, user: User) {
        val intent = Intent()
        intent.setClass(context, UserActivity::class.java)
        intent.putExtra("extra_user", user)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && profilePictureView != null && TRANSITION_NAME_PROFILE_PICTURE == profilePictureView.transitionName) {
            // The flag is added whenever the view qualifies, before the Activity check below.
            intent.putExtra(EXTRA_TRANSITION, true)

            // makeSceneTransitionAnimation needs an Activity, so any other Context starts the
            // screen without animation.
            if (context is Activity) {
                val options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(context, profilePictureView, TRANSITION_NAME_PROFILE_PICTURE)
                context.startActivity(intent, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * Builds a maps directions query with saddr and daddr as "lat,lng" and the one-letter mode
     * from the table below; for a null start, destination 48.85,2.35 and "walking", the query
     * becomes saddr=&daddr=48.85,2.35&dirflg=w.
     */
    public fun startGoogleMapDirection(context: Context, start: GeoPoint?, destination: GeoPoint, travelMode: String) {
        // Google Maps dirflg codes; modes without their own code fall back to driving
        val modeStr = when(travelMode) {
            "bicycling" -> "b"
            "flight"->  "d"
            "transit" -> "r"
            "boat"-> "d"
            "walking" -> "w"
            else -> "d"
        }

        val intent = Intent(Intent.ACTION_VIEW)
        val sLocation = if (start == null) "" else "${start.lat},${start.lng}"
        val eLocation = "${destination.lat},${destination.lng}"

        val url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s&dirflg=%s", sLocation, eLocation, modeStr)
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }

    /**
     * Shares "app name: description", a newline and the store link as plain text through a chooser
     * titled with action_share_to.
     */
    fun startShareLantalix(context: Context) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        val appName = context.getString(R.string.app_name)
        val desc = context.getString(R.string.app_desc)
        val appAndDesc = "$appName: $desc"
        shareIntent.putExtra(Intent.EXTRA_TEXT, "$appAndDesc\nhttps://www.travelapp.example/app/android")
        shareIntent.type = "text/plain"

        context.startActivity(
                Intent.createChooser(shareIntent, context.resources.getText(R.string.action_share_to)))
    }

    /**
     * Shares the journey title, a newline and the journey URL built by
     * ServerUrlBuilder.buildJourneyUrl from the journey id.
     */
    fun startShareJourney(context: Context, journey: Journey) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, "${journey.title}\n${ServerUrlBuilder.buildJourneyUrl(journey.id)}")
        shareIntent.type = "text/plain"
        context.startActivity(
                Intent.createChooser(shareIntent, context.resources.getText(R.string.action_share_to)))
    }

    /**
     * Produces a plain ACTION_VIEW intent carrying Custom Tabs extras, so a browser that supports
     * them shows a custom tab with copy-link and share menu items.
     */
    fun createChromeCustomTabsIntent(context: Context, uri : Uri) : Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val bundle = Bundle()
        // Bundle.putBinder exists only from API 18, hence the guard; the session extra is present
        // with a null binder so the intent is marked as a Custom Tabs request without a bound
        // session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(EXTRA_CUSTOM_TABS_SESSION, null)
        }
        val menuItems = ArrayList<Bundle>()
        var menuItemTitle = context.getString(R.string.action_copy_link)
        // Each menu item gets its own action and request code, 0 and 1, so the two PendingIntents
        // stay distinct and ChromeCustomTabsHandlerActivity can tell them apart by action.
        menuItems.add(ContextUtils.createChromeCustomTabsMenuItem(context, menuItemTitle, "com.lantalix.action.ACTION_COPY_LINK", 0))
        menuItemTitle = context.getString(R.string.action_share_to)
        menuItems.add(ContextUtils.createChromeCustomTabsMenuItem(context, menuItemTitle, "com.lantalix.action.ACTION_SHARE_LINK", 1))
        bundle.putParcelableArrayList(EXTRA_CUSTOM_TABS_MENU_ITEMS, menuItems)
        intent.putExtras(bundle)

        intent.data = uri

        return intent
    }

    /**
     * Wraps one menu item as a bundle holding its title and a PendingIntent that starts
     * ChromeCustomTabsHandlerActivity with the given action; FLAG_UPDATE_CURRENT reuses an
     * existing PendingIntent for the same request code and intent instead of making a new one.
     */
    private fun createChromeCustomTabsMenuItem(context: Context, title: String, action: String,
                                               requestCode: Int): Bundle {
        val bundle = Bundle()
        bundle.putString(KEY_CUSTOM_TABS_MENU_TITLE, title)

        val intent = Intent(action)
        intent.setClass(context, ChromeCustomTabsHandlerActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        bundle.putParcelable(KEY_CUSTOM_TABS_PENDING_INTENT, pendingIntent)
        return bundle
    }

    /**
     * Returns false for a null context or no active network, and otherwise reports only whether
     * the active network is connected.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Takes the second path segment, so /journey/abc123 gives "abc123"; the URI must have at least
     * two segments or pathSegments[1] throws IndexOutOfBoundsException.
     */
    fun getJourneyId(uri : Uri) : String {
        return uri.pathSegments[1]
    }

    /**
     * Same second-segment rule as getJourneyId, so /u/42 gives "42".
     */
    fun getUserId(uri : Uri) : String {
        return uri.pathSegments[1]
    }

    /**
     * Same second-segment rule, so /place/p7 gives "p7".
     */
    fun getPlaceId(uri: Uri) : String {
        return uri.pathSegments[1]
    }

    /**
     * Turns a URL into an intent: the parsed URI becomes the intent data, the first path segment
     * selects JourneyActivity, UserActivity or PlacesActivity, and any other path gets a Custom
     * Tabs intent; an exception while building it is printed and yields null.
     */
    fun getDispatchedIntent(context: Context, url: String): Intent? {
        try {
            var intent :Intent? = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            intent!!.data = uri
            // A URL with no path segments gets "", which matches none of the web paths and so
            // falls through to the Custom Tabs branch.
            val path = if (uri.pathSegments.size > 0) uri.pathSegments[0] else ""

            if (WEB_PATH_JOURNEY == path) {
                intent.setClass(context, JourneyActivity::class.java)
            } else if (WEB_PATH_USER == path) {
                intent.setClass(context, UserActivity::class.java)
            } else if (WEB_PATH_PLACE ==  path) {
                intent.setClass(context, PlacesActivity::class.java)
            } else {
                intent = ContextUtils.createChromeCustomTabsIntent(context, uri)
            }
            return intent
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * True if either the GPS or the network provider is enabled; each query has its own try so an
     * exception from one leaves only that flag false.
     */
    fun isLocationServiceEnabled(context: Context) : Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        return gpsEnabled || networkEnabled
    }

    /**
     * Set to true only after the first direct permission request, and read to choose the settings
     * dialog on later asks.
     */
    private val PREF_ASKED_LOCATION_PERMISSION = "pref_asked_location_permission"

    /**
     * Returns true only when a location permission is granted and a provider is enabled; otherwise
     * returns false and, when ask is true, shows the matching prompt. The outcome of a permission
     * request arrives in the activity's onRequestPermissionsResult with permissionRequestCode.
     */
    public fun locationPermissionRequired(fragmentActivity: FragmentActivity, permissionRequestCode: Int, ask: Boolean): Boolean {
        val resources = fragmentActivity.resources

        // Either fine or coarse permission counts as granted, but every request below asks for
        // fine location only.
        if (ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ask) {
                // When Android asks for a rationale, the message is shown first and the request is
                // made only if the user taps grant.
                if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    val alert = AlertDialog.Builder(fragmentActivity)
                    alert.setMessage(resources.getString(R.string.prompt_location_permission))
                    alert.setPositiveButton(R.string.grant_permission, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                            ActivityCompat.requestPermissions(fragmentActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionRequestCode)
                        }
                    })
                    alert.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        }
                    })
                    alert.show()
                } else if (PreferenceManager.getDefaultSharedPreferences(fragmentActivity).getBoolean(PREF_ASKED_LOCATION_PERMISSION, false)) {
                    // Already asked once and the rationale is no longer offered, so point to the app settings
                    val alert = AlertDialog.Builder(fragmentActivity)
                    alert.setMessage(resources.getString(R.string.prompt_location_permission))
                    alert.setPositiveButton(R.string.launch_settings, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                            fragmentActivity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lantalix")))
                        }
                    })
                    alert.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        }
                    })
                    alert.show()
                } else {
                    // First ask: request directly and record it, so a later call with no rationale
                    // offered goes to the settings branch instead of requesting again.
                    ActivityCompat.requestPermissions(fragmentActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionRequestCode)
                    PreferenceManager.getDefaultSharedPreferences(fragmentActivity).edit().putBoolean(PREF_ASKED_LOCATION_PERMISSION, true).apply()
                }
            }
            return false
        }

        // Permission is held at this point, so the remaining check is whether any provider is on;
        // when none is and ask is true, the dialog links to the location source settings.
        if (!isLocationServiceEnabled(fragmentActivity)) {
            if (ask) {
                val alert = AlertDialog.Builder(fragmentActivity)
                alert.setMessage(resources.getString(R.string.location_not_enabled))
                alert.setPositiveButton(R.string.open_location_settings, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        fragmentActivity.startActivity(myIntent)
                    }
                })
                alert.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    }
                })
                alert.show()
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Opens JourneyActivity with the journey id under "extra_journey_id"; "extra_day_id" is added
     * only when dayId is neither null nor empty.
     */
    fun launchJourneyActivity(context: Context, id: String, dayId : String? = null) {
        val intent = Intent()
        intent.setClass(context, JourneyActivity::class.java)
        intent.putExtra("extra_journey_id", id)
        if (!TextUtils.isEmpty(dayId)) {
            intent.putExtra("extra_day_id", dayId)
        }
        context.startActivity(intent)
    }

    /**
     * Shows a dialog with a title field; tapping create sends {"title": text} through
     * Request.addJourneyAsync using the current session, and on success either the default
     * handling or the given delegate runs, never both.
     */
    fun alertCreateDialog(context: Context, onCompleteDelegate : ((journey: Journey) -> Unit)? = null) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_journey, null, false)
        val title = dialogView.findViewById<EditText>(R.id.title)
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.title_new_journey)
                .setPositiveButton(R.string.title_create, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        val data = JSONObject()
                        try {
                            data.put("title", title.text.toString())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        Request.addJourneyAsync(Request.getSession(context), data, object : Request.LantalixCallback<Journey> {
                            override fun onCompleted(journey: Journey, response: Response) {
                                // With no delegate, ACTION_NEWER_DATA is broadcast and then the
                                // new journey is opened by its id; with a delegate, only the
                                // delegate receives the journey.
                                if (onCompleteDelegate == null) {
                                    context.sendBroadcast(Intent(ACTION_NEWER_DATA))
                                    launchJourneyActivity(context, journey.id)
                                } else {
                                    onCompleteDelegate(journey)
                                }
                            }

                            override fun onError(error: LantalixDataResult) {
                            }

                        })
                    }

                })
                .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    }

                })
                .setView(dialogView)
                .create()
        dialog.show()
    }
}
