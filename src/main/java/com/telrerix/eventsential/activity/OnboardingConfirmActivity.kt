/*
 * Asks the user to confirm the organization whose id arrives in the "TenantID" extra, loaded from
 * tenantDao. The screen is filled with the organization's branding color, logo, name and a message
 * built from a string resource. The OK button starts OrgLoaderActivity with the same id and then
 * finishes the task's activities, while "change" only finishes this one. On first creation on
 * Lollipop or later, with both origin coordinates positive, a circular reveal runs once after the
 * first layout pass. A staged fade-in of five views starts on every creation.
 */
package com.telrerix.eventsential.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.widget.AppCompatButton
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.PicassoHttp

/**
 * This activity formally introduces the currently selected organization to the user, and asks them
 * to confirm this is the one they really want. If so, the organization is fully loaded and the app
 * is ready to use. If not, this activity is closed so they can try again.
 */

class OnboardingConfirmActivity: BaseActivity() {

    private val TAG = "OnboardingConfirmAct"
    private var orgId: Long = 0
    private var hasBologna: Boolean = false

    private lateinit var rootLayout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_confirm)

        val intent: Intent = intent

        // Retrieve the organization data from the database
        orgId = intent.getLongExtra("TenantID", 0)

        val applicationManager = applicationManager
        val daoSession = applicationManager.daoSession

        val tenant = daoSession.tenantDao.load(orgId)

        // Finishes and returns before any view lookup, so nothing below runs without a tenant.
        if (tenant == null) {
            Log.e(TAG, "Unable to load organization, exiting."); finish(); return
        }

        hasBologna = tenant.hasBologna ?: false

        rootLayout = findViewById<RelativeLayout>(R.id.rootLayout)
        val backgroundColor = findViewById<View>(R.id.backgroundColor)
        val orgLogo = findViewById<ImageView>(R.id.orgLogo)
        val orgName = findViewById<TextView>(R.id.orgName)
        val subtext = findViewById<TextView>(R.id.subtext)
        val okButton = findViewById<AppCompatButton>(R.id.okButton)
        val changeOrg = findViewById<TextView>(R.id.changeOrg)

        // Get the origin coordinates for the circular reveal animation
        val originX = intent.getIntExtra("OriginX", 0)
        val originY = intent.getIntExtra("OriginY", 0)

        super.setUpStatusBar(Color.TRANSPARENT)

        // Set up the UI with the organization data fields

        var brandingColor = ContextCompat.getColor(this, R.color.ThemeColor)
        // Uses the app theme color when the tenant has no branding color of its own.
        if (tenant.brandingColor != null)
            brandingColor = tenant.brandingColor

        backgroundColor.setBackgroundColor(brandingColor)
        PicassoHttp.getInstance(this).load(tenant.logoUrl).into(orgLogo)

        orgName.text = tenant.name
        // Substitutes the tenant name for each literal "[orgName]" token in the message, matching
        // case exactly (ignoreCase = false).
        subtext.text = getString(R.string.OnboardingConfirmMessage).replace("[orgName]", tenant.name, false)

        ViewCompat.setBackgroundTintList(okButton, ColorStateList.valueOf(brandingColor))
        okButton.setOnClickListener { goNext() }

        changeOrg.setOnClickListener { goBack() }

        rootLayout.setBackgroundColor(brandingColor)

        // A null savedInstanceState means first creation, so the reveal does not replay when the
        // activity is recreated, for example after rotation.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (originX > 0 && originY > 0) {

                val viewTreeObserver = rootLayout.viewTreeObserver

                if (viewTreeObserver.isAlive)
                {
                    // Width and height are 0 until layout, so the reveal waits for the first
                    // global layout. The listener then removes itself, so the reveal runs only
                    // once.
                    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            revealActivity(originX, originY)

                            rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                }
            }
        }

        // Start the fade-in animations

        val animator1 = ObjectAnimator.ofFloat(orgLogo, View.ALPHA, 0.0f, 1.0f)
        animator1.interpolator = FastOutSlowInInterpolator()
        animator1.duration = 500

        val animator2 = ObjectAnimator.ofFloat(orgName, View.ALPHA, 0.0f, 1.0f)
        animator2.interpolator = FastOutSlowInInterpolator()
        animator2.duration = 1000

        val animator3 = ObjectAnimator.ofFloat(subtext, View.ALPHA, 0.0f, 1.0f)
        animator3.interpolator = FastOutSlowInInterpolator()
        animator3.duration = 1000

        val animator4 = ObjectAnimator.ofFloat(okButton, View.ALPHA, 0.0f, 1.0f)
        animator4.interpolator = FastOutSlowInInterpolator()
        animator4.duration = 500

        val animator5 = ObjectAnimator.ofFloat(changeOrg, View.ALPHA, 0.0f, 1.0f)
        animator5.interpolator = FastOutSlowInInterpolator()
        animator5.duration = 1250

        val animatorSet = AnimatorSet()
        animatorSet.play(animator1)
        // Starting with the logo at 0 ms (500 ms long), the name runs 800–1800 ms and the subtext
        // 1200–2200 ms. The button starts when the subtext ends (2200–2700 ms), and the change
        // link starts when the button ends (2700–3950 ms).
        animatorSet.play(animator2).after(800)
        animatorSet.play(animator3).after(1200)
        animatorSet.play(animator4).after(animator3)
        animatorSet.play(animator5).after(animator4)

        animatorSet.start()
    }

    private fun revealActivity(x: Int, y: Int) {
        // Hides the root so the full screen never shows before the reveal starts.
        rootLayout.setVisibility(View.INVISIBLE)

        // Uses 1.1 times the larger side; for example, a 1080×1920 root gives 2112 px.
        val finalRadius = Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1f

        // createCircularReveal exists only from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // create the animator for this view (the start radius is zero)
            val circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0f, finalRadius)
            circularReveal.setDuration(400)
            circularReveal.setInterpolator(AccelerateInterpolator())

            // make the view visible and start the animation
            rootLayout.setVisibility(View.VISIBLE)
            circularReveal.start()
        }
    }

    private fun goNext(){
        val intent = Intent(this, OrgLoaderActivity::class.java)
        intent.putExtra("TenantID", orgId)
        startActivity(intent)
        // Finishes this activity and those below it in the task with the same affinity, so Back
        // from the loader does not return to onboarding.
        this.finishAffinity()
    }

    private fun goBack() {
        // Finishing returns the user to the activity below to pick another organization.
        finish()
    }

}
