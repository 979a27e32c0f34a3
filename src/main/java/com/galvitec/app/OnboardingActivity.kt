/*
 * Shows a three-page swipeable onboarding flow. A ViewPager2 is backed by a fragment adapter, and
 * each page's fragment is created from its position.
 */
package com.galvitec.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

class OnboardingActivity : AppCompatActivity() {
    
    private lateinit var viewPager: ViewPager2
    private lateinit var adapter: OnboardingPagerAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        
        viewPager = findViewById(R.id.viewPager)
        adapter = OnboardingPagerAdapter()
        viewPager.adapter = adapter
    }
    
    inner class OnboardingPagerAdapter : FragmentStateAdapter(this@OnboardingActivity) {
        override fun getItemCount(): Int {
            // The fixed count gives positions 0, 1 and 2 only. newInstance is never asked for any
            // other position.
            return 3
        }
        
        override fun createFragment(position: Int): OnboardingFragment {
            return OnboardingFragment.newInstance(position)
        }
    }
}
