// The host's activity (stand-in for the host SDK's screen): shows StarContentFragment with the
// arguments that the fragment reads, hands it the touch events and the back press, and takes the
// ads that the page asks for.
package com.valvinor.example

import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.valvinor.content.content.StarContentFragment
import com.valvinor.tinysdk.IAdListener

class HostActivity : FragmentActivity(), IAdListener {
    val adsAsked = ArrayList<String>()
    val fragment get() = supportFragmentManager.findFragmentById(CONTAINER_ID) as StarContentFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = CONTAINER_ID })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(CONTAINER_ID, StarContentFragment().apply { arguments = intent.extras })
                .commitNow()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        fragment.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    @Deprecated("The host's back handling")
    override fun onBackPressed() {
        if (!fragment.onBackPressed()) finish()
    }

    override fun rewardedVideo() {
        adsAsked.add("rewardedVideo")
        println("host: the page asked for a rewarded video ad")
    }

    override fun interstitial() {
        adsAsked.add("interstitial")
        println("host: the page asked for an interstitial ad")
    }

    companion object {
        const val CONTAINER_ID = 0x7f0f0001
    }
}
