package com.soltador.taash.activities

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.soltador.taash.R
import com.soltador.taash.adapters.AvatarAdapter
import com.soltador.taash.dialogs.GameDialogs
import com.soltador.taash.util.AppRestarter
import com.soltador.taash.util.ColorUtils
import com.soltador.taash.util.HtmlUtils
import com.soltador.taash.util.NetworkChecker
import com.soltador.taash.util.PopupHelper
import com.soltador.taash.util.Preferences
import com.soltador.taash.util.SoundManager
import com.soltador.taash.util.TextFormatter
import com.soltador.taash.util.ThemeAttrs
import com.soltador.taash.util.Toaster
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import showcase.guide.view.tour.core.DismissMode
import showcase.guide.view.tour.core.GuideBuilder
import showcase.guide.view.tour.core.GuideListener
import java.util.Locale

class Profile : AppCompatActivity() {
    private val localizationDelegate = LocalizationActivityDelegate(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile)
        applyThemeColors()
        setUserDetails()
        loadBackgroundImages()
        // This runs after setUserDetails, so cached values are on screen before any reload or
        // tutorial starts.
        setupTutorialOrUserDetails()
        findViewById<AppCompatImageView>(R.id.iv_back_profile).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        findViewById<AppCompatImageView>(R.id.iv_back_profile).setOnClickListener {
            SoundManager.playSound(this, 0)
            onBackPressed()

        }
        findViewById<AppCompatImageView>(R.id.iv_profile_refresh).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        findViewById<AppCompatImageView>(R.id.iv_profile_refresh).setOnClickListener {
            SoundManager.playSound(this, 0)

            // Passing true here, unlike the automatic load after the tutorial, marks this as a
            // load the user asked for. The callback then redraws the fields from the refreshed
            // data.
            GameDialogs.loadGameData(this, true) { setUserDetails() }
        }

        findViewById<AppCompatImageView>(R.id.iv_more_profile).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        findViewById<AppCompatImageView>(R.id.iv_more_profile).setOnClickListener {
            SoundManager.playSound(this, 0)
            showOptionsPopup(it)
        }

        findViewById<CircleImageView>(R.id.iv_profile_pic_big).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        findViewById<CircleImageView>(R.id.iv_profile_pic_big).setOnClickListener {
            SoundManager.playSound(this, 0)
            showOptionsPopup(it)
        }

    }

    /**
     * Applies the theme colors dynamically.
     */
    private fun applyThemeColors() {
        // The same stored colour string is parsed in many places. Color.parseColor throws if it is
        // missing or malformed.
        findViewById<AppCompatTextView>(R.id.tv_user_points).setTextColor(Color.parseColor(Preferences(this).getString("color")))
        findViewById<AppCompatTextView>(R.id.tv_daily_chances).setTextColor(Color.parseColor(Preferences(this).getString("color")))
        findViewById<AppCompatTextView>(R.id.tv_user_points).setTextColor(Color.parseColor(Preferences(this).getString("color")))


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar gets the theme colour scaled by 0.9. If the background image loads,
            // loadBackgroundImages replaces this with a colour taken from that image.
            window.statusBarColor = ColorUtils.scaleColor(Color.parseColor(Preferences(this).getString("color")), 0.9f)

        }
    }

    /**
     * Determines whether to show the tutorial or fetch user data.
     */
    private fun setupTutorialOrUserDetails() {
        // On a first visit the tutorial takes the place of the initial data load. setUserDetails
        // has already shown the cached values in onCreate.
        if (!Preferences(this).getBoolean("isTutorialDoneProfile"))
            showRefreshTutorial()
        else
            GameDialogs.loadGameData(this, false) { setUserDetails() }
    }

    /**
     * Shows the refresh functionality tutorial.
     */
    private fun showRefreshTutorial() {
        val face = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val description = SpannableString(HtmlUtils.fromHtml("<font color='PURPLE'>" +
                "${getString(R.string.tut_refresh_desc)}</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.tut_refresh))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(description)
            .setTargetView(findViewById<AppCompatImageView>(R.id.iv_profile_refresh))
            .setContentTypeface(face)
            .setTitleTypeface(face)
            .setDismissMode(DismissMode.targetView)
            .setGuideListener(object : GuideListener {
                // The two guide steps are chained in order: dismissing the refresh step starts the
                // avatar step.
                override fun onDismiss(v: View) {
                    // On completing the refresh tutorial, proceed to avatar change tutorial
                    showChangeAvatarTutorial()
                }
            })
            .build()
            .show()
    }

    private fun showChangeAvatarTutorial() {
        val face = Typeface.createFromAsset(assets, "fonts/dsc.ttf")
        val description = SpannableString(HtmlUtils.fromHtml("<font color='PURPLE'>" +
                "${getString(R.string.tut_change_avatar_desc)}</p>"))
        GuideBuilder(this)
            .setTitle(getString(R.string.tut_change_avatar))
            .setTitleTextSize(20)
            .setContentTextSize(18)
            .setContentSpan(description)
            .setTargetView(findViewById<CircleImageView>(R.id.iv_profile_pic_big))
            .setContentTypeface(face)
            .setTitleTypeface(face)
            .setDismissMode(DismissMode.targetView)
            .setGuideListener(object : GuideListener {
                override fun onDismiss(v: View) {
                    // The tutorial is marked done only once the second step is dismissed. If the
                    // first step is dismissed and the screen closes, both steps show again next
                    // time.
                    Preferences(this@Profile).putBoolean("isTutorialDoneProfile", true)
                }
            })
            .build()
            .show()
    }

    /**
     * Inner class for handling options menu clicks.
     */
    inner class OptionsMenuClickListener : PopupMenu.OnMenuItemClickListener {
        // Handle item selection
        override fun onMenuItemClick(item: MenuItem): Boolean {
            // Both the avatar image and the more button open this same menu.
            when (item.itemId) {
                R.id.change_avatar -> {
                    SoundManager.playSound(this@Profile, 0)

                    showAvatarPicker()
                }
                R.id.sign_out -> {
                    SoundManager.playSound(this@Profile, 0)

                    openSignOutDialog()
                }
            }
            // Returning false leaves the click unconsumed, after the action has already started.
            return false
        }
    }

    /**
     * Shows options menu popup.
     */
    private fun showOptionsPopup(v: View) {
        // Create a wrapper with a custom style
        val wrapper = ContextThemeWrapper(this, R.style.PopupMenu)
        // Initialize PopupMenu
        val popupMenu = PopupMenu(wrapper, v)
        // Inflate menu resource
        popupMenu.menuInflater.inflate(R.menu.menu_user_options, popupMenu.menu)
        // Set click listener for menu items
        popupMenu.setOnMenuItemClickListener(OptionsMenuClickListener())
        // Show the menu
        popupMenu.show()
    }

    /**
     * Shows the avatar picker popup.
     */
    private fun showAvatarPicker() {
        // Create a popup helper for avatar picker
        val popupHelper = PopupHelper(this, R.layout.layout_avatar_picker)
        // Setup the popup helper
        popupHelper.setup(false)
        // Show the popup at the center of the screen
        popupHelper.show(Gravity.CENTER)
        val layoutView = popupHelper.view
        layoutView.findViewById<AppCompatTextView>(R.id.tv_close)
            .setBackgroundColor(Color.parseColor(Preferences(this).getString("color")))
        // Set click listener for close button
        layoutView.findViewById<AppCompatTextView>(R.id.tv_close).setOnClickListener(DismissClickListener(popupHelper))
        // Show loading animation
        val avatarLoadingAnimation = layoutView.findViewById<LottieAnimationView>(R.id.la_avatar)
        // The loading animation stays visible until the nested Firestore reads finish.
        avatarLoadingAnimation.visibility = View.VISIBLE

        // Retrieve app data
        FirebaseFirestore.getInstance().collection("app_data").document("data").get().addOnCompleteListener { appDataTask ->
            if (appDataTask.isSuccessful) {
                // Retrieve user data
                FirebaseFirestore.getInstance().collection("all_users").document(FirebaseAuth.getInstance().currentUser!!.uid).get().addOnCompleteListener {

                    // Hide loading animation
                    val avatarLoadingAnimation = layoutView.findViewById<LottieAnimationView>(R.id.la_avatar)
                    // The loading animation is hidden whether or not the user read succeeded.
                    avatarLoadingAnimation.visibility = View.GONE
                    if (it.isSuccessful) {
                        // Both reads must succeed before the grid is built: the avatar list comes
                        // from the app-wide document and the current selection from the user's own
                        // document. The cast assumes "avatars" is stored as a list of strings.
                        val avatars = appDataTask.result!!["avatars"] as ArrayList<String>
                        val defPhoto = it.result!!.getString("default_photo")!!
                        // The user's default photo is appended so it can be picked again alongside
                        // the shared avatars, then the list is shuffled so the order differs on
                        // each opening.
                        avatars.add(defPhoto)
                        avatars.shuffle()
                        val oldPhoto = it.result!!.getString("photo")!!
                        val layoutManager = GridLayoutManager(this, 4)
                        layoutView.findViewById<RecyclerView>(R.id.rv_avatar)
                            .layoutManager = layoutManager
                        // The adapter gets the popup and a callback that reruns setUserDetails, so
                        // a picked avatar can close the picker and show up on this screen straight
                        // away.
                        val adapter = AvatarAdapter(avatars, this, oldPhoto, layoutView, popupHelper) { setUserDetails() }
                        layoutView.findViewById<RecyclerView>(R.id.rv_avatar).adapter = adapter
                        adapter.notifyDataSetChanged()
                    } else {
                        // Dismiss the popup on failure
                        popupHelper.dismiss()
                        // Hide loading animation
                        val avatarLoadingAnimation = layoutView.findViewById<LottieAnimationView>(R.id.la_avatar)
                        avatarLoadingAnimation.visibility = View.GONE
                        // Show error message
                        Toaster.showShortToast(this, getString(R.string.went_wrong), 3)
                    }
                }
            } else {
                // Dismiss the popup on failure
                popupHelper.dismiss()
                // Hide loading animation
                val avatarLoadingAnimation = layoutView.findViewById<LottieAnimationView>(R.id.la_avatar)
                avatarLoadingAnimation.visibility = View.GONE
                // Show error message
                Toaster.showShortToast(this, getString(R.string.went_wrong), 3)
            }
        }
    }

    /**
     * Loads background images and sets status bar color accordingly.
     */
    private fun loadBackgroundImages() {
        Picasso.with(this)
            .load(Preferences(this).getString("profile_background_pic"))
            .error(R.drawable.card_background).placeholder(R.drawable.card_background)
            .into(findViewById(R.id.iv_background_profile), object : Callback {
                override fun onSuccess() {
                    try {
                        // Set status bar color if the SDK version is Lollipop or higher
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Runs in Picasso's success callback, so the drawable is already in
                            // the view. Any exception is ignored so a failed colour pick never
                            // breaks the screen.
                            window.statusBarColor = extractDominantColor(findViewById(R.id.iv_background_profile))
                        }
                    } catch (e: Exception) {
                        // Ignored
                    }
                }

                override fun onError() {
                    try {
                        // Set default status bar color if the SDK version is Lollipop or higher
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // If the background fails to load, the status bar is set to black
                            // rather than keeping the theme colour.
                            window.statusBarColor = Color.BLACK
                        }
                    } catch (e: Exception) {
                        // Ignored
                    }
                }
            })

        Picasso.with(this)
            .load(Preferences(this).getString("image_msg"))
            .into(findViewById<AppCompatImageView>(R.id.iv_msg))
    }

    /**
     * Extracts a palette color from the given image view.
     */
    private fun extractDominantColor(imageView: AppCompatImageView): Int {
        // Get drawable from image view
        val drawable = imageView.drawable
        // Convert drawable to bitmap
        val bitmap = drawable.toBitmap()
        // Generate palette and pick a color from it, black as fallback
        val palette = Palette.from(bitmap).generate()
        // Black is the fallback when the palette yields no swatch for this pick.
        return palette.getDominantColor(Color.BLACK)
    }

    /**
     * Handles the back button press action.
     */
    override fun onBackPressed() {
        // The exit animation runs after super.onBackPressed so it applies to the finish this call
        // starts. Screens opened from gameplay slide the other way.
        super.onBackPressed()
        // Check if coming from gameplay
        if (intent.getBooleanExtra("fromGamePlay", false))
        // Override pending transition for entering right
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
        else
        // Override pending transition for entering left
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    /**
     * Opens the sign-out dialog.
     */
    private fun openSignOutDialog() {
        // Create a popup helper for sign-out dialog
        val signOutPopupHelper = PopupHelper(this, R.layout.model_ask_permission)
        // Setup the popup helper
        signOutPopupHelper.setup(true)
        // Show the popup at the center of the screen
        signOutPopupHelper.show(Gravity.CENTER)

        val signOutLayoutView = signOutPopupHelper.view
        // Set message text
        signOutLayoutView.findViewById<AppCompatTextView>(R.id.title_text).text = getString(R.string.are_you_sure_you_want_to_sign_out)
        // Set text color for buttons
        signOutLayoutView.findViewById<Button>(R.id.yes).setTextColor(Color.parseColor(Preferences(this).getString("color")))
        signOutLayoutView.findViewById<Button>(R.id.no).setTextColor(Color.parseColor(Preferences(this).getString("color")))
        signOutLayoutView.findViewById<Button>(R.id.yes).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))
        signOutLayoutView.findViewById<Button>(R.id.no).setBackgroundResource(ThemeAttrs.getSelectableBackgroundRes(this))

        // Set click listener for No button
        signOutLayoutView.findViewById<Button>(R.id.no).setOnClickListener {
            SoundManager.playSound(this, 0)

            // Dismiss the popup
            signOutPopupHelper.dismiss()
        }
        // Set click listener for Yes button
        signOutLayoutView.findViewById<Button>(R.id.yes).setOnClickListener {
            SoundManager.playSound(this, 0)

            // Without a connection the dialog stays open so the user can retry, and the messaging
            // call is never made.
            if (NetworkChecker.isConnected(this@Profile)) {
                // Dismiss the popup
                signOutPopupHelper.dismiss()
                // Messaging call keyed by the user's id, done before signing out
                FirebaseMessaging.getInstance().unsubscribeFromTopic(FirebaseAuth.getInstance().currentUser!!.uid).addOnCompleteListener {
                    if (it.isSuccessful) {
                        // Sign out from firebase
                        FirebaseAuth.getInstance().signOut()
                        // Restart the app
                        AppRestarter.restartApp(this@Profile)
                    } else {
                        // Show error message
                        Toaster.showShortToast(this, getString(R.string.went_wrong), 3)
                    }
                }
            } else {
                // Network is not connected
                // Show toast message
                Toaster.showShortToast(this, getString(R.string.check_internet), 0)
            }
        }
    }

    /**
     * Sets user details and displays them on the UI.
     */
    private fun setUserDetails() {
        // Load profile picture
        Picasso.with(this)
            .load(FirebaseAuth.getInstance().currentUser!!.photoUrl.toString())
            .placeholder(R.drawable.user).error(R.drawable.user)
            .into(findViewById<CircleImageView>(R.id.iv_profile_pic_big))

        // Set user name with title case
        findViewById<AppCompatTextView>(R.id.tv_user_name_profile).text = TextFormatter.toTitleCase(FirebaseAuth.getInstance().currentUser!!.displayName!!)

        // Set user email in lowercase
        findViewById<AppCompatTextView>(R.id.tv_user_email).text = FirebaseAuth.getInstance().currentUser!!.email!!.lowercase(Locale.getDefault())

        // Set user points
        findViewById<AppCompatTextView>(R.id.tv_user_points).text = Preferences(this).getInt("points_of_user").toString()

        // Set user daily chances
        findViewById<AppCompatTextView>(R.id.tv_daily_chances).text = Preferences(this).getInt("chances_of_user").toString()
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before attaching so string lookups use the locale chosen
        // through the localization delegate.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase))

    }
}
